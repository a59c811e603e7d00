/*
 * Hosts the order entry fragment and forwards activity-level events to it. The fragment is built
 * from the launching intent's extras, and back key, navigation icon, full search and order size
 * calls are passed on to it. When the chart trader feature is enabled, the content view is wrapped
 * in a sliding panel with the chart on the right, and back closes that panel before leaving. Most
 * methods reach the fragment through fragment() and expect it to exist; onCreateGuarded,
 * configItemsList and setOrderSize check for null.
 */
package trading.activity.orders;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import control.Control;

import text.CoreUtils;

import java.util.ArrayList;
import java.util.List;

import app.galmeria.NavigateAwayListener;

import sab.gt.app.R;
import sab.gt.shared.activity.configmenu.PageConfigContext;
import app.shared.activity.orders.OrderSizeCallback;
import app.shared.chart.ChartTraderModel;
import app.trader.shared.options.OptionsUtils;
import app.shared.util.RequestCodes;
import app.shared.util.SelectContractIntents;

import utils.MessageUtils;

/**
 * Activity Holding Order Edit
 */
public class OrderEditActivity extends BaseOrderEditActivity<OrderEditSubscription, OrderEditFragment>
        implements NavigateAwayListener, OrderSizeCallback {

    @Override
    public OrderEditFragment createFragment() {
        // The fragment gets the intent extras as its arguments; onNewIntentGuarded replaces them
        // when a new intent arrives.
        var f = new OrderEditFragment();
        f.setArguments(getIntent().getExtras());
        return f;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Every attach of a ChartPriceSelectFragment resynchronizes it with the order fragment's
        // subscription, as long as the order fragment is already in fragment_holder.
        if (fragment instanceof ChartPriceSelectFragment) {
            var orderEditFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
            if (orderEditFragment != null) {
                // whenever the chart fragment is attached, synchronize its contents to the fragment-subscription
                ((OrderEditFragment) orderEditFragment).syncChartPriceSelectSubscription(
                        (ChartPriceSelectFragment) fragment
                );
            }
        }
    }

    private View wrapInSlidingPaneIfNeeded(View view) {
        // Only with chart trader enabled is the view placed in the main pane of
        // right_sliding_panel, with chart_trader inflated into the right pane; otherwise the view
        // is returned unchanged.
        if (Control.getInstance().getCacheManager().isChartTraderEnabled()) {
            var slidingPanel = getLayoutInflater().inflate(R.layout.right_sliding_panel, null);
            ((FrameLayout) slidingPanel.findViewById(R.id.sliding_main)).addView(view);
            var chartLayout = getLayoutInflater().inflate(R.layout.chart_trader, null);
            ((FrameLayout) slidingPanel.findViewById(R.id.sliding_right)).addView(chartLayout);
            view = slidingPanel;
        }
        return view;
    }

    @Override
    public void navigateAway(Runnable onNavigateAway) {
        fragment().navigateAway(onNavigateAway);
    }

    @Override
    public boolean canShowNavigationCes() {
        return false;
    }

    @Override
    public void childNavigation(boolean enabled) {
        getFragmentSubscription().setChildNavigation(enabled);
    }

    @Override
    public void onCreateGuarded(Bundle bundle) {
        // Set before super.onCreateGuarded so it is in place while the base setup runs.
        setRootContainerType(ContainerType.COORDINATOR_LAYOUT);
        super.onCreateGuarded(bundle);

        // On recreation from saved state, the subscription is pointed back at the restored
        // fragment; either may be null, so both are checked.
        if (bundle != null) {
            OrderEditSubscription subscription = getFragmentSubscription();
            OrderEditFragment frag = fragment();
            if (subscription != null && frag != null) {
                subscription.setFragmentSource(frag);
            }
        }

        final Window window = getWindow();
        // Keeps the keyboard hidden on entry and resizes the window when the keyboard does appear.
        window.setSoftInputMode((WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE));
    }

    @Override
    public void onNewIntentGuarded(Intent intent) {
        super.onNewIntentGuarded(intent);
        // Only the arguments are replaced; the fragment itself is not recreated here.
        fragment().getFragment().setArguments(intent.getExtras());
    }

    @Override
    public void setupNavigationViewClickListener() {
        // Sends the toolbar navigation icon through the same back handling as the hardware key,
        // passing a null KeyEvent.
        getTwsToolbar().getNavigationView().setOnClickListener(v -> onKeyDown(KeyEvent.KEYCODE_BACK, null));
    }

    @Override
    public View wrapContentPanelIfNeeded(View view) {
        return super.wrapContentPanelIfNeeded(wrapInSlidingPaneIfNeeded(view));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Once allowed, back is always consumed. An open right panel is closed and the screen
        // stays; otherwise the fragment navigates away.
        if (keyCode == KeyEvent.KEYCODE_BACK && isKeyDownAllowed(keyCode, this, this, navigationDrawer())) {
            final SlidingPaneLayout slidingPanel = fragment().slidingPanel();
            if (slidingPanel != null) {
                boolean isOpen = slidingPanel.isOpen();
                if (ChartTraderModel.isDebug()) {
                    MessageUtils.logDebug("slidingPanel.isOpen=" + isOpen);
                }
                if (isOpen) {
                    fragment().closeRightPanel();
                    return true;
                }
            }
            fragment().navigateAway();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // Dialog requests show dialog 139 and restart requests let the fragment restart the
        // activity. super runs afterwards for every request code.
        if (requestCode == RequestCodes.DIALOG_REQUEST) {
            showDialog(139);
        } else if (requestCode == RequestCodes.RESTART_REQUEST) {
            fragment().restartActivityWithRestartIntent();
        }

        super.onActivityResultGuarded(requestCode, resultCode, data);
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        var items = fragment() != null ? fragment().configItemsList() : null;
        // Falls back to an empty list when there is no fragment or it returns null, so callers
        // never receive null.
        return items == null ? new ArrayList<>() : items;
    }

    public void startPostTrade() {
        fragment().startPostTrade();
    }

    @Override
    public int customTitleLayoutId() {
        String orderId = getIntent().getStringExtra("sab.gt.act.order.oca_group_id");
        // A non-blank oca_group_id extra selects the title layout without search.
        int id = CoreUtils.isNotBlank(orderId) ? R.layout.order_entry_title_no_search : R.layout.order_entry_title;
        return id;
    }

    @Override
    public int listId() {
        return R.id.live_orders_list;
    }

    @Override
    public boolean supportsTooltips() {
        return true;
    }

    @Override
    public void invokeFullSearch(String term) {
        // The search starts only after the fragment's navigate-away flow calls back; any side
        // other than 'B' or 'S' is sent as 'B'.
        fragment().navigateAway(() -> {
            char side = getSide();
            if (side != 'B' && side != 'S') side = 'B';
            startActivity(SelectContractIntents.orderEditIntent(this, side, term, true, OptionsUtils.ComboWebAppStartupMode.SINGLE_SELECTION));
        });
    }

    public OrderEditSubscription getFragmentSubscription() {
        return fragment().getSubscription();
    }

    @Override
    public void setOrderSize(double orderSize) {
        OrderEditFragment fragment = fragment();
        // The size is dropped when no fragment is attached.
        if (fragment != null) {
            fragment.setOrderSize(orderSize);
        }
    }
}
