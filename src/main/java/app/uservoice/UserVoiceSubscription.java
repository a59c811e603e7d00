/*
 * Web-app subscription for the page at relative URL "userVoice". Incoming URLs go first to
 * handleUrlLocally; an unhandled "native_header", in any letter case, has its message parsed on
 * the UI thread by webAppListener, whose left-field callback maps the code to a LeftIconType, sets
 * the navigation icon and refreshes the toolbar. The inner URL logic fixes which parameters are
 * added and appends a client version to the composed URL.
 */
package app.uservoice;

import org.json.JSONObject;

import app.quote.QuoteDetailsParser;

import app.activity.webdriver.WebDrivenSubscription.LeftIconType;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppInitDataLogic;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppSubscription;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import app.shared.activity.base.BaseSubscription;
import shared.app.DeviceInfo;
import app.shared.ui.TwsToolbar.NavDefaultDrawable;
import app.shared.web.WebAppParams;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.DebugSettings;
import utils.MessageUtils;
import utils.UrlParams;

import webdriver.RestWebAppType;

public class UserVoiceSubscription extends RestWebAppSubscription {
    public LeftIconType leftIconType;

    @Override
    public String loggerName() {
        return "UserVoiceSubscription";
    }

    @Override
    public String processUrl(JSONObject message, String url) {
        boolean isProcessed = handleUrlLocally(url);
        if (!isProcessed) {
            if (MessageUtils.equalsIgnoreCaseSafe("native_header", url)) {
                // Posted to the UI thread because parsing ends in toolbar updates.
                postToUiThread(() -> dispatchNativeHeader(message));
            }
        }
        // Returns null whether or not the URL was handled.
        return null;
    }

    private void dispatchNativeHeader(JSONObject message) {
        webAppListener.parseResponse(message);
    }

    public final QuoteDetailsParser webAppListener = new QuoteDetailsParser() {
        @Override
        public void onLeftField(String header, String title, String code) {
            super.onLeftField(header, title, code);
            leftIconType = LeftIconType.getByCodeName(code);
            // An unknown code leaves leftIconType null and falls back to the back icon;
            // isCloseIcon reads the same field.
            UserVoiceSubscription.this.setNavDrawable(leftIconType != null ? leftIconType.navDrawable() : NavDefaultDrawable.BACK);
            refreshToolbar();
        }
    };

    public boolean isCloseIcon() {
        return leftIconType == LeftIconType.CLOSE;
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        WebAppParams params = this.webAppParams;
        // Without init data a fresh WebAppParams is used; otherwise the relative URL is set on the
        // subscription's own params object.
        if (params == null) {
            logger().warning(".createUrlLogic no webapp init data. New one created");
            params = new WebAppParams();
        }
        params.setRelUrl("userVoice");
        return new UserVoiceUrlLogic(params);
    }

    public UserVoiceSubscription(BaseSubscription.SubscriptionKey key, WebAppParams webAppParams) {
        super(key, webAppParams);
    }

    public class UserVoiceUrlLogic extends RestWebAppInitDataLogic {
        public UserVoiceUrlLogic(WebAppParams params) {
            // Runs as CES_and_RATING2 with the subscription as owner; the overrides below leave
            // out account id, locale, color theme, zoom and toolbar, add the app version and
            // require SSO.
            super(UserVoiceSubscription.this, RestWebAppType.CES_and_RATING2, params);
        }

        @Override
        public boolean showsToolbar() {
            return false;
        }

        @Override
        public boolean addAccountId() {
            return false;
        }

        @Override
        public boolean addLocale() {
            return false;
        }

        @Override
        public boolean allowsZoom() {
            return false;
        }

        @Override
        public boolean addColorTheme() {
            return false;
        }

        @Override
        public boolean addAppVersion() {
            return true;
        }

        @Override
        public boolean requiresSso() {
            return true;
        }

        public boolean usesNativeHeader() {
            return true;
        }

        public boolean opensInBrowser() {
            return false;
        }

        @Override
        public StringBuilder composeUrl(RestWebAppSsoParamsMgr.SsoParams ssoParams) throws RestWebAppUrlLogic.URLComposeException {
            StringBuilder sbUrl = super.composeUrl(ssoParams);
            // Appended after the base URL is composed: "Android/", then Nightly when
            // DeviceInfo.isCountryOverrideEnabled() is true and Prod otherwise, then "/" and the
            // app version.
            UrlParams.appendParam(sbUrl, "clientVersion", "Android/" + (DeviceInfo.isCountryOverrideEnabled() ? "Nightly" : "Prod") + "/" + DebugSettings.instance().appVersion());
            return sbUrl;
        }
    }
}
