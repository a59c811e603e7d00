/*
 * Hosts news screens in a REST-driven web view and shapes the toolbar, menu and feedback choices
 * from the state of a NewsWebAppSubscription. Most toggles read the subscription's current URL and
 * history. The navigation icon, three-dot menu, global search, toolbar notifications and
 * close-on-nav-menu all change once the user has moved inside the web app. A custom WebViewClient
 * sends tel and sms links that belong to the web app to an external handler, and the default
 * client handles every other link. The title is the subscription's query text, or a string
 * resource that a subclass supplies.
 */
package sab.gt.activity.melneno.restapiwebapp.news2;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import app.compat.AndroidResources;

import control.AllowedFeatures;
import control.Control;

import org.json.JSONException;

import newsweb.NewsWebAppSubscription;

import app.activity.base.BaseActivity;
import app.activity.base.ToolbarHost;
import app.activity.navmenu.NavMenuController;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppFragment;
import sab.gt.activity.melneno.restapiwebapp.WebAppProcessor;
import app.shared.ui.TwsToolbar;
import app.shared.util.BaseUIUtil;

import utils.PhoneUtil;

import webdriver.WebAppType;

public abstract class BaseNewsFragment<T extends NewsWebAppSubscription> extends RestWebAppFragment<T> {

    /**
     * Subclasses supply the string resource that is shown as the title whenever the subscription
     * gives no query text (see getTitle).
     */
    public abstract int defaultTitleId();

    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi_SSO;
    }

    @Override
    public WebAppProcessor createWebDrivenWebAppProcessor() {
        return new WebAppProcessor(this) {
            @Override public WebViewClient createWebViewClient() {
                return new WebAppViewClient() {
                    // Returns true, which consumes the navigation, only when the link was handed
                    // to an external app. In every other case, including a refused or failed
                    // external open, the default client decides.
                    @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        Uri url = request.getUrl();
                        String scheme = url.getScheme();

                        FragmentActivity activity = BaseNewsFragment.this.getActivityIfSafe();
                        NewsWebAppSubscription subscription = (NewsWebAppSubscription) BaseNewsFragment.this.getSubscription();

                        // tel/sms links of the web app are opened externally
                        if ((PhoneUtil.isTelScheme(scheme) || PhoneUtil.isSmsScheme(scheme))
                                && subscription != null
                                && subscription.isWithinAppUrl(url.toString())) {
                            // Any throwable from the external open is logged and swallowed, so the
                            // WebView callback does not throw. The URL then falls through to the
                            // default handling below.
                            try {
                                if (BaseUIUtil.openUriExternally(activity, url, getLogger())) {
                                    return true;
                                }
                            } catch (Throwable e) {
                                getLogger().err(String.format("failed to open \"%s\" externally", url), e);
                            }
                        }

                        return super.shouldOverrideUrlLoading(view, request);
                    }
                };
            }

            @Override public String getProcessorName() {
                return "BaseNewsFragment.Gen2BaseWebAppProcessor";
            }
        };
    }

    @Override
    public boolean allowFeedback() {
        // Feedback is offered only outside internal builds, only when the parent allows it, and
        // only for a non-null subscription with no back history.
        NewsWebAppSubscription subscr = (NewsWebAppSubscription) getSubscription();
        return !AllowedFeatures.isInternalBuild()
                && super.allowFeedback()
                && subscr != null
                && !subscription().hasHistory();
    }

    @Override
    public TwsToolbar.NavDefaultDrawable navigationType(TwsToolbar toolbar) {
        NewsWebAppSubscription subscription = (NewsWebAppSubscription) getSubscription();
        // A current URL means the user has moved inside the web app, so the toolbar shows Back.
        // Otherwise, or with no subscription, the screen keeps the root navigation icon.
        if (subscription != null && subscription.hasCurrentUrl()) {
            return TwsToolbar.NavDefaultDrawable.BACK;
        } else {
            return TwsToolbar.rootNavigationType();
        }
    }

    /**
     * Leaves the web app by letting the nav menu controller handle back with the activity's
     * drawer. Without an attached activity, it only logs.
     */
    public void onFinishWebApp() {
        BaseActivity activity = getBaseActivity();
        if (activity != null) {
            NavMenuController.handleBackFallback(activity, activity.navigationDrawer());
        } else {
            logger().err(".onFinishWebApp can't send back press due activity is null");
        }
    }

    @Override
    public boolean allowNotificationsOnToolbar() {
        NewsWebAppSubscription subscription = (NewsWebAppSubscription) getSubscription();
        // Toolbar notifications need the cache manager enabled and the web app in its start state:
        // a subscription with neither a current URL nor history. A null subscription gives false.
        if (Control.getInstance().getCacheManager().isEnabled() &&
                subscription != null && !subscription.hasCurrentUrl() && !subscription.hasHistory()) {
            return true;
        }

        return false;
    }

    @Override
    public boolean allowThreeDotMenu() {
        NewsWebAppSubscription subscription = (NewsWebAppSubscription) getSubscription();
        // The three-dot menu and global search follow one rule. They are shown only for a non-null
        // subscription with no current URL and no history.
        if (subscription == null || subscription.hasCurrentUrl() || subscription.hasHistory()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean allowGlobalSearch() {
        NewsWebAppSubscription subscription = (NewsWebAppSubscription) getSubscription();
        if (subscription == null || subscription.hasCurrentUrl() || subscription.hasHistory()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean closeOnNavMenuClick() {
        // The parent's true wins. Otherwise the screen closes on a nav menu click only while the
        // subscription has no current URL, and never when there is no subscription.
        if (super.closeOnNavMenuClick()) {
            return true;
        }

        NewsWebAppSubscription subscription = (NewsWebAppSubscription) getSubscription();
        if (subscription != null) {
            return !subscription.hasCurrentUrl();
        }
        return false;
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // The title is set right after the parent builds the view, so the subscription-based title
        // appears from the start.
        updateTitle();
    }

    public void updateTitle() {
        // With no toolbar host, the call does nothing instead of failing.
        ToolbarHost toolbarAccessor = twsToolbarAccessor();
        if (toolbarAccessor != null) {
            toolbarAccessor.setTitle(getTitle(), getTitleView());
        }
    }

    @Override
    public String getTitle() {
        NewsWebAppSubscription subscription = (NewsWebAppSubscription) getSubscription();
        // For example, a query text of "AAPL" becomes the title, while a null query or a null
        // subscription falls back to defaultTitleId(). An empty string is not null, so it is shown
        // as is.
        String analystName = subscription != null ? subscription.getQueryText() : null;
        return analystName == null ? AndroidResources.getString(defaultTitleId()) : analystName;
    }

    public void invokeNativeFeedback() {
        // requireActivity throws if the fragment is detached, and the cast expects the host to be
        // a BaseActivity.
        BaseActivity activity = (BaseActivity) requireActivity();
        activity.getOrCreateFeedbackLogic().show(activity.screenNameForFeedback());
    }
}
