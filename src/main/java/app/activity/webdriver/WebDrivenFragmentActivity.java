/*
 * Hosts one web-driven fragment and hands back presses, nav-menu clicks and new intents to it
 * before falling back to its own handling. Leaving the screen goes through finishWebAppActivity: a
 * navigation root hands off to the nav menu's back fallback, while any other activity sets an
 * optional result from finishWebAppIntent and finishes. Subclasses supply the fragment through
 * createFragment and decide isNavigationRoot; the remaining overrides fix the layout, root
 * container type, theming and wide-screen support. Every method that reads fragment() checks it
 * for null, so these paths are harmless before the fragment exists.
 */
package app.activity.webdriver;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.compat.AndroidResources;

import control.Control;

import app.activity.base.BaseActivity;
import app.activity.base.BaseSingleFragmentActivity;
import app.activity.base.NavigationHost;
import app.activity.base.NavigationRootHost;
import app.activity.navmenu.NavMenuController;
import app.shared.ui.TwsToolbar;
import app.shared.ui.table.AdjustableTextView;
import app.shared.util.BaseUIUtil;

import sab.gt.app.R;

import utils.BackPressAction;

/**
 * A framework activity to contain a single web driven fragment.
 */
public abstract class WebDrivenFragmentActivity<U extends WebDrivenFragment>
        extends BaseSingleFragmentActivity<U>
        implements NavigationHost, NavigationRootHost {

// ----------------------------------------- NavigationHost ------------------------------------


    @Override
    public abstract boolean isNavigationRoot();


    @Override
    public boolean allowShowNavMenu() {
        // The nav menu is offered only when the base class allows it and a user is logged in.
        return super.allowShowNavMenu() && Control.getInstance().isLoggedIn();
    }


    @Override
    public void finishWebAppActivity() {
        // A navigation root is never finished here; the nav menu's back fallback decides what
        // happens instead.
        if (isNavigationRoot()) {
            NavMenuController.handleBackFallback(this, navigationDrawer());

        } else {
            Intent result = finishWebAppIntent();
            // With a null intent no result is set, so the caller receives the activity's default
            // result.
            if (result != null) {
                setResult(Activity.RESULT_OK, result);
            }
            finish();
        }
    }

    /**
     * Null by default; subclasses override it to pass data back to the activity that started this
     * one.
     */
    public Intent finishWebAppIntent() {
        return null;
    }


// -------------------------------------- BaseActivity -----------------------------------------------


    @Override
    public BackPressAction backPressAction() {
        WebDrivenFragment fragment = fragment();
        // Falls back to the default action when the fragment is not yet created.
        return (fragment != null) ? fragment.backPressAction() : BackPressAction.defaultAction();
    }


    @Override
    public int layout() {
        return R.layout.single_fragment_watermark;
    }

    public BaseActivity.ContainerType rootContainerType() {
        return BaseActivity.ContainerType.COORDINATOR_LAYOUT;
    }

    @Override
    public boolean supportsWideScreen() {
        return true;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    public boolean showSimulatedTradingWaterMark() {
        return false;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {

        // Set ahead of the base creation step so that the type is already in place when that step
        // runs.
        setRootContainerType(rootContainerType());
        super.onCreateGuarded(savedInstanceState);

        // Subclasses opt in; by default the watermark text is left unset.
        if (showSimulatedTradingWaterMark()) {
            TextView text = findViewById(R.id.watermark_text);
            BaseUIUtil.setHeaderText(text);
        }
    }

    @Override
    public boolean subscribeOnResumeEvent() {
        return false;
    }

// ------------------------------------ Lifecycle ---------------------------------


    @Override
    public void onBackPressed() {
        WebDrivenFragment fragment = fragment();
        // Without a fragment the back press is ignored
        if ((fragment == null) || fragment.onBackPressed()) {
            return;
        }

        // Reached only when a fragment exists and did not consume the back press itself.
        finishWebAppActivity();
    }


    @Override
    public void onConfigurationChangeGuarded(Configuration newConfig) {
        super.onConfigurationChangeGuarded(newConfig);

        // Toolbar height and title size are read again from dimension resources because those
        // values can differ between configurations such as orientation.
        TwsToolbar toolbar = getTwsToolbar();
        if (toolbar != null) {
            toolbar.getLayoutParams().height =
                    AndroidResources.getDimensionPixels(R.dimen.abc_action_bar_default_height_material);

            View titleView = toolbar.getTitleView();
            if (titleView instanceof AdjustableTextView) {
                ((AdjustableTextView) titleView).textSize(
                        AndroidResources.getDimensionPixels(R.dimen.window_title_text_size_toolbar));
            }
        }
    }

    @Override
    public void onNewIntentGuarded(Intent intent) {
        super.onNewIntentGuarded(intent);

        WebDrivenFragment fragment = fragment();
        if (fragment != null) {
            fragment.onNewIntent(intent);
        }
    }


    @Override
    public final void onNavMenuClick(View view) {
        WebDrivenFragment fragment = fragment();

        if (fragment != null) {
            // A null answer means the fragment fully handled the click; false passes it to the
            // base nav-menu handling and true finishes the web app activity.
            Boolean earlyResult = fragment.onNavMenuClick(view);

            if (earlyResult != null) {
                if (!earlyResult.booleanValue()) {
                    super.onNavMenuClick(view);
                } else {
                    finishWebAppActivity();
                }
            }
        }
    }

    @Override
    public abstract U createFragment();

}
