/*
 * Base for impact homepage fragments built on the web-driven HomepageFragment. It hides the
 * inherited account chooser and config items. Instead it keeps one AccountSheetController per
 * toolbar: these are created on resume, then unregistered and dropped on pause and on destroy. It
 * also ties web view vertical scrolling to the launchpad's floating button, and fixes the title,
 * watermark, toolbar behaviour and feedback screen name.
 */
package sab.gt.impact.homepage;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import impact.completeapp.CompleteApplicationPlugin;

import org.json.JSONException;

import app.activity.base.BaseActivity;
import app.activity.base.BaseFragmentActivity;
import app.activity.base.IAccountChooserProvider;
import app.activity.base.TradeLaunchpadActivity;
import sab.gt.activity.homepage.HomepageFragment;
import sab.gt.app.R;
import app.shared.account.chooser.AccountSheetController;
import app.shared.activity.base.BaseSubscription;
import sab.gt.shared.activity.configmenu.PageConfigContext;
import app.shared.ui.component.NestedScrollingWebView;

import sab.gt.activity.homepage.HomepageSubscription;

public abstract class BaseImpactHomepageFragment extends HomepageFragment<HomepageSubscription> {

    /**
     * Holds the controllers bound to the current toolbars; it is filled in onResumeGuarded and
     * emptied by destroyAccSpinnerHolder, so it has entries only while the fragment is resumed.
     */
    private final List<AccountSheetController> m_accountSpinnerHolder = new ArrayList<>();

    @Override
    public HomepageSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
        // Every key gets a plain HomepageSubscription; any extra args are ignored.
        return new HomepageSubscription(key);
    }

    /**
     * Each controller is unregistered before the list is cleared, so a destroy that follows a
     * pause finds the list empty and does nothing more.
     */
    private void destroyAccSpinnerHolder() {
        for (final AccountSheetController accountSheet : m_accountSpinnerHolder) {
            accountSheet.unregisterListener();
        }
        m_accountSpinnerHolder.clear();
    }

    @Override
    public IAccountChooserProvider.AccountChoicerMode accountChoicerMode() {
        return IAccountChooserProvider.AccountChoicerMode.HIDE;
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        // Returns a new empty list on each call, consistent with configItemsPresent returning
        // false.
        return new ArrayList<>();
    }

    @Override
    public boolean configItemsPresent() {
        return false;
    }

    /**
     * Not required for Home page
     *
     * @return Title name
     */
    @Override
    public String getTitle() {
        return "";
    }

    /**
     * Layout that holds the web view and the account chooser
     *
     * @return layout resource id
     */
    @Override
    public int getWebDrivenLayout() {
        return R.layout.scrolling_web_driven_layout_with_acc_chooser;
    }

    @Override
    public boolean isWebViewHScrollVisible() {
        return false;
    }

    @Override
    public void onDestroyGuarded() {
        super.onDestroyGuarded();
        destroyAccSpinnerHolder();
    }

    @Override
    public void onPauseGuarded() {
        super.onPauseGuarded();
        destroyAccSpinnerHolder();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Starts from an empty list so controllers from an earlier resume are not kept alongside
        // the new ones.
        m_accountSpinnerHolder.clear();
        // getActivity() is null when the fragment is detached, and then no controllers are made;
        // otherwise the host is cast to BaseActivity.
        final BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            // The toolbars come back as Objects and are cast to View; each one gets its own
            // controller.
            for (Object toolbar : activity.getTwsToolbars()) {
                m_accountSpinnerHolder.add(new AccountSheetController(activity, (View) toolbar));
            }
        }
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // Once the view exists, the account chooser panel is put in the toolbar (the per-toolbar
        // AccountSheetControllers made on resume bind its views).
        CompleteApplicationPlugin.ToolbarPanels.showAccountChooser(accessor());
    }

    @Override
    public void onWebViewInstanceUpdated(final WebView webView) {
        if (webView instanceof NestedScrollingWebView) {
            ((NestedScrollingWebView) webView).setOnVerticalScrollChangeListener(scrollY -> {
                FragmentActivity activity = getActivity();
                if (activity instanceof TradeLaunchpadActivity) {
                    ((TradeLaunchpadActivity) activity).shrinkExpandFab(webView);
                }
            });
        }
    }

    @Override
    public String screenNameForFeedback() {
        return "Homepage";
    }

    @Override
    public boolean showWaterMark() {
        return false;
    }

    @Override
    public BaseFragmentActivity.ToolbarBehavior toolbarBehavior() {
        return BaseFragmentActivity.ToolbarBehavior.ALPHA;
    }

    @Override
    public boolean webAppHasConfigPage() {
        return false;
    }
}
