/*
 * Hosts the portfolio as a REST web app with single sign-on. Refresh results go straight to a
 * loaded page when the fragment is visible; when it is hidden they are stored on the subscription,
 * and onResumeGuarded sends the stored refresh once the page has loaded.
 */
package app.activity.portfolio;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;

import sab.gt.activity.melneno.restapiwebapp.RestWebAppFragment;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import app.shared.util.RequestCodes;
import app.shared.web.WebAppParams;

import webdriver.WebAppType;

public class PortfolioWebFragment extends RestWebAppFragment<PortfolioWebSubscription> {

    @Override
    public PortfolioWebSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey subscriptionKey,
                                                            WebAppParams webAppParams) {
        // A null params object is replaced with a new one, because the subscription constructor
        // sets the relative URL on it.
        return new PortfolioWebSubscription(subscriptionKey, webAppParams == null ? new WebAppParams() : webAppParams);
    }

    @Override
    public int getWebDrivenLayout() {
        return R.layout.web_driven_layout_section;
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi_SSO;
    }

    @Override
    public String loggerName() {
        return "PortfolioWebFragment";
    }

    @Override
    public boolean privacyModeSupport() {
        return true;
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        if (requestCode == RequestCodes.PORTFOLIO_REFRESH) {
            // When the fragment is visible but the page has not loaded, nothing is sent or stored.
            if (!isVisible()) {
                PortfolioWebSubscription webSubscription = getOrCreateSubscription();
                webSubscription.requestRefresh();
            } else if (pageLoaded()) {
                String jsonString = "{\"action\":\"refresh\"}";
                sendToWebApp(jsonString);
            }
        }
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) throws JSONException {
        super.onCreateGuarded(savedInstanceState);
        // The fragment is kept across configuration changes.
        setRetainInstance(true);
    }

    public void onReset() {
        PortfolioWebSubscription subscription = getSubscription();
        if (subscription != null) {
            // Unsubscribes with false; without a subscription, the call is only logged.
            subscription.unsubscribe(false);
        } else {
            logger().err(".onReset can't unsubscribe. Subscription is missed");
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // The page-loaded check runs first, so a refresh stored for a page that is not yet loaded
        // stays stored for a later resume; consuming clears it, so it is sent at most once.
        if (pageLoaded() && getSubscription().consumeRefreshRequest()) {
            sendToWebApp("{\"action\":\"refresh\"}");
        }
    }
}
