/*
 * Fragment for the fundamentals web app. It uses a FundamentalsSubscription built from the key and
 * init parameters and the RestApi_SSO web-app type, disables global search and closes on
 * navigation menu clicks.
 */
package sab.gt.activity.melneno.restapiwebapp.fundamentals;

import android.webkit.WebView;

import text.CoreUtils;

import app.activity.base.ViewState;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppFragment;
import app.shared.activity.base.BaseSubscription;
import app.shared.web.WebAppParams;


import webdriver.WebAppType;

@SuppressWarnings("unused")
public class FundamentalsWebAppFragment extends RestWebAppFragment<FundamentalsSubscription> {

    @Override
    public boolean allowGlobalSearch() {
        return false;
    }

    @Override
    public ViewState backPressActionForLoadedWebApp() {
        return ViewState.INTERACTIVE;
    }

    @Override
    public boolean closeOnNavMenuClick() {
        return true;
    }

    @Override
    public boolean historyGoBackImpl(WebView webView) {
        // Steps back in WebView history only while the current entry's original URL differs from
        // the subscription's start URL. On the start page, or with no history, it returns false
        // without navigating.
        if (webView.canGoBack()) {
            String previousUrl = webView.copyBackForwardList().getCurrentItem().getOriginalUrl();
            if (!CoreUtils.stringsEqual(subscription().getStartUrl(), previousUrl)) {
                webView.goBack();
                return true;
            }
        }
        return false;
    }

    @Override
    public String loggerName() {
        return "FundamentalsWebAppFragment";
    }

    @Override
    public FundamentalsSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebAppParams initData) {
        return new FundamentalsSubscription(key, initData);
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi_SSO;
    }
}
