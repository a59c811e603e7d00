/*
 * A REST web-app subscription whose behaviour depends on whether a desktop session is active.
 * createUrlLogic adds a clientLabel query parameter to webAppParams, plus an isEmbedded flag when
 * the build is not impact-only. It then wraps the params in WebAppActionLogic, which reports fixed
 * answers for its action name, SSO requirement and caching.
 */
package app.melneno.actions;

import control.AllowedFeatures;
import control.Control;

import java.util.HashMap;
import java.util.Map;

import api.LinkType;

import app.activity.webdriver.ActivityHost;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppSubscription;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import app.shared.activity.base.BaseSubscription;
import app.shared.persistent.AppConfig;
import app.shared.web.WebAppParams;

import text.CoreUtils;

public class WebAppUrlSubscription extends RestWebAppSubscription {

    public WebAppUrlSubscription(BaseSubscription.SubscriptionKey subscriptionKey, WebAppParams webAppParams) {
        super(subscriptionKey, webAppParams);
    }

    public boolean isSubscriptionPaused() {
        // Reported as paused whenever no desktop session is active.
        return !AllowedFeatures.isDesktopSessionActive();
    }

    @Override
    public boolean handleError(int statusLine, String reason) {
        // Errors reach the superclass handler only when the ssoFaqSetting is enabled and a desktop
        // session is active; otherwise this returns false.
        if (AllowedFeatures.ssoFaqSetting.isEnabled() && AllowedFeatures.isDesktopSessionActive())
            return super.handleError(statusLine, reason);
        return false;
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        // With null params all query building is skipped, and the logic is built with null params.
        if (webAppParams != null) {
            // SSO authentication is skipped exactly when no desktop session is active.
            webAppParams.setSkipSsoAuthentication(!AllowedFeatures.isDesktopSessionActive());
            Map uriQuery = webAppParams.getUriQuery();
            // A fresh map is used when none exists; it reaches the params through setUriQuery
            // before either return.
            if (uriQuery == null) {
                uriQuery = new HashMap();
            }
            final String appName = Control.getInstance().getDeviceId();
            final boolean isImpactOnly = AllowedFeatures.isImpactOnly();
            final boolean isEmbedded = !isImpactOnly;
            // The label is the device id when that is non-empty. Otherwise mobile builds get one
            // of two fixed labels chosen by isImpactOnly, and other builds get "IB".
            if (CoreUtils.isNotEmpty(appName)) {
                uriQuery.put("clientLabel", appName);
            } else {
                if (Control.isMobileBuild()) {
                    uriQuery.put("clientLabel", isImpactOnly ? "hsbc" : "wb");
                } else {
                    // the "IB" label never carries the embedded flag
                    uriQuery.put("clientLabel", "IB");
                    webAppParams.setUriQuery(uriQuery);
                    return new WebAppActionLogic(webAppParams, this);
                }
            }
            // Example: device id "abc" in a build that is not impact-only gives clientLabel=abc
            // and isEmbedded=1; an impact-only build gets only clientLabel.
            if (isEmbedded)
                uriQuery.put("isEmbedded", "1");
            webAppParams.setUriQuery(uriQuery);
        }
        return new WebAppActionLogic(webAppParams, this);
    }

    public static class WebAppActionLogic extends RestWebAppUrlLogic {
        public WebAppActionLogic(WebAppParams webAppParams, ActivityHost activityHost) {
            super(webAppParams, activityHost);
        }

        public String getActionName() {
            return "WEB_APP_ACTION";
        }

        @Override
        public boolean requiresSso() {
            return true;
        }

        public boolean isLoggedIn() {
            // Reports logged in only when no base URL is configured for the faq link type.
            return CoreUtils.isEmpty(AppConfig.instance.getBaseUrl(LinkType.faq));
        }

        public boolean isCacheable() {
            return true;
        }

        public boolean isTradingEnabled() {
            // Mirrors the desktop-session check used by isSubscriptionPaused, with the opposite
            // sense.
            return AllowedFeatures.isDesktopSessionActive();
        }
    }
}
