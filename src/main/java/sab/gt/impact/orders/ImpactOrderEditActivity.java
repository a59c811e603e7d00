/*
 * Activity that hosts the order-entry ticket. It creates the edit fragment from the intent extras
 * and exposes that fragment's subscription as its own. Back presses, new intents and order-size
 * callbacks are routed to the fragment. On recreation from saved state it reattaches the existing
 * subscription to the new fragment. While the theme is being set it can layer a sell-side overlay
 * chosen from the intent's order side. Several base hooks are switched off: the nav menu, child
 * navigation, full search, the list id and the trade launchpad.
 */
package sab.gt.impact.orders;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import app.feedback.FeedbackPrompter;

import control.AllowedFeatures;

import java.util.Collections;
import java.util.List;

import app.activity.base.BaseActivity;
import trading.activity.orders.BaseOrderEditActivity;
import sab.gt.app.R;
import app.shared.activity.orders.OrderSizeCallback;
import sab.gt.shared.activity.orders.orderentry.Oe2EditorBottomSheetDialog;
import app.shared.util.ThemeUtils;

public class ImpactOrderEditActivity extends
        BaseOrderEditActivity<ImpactOrderSubscription, ImpactOrderEditFragment>
        implements OrderSizeCallback {

    @Override
    public ImpactOrderEditFragment createFragment() {
        final ImpactOrderEditFragment fragment = new ImpactOrderEditFragment();
        fragment.setArguments(this.getIntent().getExtras());
        return fragment;
    }

    @Override
    public ImpactOrderSubscription getSubscription() {
        final ImpactOrderEditFragment fragment = fragment();
        return fragment.getSubscription();
    }

    @Override
    public boolean allowShowNavMenu() {
        return false;
    }

    @Override
    public void childNavigation(boolean isPush) {
    }

    @Override
    public boolean supportsTooltips() {
        return true;
    }

    @Override
    public boolean supportsWideScreen() {
        return true;
    }

    @Override
    public FeedbackPrompter createFeedbackLogic() {
        // Only the feedback icon is clickable for feedback; if the current title layout has no
        // such view, the list is empty.
        return new FeedbackPrompter(this) {
            @Override
            public List getClickableFeedbackViews() {
                View feedbackIcon = ImpactOrderEditActivity.this.findViewById(R.id.impact_feedback_icon);
                return feedbackIcon != null ? Collections.singletonList(feedbackIcon) : Collections.emptyList();
            }
        };
    }

    @Override public void onCreateGuarded(Bundle savedInstanceState) {
        // The container type and fullscreen mode are set before super runs, so they are already in
        // place when base creation happens.
        setRootContainerType(BaseActivity.ContainerType.COORDINATOR_LAYOUT);
        setFeatureFullscreen();
        super.onCreateGuarded(savedInstanceState);

        // On restore, the current subscription gets the current fragment as its callback target
        // through attachFragment; this is skipped when either of them is null.
        if (null != savedInstanceState) {
            final ImpactOrderSubscription presenter = getSubscription();
            final ImpactOrderEditFragment fragment = fragment();
            if (null != presenter && null != fragment)
                presenter.attachFragment(fragment);
        }

        // Keeps the soft keyboard hidden on entry and resizes the window when the keyboard does
        // appear.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onBackPressed() {
        // The fragment handles back first; only an unhandled back falls through to the default
        // behaviour.
        final boolean handled = fragment().onBackPressed();
        if (!handled) {
            super.onBackPressed();
        }
    }

    @Override public void onNewIntentGuarded(Intent intent) {
        super.onNewIntentGuarded(intent);

        final ImpactOrderEditFragment fragment = fragment();
        // The new intent's extras replace the fragment's arguments; with no fragment, the new
        // extras are ignored.
        if (null != fragment)
            fragment.setArguments(intent.getExtras());
    }

    @Override public String screenNameForFeedback() {
        return "Order Entry";
    }

    @Override
    public void setTheme(int resid) {
        super.setTheme(resid);

        // The sell overlay applies only when the feature is allowed and not disabled and the
        // order-side extra is 'S'. A missing extra defaults to 'B', so no overlay is applied. The
        // dark or light variant follows the current dark mode.
        if (AllowedFeatures.sellThemeOverlayAllowed() && !AllowedFeatures.sellThemeOverlayDisabled()) {
            final char orderSide = this.getIntent().
                    getCharExtra("sab.gt.act.contractdetails.orderSide", 'B');
            if (orderSide == 'S')
                this.getTheme().applyStyle(ThemeUtils.isDarkMode(this) ?
                        R.style.ThemeOverlay_Impact_SellThemeOverlay_Dark :
                        R.style.ThemeOverlay_Impact_SellThemeOverlay_Light, true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A permitted back key first dismisses an open order-entry editor sheet; otherwise it asks
        // the fragment to navigate away. Either way the key is consumed, so super never sees it.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK &&
                isKeyDownAllowed(keyCode, this, this, this.navigationDrawer())) {
            if (Oe2EditorBottomSheetDialog.dismissEditor(this))
                return true;

            fragment().navigateAway();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void invokeFullSearch(String text) {

    }

    @Override
    public int listId() {
        // This screen has no list id.
        return -1;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.impact_order_entry_title_source;
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    @Override
    public void setOrderSize(double quantity) {
        // Forwards the size from OrderSizeCallback to the fragment and drops it when no fragment
        // exists.
        final ImpactOrderEditFragment fragment = fragment();
        if (fragment != null) {
            fragment.setOrderSize(quantity);
        }
    }
}
