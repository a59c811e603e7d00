/*
 * Hosts one OrdersTradesFragment built from the launching intent's extras and sends most
 * activity-level events to it. Back presses and navigation-menu clicks go to the fragment first
 * and reach the activity only when the fragment does not consume them. Configuration items,
 * snackbar actions and trade-launchpad clicks are forwarded whenever a fragment exists.
 * openInRoot() decides whether the screen acts as a navigation root; when it is false, the toolbar
 * shows a back arrow, the search view is hidden and a nav-menu click behaves like back. Search
 * mode is read from intent extras, not from fragment state.
 */
package sab.gt.activity.jaltavio;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import app.jaltavio.ActivityCallbacks;

import app.activity.base.BaseSingleFragmentActivity;
import app.activity.base.NavigationRootHost;
import sab.gt.app.R;
import sab.gt.shared.activity.configmenu.PageConfigContext;
import sab.gt.shared.orderstrades.OrdersTradesPageType;
import sab.gt.shared.orderstrades.OrdersTradesReconfigurable;
import sab.gt.shared.orderstrades.OrdersTradesUtils;
import app.shared.ui.TwsToolbar;

/**
 * Activity that shows the Orders/Trades page.
 */
public class OrdersTradesActivity extends BaseSingleFragmentActivity<OrdersTradesFragment>
        implements NavigationRootHost, ActivityCallbacks, OrdersTradesReconfigurable
{

   @Override
 public OrdersTradesFragment createFragment() {
     OrdersTradesFragment frag = new OrdersTradesFragment();
     // The fragment receives the launching intent's extras unchanged as its arguments, so whatever
     // the caller put in the intent is available to it.
     frag.setArguments(getIntent().getExtras());
     return frag;
 }

    @Override
    public List<PageConfigContext> configItemsList() {

        List<PageConfigContext> ret = fragment() != null ? fragment().configItemsList() : null;
        // Falls back to an empty list when there is no fragment or the fragment returns null, so
        // callers never receive null.
        return ret != null ? ret : new ArrayList<>();
    }

    @Override
    public int customTitleLayoutId() {

        return R.layout.window_title_orders_and_trades_3dot;
    }

    /**
     * Is Orders Trades view currently active in a search mode?
     */
    public boolean isInSearchMode() {

        Bundle extras = getIntent().getExtras();

        // True when the extras carry either hasConidExchange data or local search text; either
        // check alone is enough.
        return OrdersTradesUtils.hasConidExchange(extras) || OrdersTradesUtils.hasLocalSearchText(extras);
    }

    @Override
    public boolean isNavigationRoot() {

        // A fragment can only narrow root status: with a fragment, both it and openInRoot() must
        // agree; without one, openInRoot() alone decides.
        return fragment() != null ? (fragment().isNavigationRoot() && openInRoot()) : openInRoot();
    }

    @Override
    public void onBackPressed() {

        // Pass this event to fragment first, then if not consumed, pass to Activity
        OrdersTradesFragment frag = fragment();
        if (frag == null || !frag.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {

        super.onCreateGuarded(savedInstanceState);

        // Set 3-dot (Configuration) menu item
        OrdersTradesFragment frag = fragment();
        if (frag != null) {
            // Runs after super.onCreateGuarded, which must have produced both the fragment and the
            // view with R.id.configure; requireViewById throws if that view is absent.
            frag.setConfigBtn(requireViewById(R.id.configure));
        } else {
            logger().err(".onCreateGuarded: cannot find fragment for orders trades");
        }
    }

    @Override
    public void onNavMenuClick(View navigationView) {

        // Pass this event to fragment first, then if not consumed, pass to Activity
        OrdersTradesFragment frag = fragment();
        if (frag == null || !frag.onNavMenuClick(navigationView)) {
            // When not opened as root, the nav button shows a back arrow (see setNavigationType),
            // so an unconsumed click behaves like back.
            if (!openInRoot())
                super.onBackPressed();
            else
                super.onNavMenuClick(navigationView);
        }
    }

    /**
     * Forwards the Snackbar action to the fragment.
     */
    @Override
    public void orderSubmitSnackbarAction() {

        if (fragment() != null) {
            fragment().orderSubmitSnackbarAction();
        }
    }

    @Override
    public boolean processTradeLaunchpadClick(OrdersTradesPageType tradeLaunchpadNavigation) {

        OrdersTradesFragment frag = fragment();
        if (frag != null) {
            frag.processTradeLaunchpadClick(tradeLaunchpadNavigation);
        }
        // Reports the click as handled even when no fragment exists to process it.
        return true;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public boolean supportsTooltips() {
        return true;
    }

    @Override
    public void registerFragment(Fragment frag) {
        super.registerFragment(frag);
        // Once the base class has recorded the fragment, its subscriptions start early; nothing
        // starts if fragment() still returns null.
        if (fragment() != null) {
            fragment().earlySubscriptionInit();
        }
    }

    @Override
    public void setNavigationType(TwsToolbar.NavDefaultDrawable menu) {
        // Non-root instances always get the back arrow, whatever drawable is requested.
        super.setNavigationType(openInRoot() ? menu : TwsToolbar.NavDefaultDrawable.BACK);
    }

    @Override
    public boolean supportsWideScreen() {
        return true;
    }

    @Override
    public void setSearchVisibility(int vis) {
        TwsToolbar twsToolbar = getTwsToolbar();
        if (twsToolbar != null) {
            View sv = twsToolbar.getSearchView();
            if (sv != null) {
                // Outside root mode the search view stays GONE, whatever visibility is requested.
                sv.setVisibility(openInRoot() ? vis : View.GONE);
            }
        }
    }
}
