package sab.gt.activity.melneno.restapiwebapp;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import account.Account;
import app.compat.AndroidResources;
import sab.gt.app.R;
import app.activity.webdriver.ActivityHost;
import app.activity.webdriver.WebDrivenHostView;
import app.shared.util.ThemeUtils;
import app.shared.web.WebAppParams;
import control.AllowedFeatures;
import control.Control;
import ssoserver.RestWebAppSsoParamsMgr;
import text.CoreUtils;
import utils.BaseLogger;
import utils.DebugSettings;
import utils.UrlParams;
import webdriver.WebViewUrlSpec;

/**
 * Builds the address of a REST web app and hands it to its host: the base URL comes from the web
 * app parameters (the link that the back end sent, see {@link RestWebAppLoader}), SSO parameters
 * from {@link RestWebAppSsoParamsMgr} when the web app needs them, then the standard parameters
 * (each can be switched off by a subclass) and the parameters of the init data.
 */
public class RestWebAppUrlLogic {

    /** How the parameters of the init data go into the URL. */
    public enum UrlParamInjectMethod {
        /** Added after the parameters already in the URL. */
        APPEND,
        /** A parameter already in the URL takes the value of the init data. */
        REPLACE
    }

    /** The URL can't be built (no base URL, invalid SSO parameters ...). */
    public static class URLComposeException extends Exception {
        public URLComposeException(String message) {
            super(message);
        }
    }

    public final ActivityHost host;
    public final String logTag;
    public final BaseLogger logger;
    /** The parameters the URL is built from; RestWebAppLoader sets them once the link is known. */
    public WebAppParams webAppParams;
    /** The parameters the web app was opened with. */
    public WebAppParams initData;
    /** Same object as the parameters given at construction (for subclasses that test them). */
    public final WebAppParams m_params;
    private volatile boolean m_destroyed;
    private volatile boolean m_loading;
    private String m_loadingUrl;
    private RestWebAppSsoParamsMgr.ISsoParametersListener m_ssoListener;

    public RestWebAppUrlLogic(ActivityHost host) {
        this(null, host);
    }

    public RestWebAppUrlLogic(ActivityHost host, WebAppParams params) {
        this(params, host);
    }

    public RestWebAppUrlLogic(WebAppParams params, ActivityHost host) {
        this.host = host;
        webAppParams = params;
        initData = params;
        m_params = params;
        logTag = getClass().getSimpleName();
        logger = new BaseLogger(logTag);
    }

    // ------------------------------------------------------------------ life cycle

    /** Starts loading the web app. */
    public void init() {
        loadUrl();
    }

    /** Called again when the host is attached: loads the URL when it was not loaded yet. */
    public void update() {
        if (!m_destroyed && !m_loading && m_loadingUrl == null) {
            loadUrl();
        }
    }

    public void release() {
        m_destroyed = true;
        if (m_ssoListener != null) {
            RestWebAppSsoParamsMgr.removeListener(ssoType(), m_ssoListener);
            m_ssoListener = null;
        }
    }

    public void destroy() {
        release();
    }

    public boolean isDestroyed() {
        return m_destroyed;
    }

    /** The last URL handed to the host. */
    public String getLoadingUrl() {
        return m_loadingUrl;
    }

    /**
     * A link the page opens: handled here when it leads to another screen of the app; the base
     * logic leaves every link to the page.
     */
    public boolean handleUrl(String url, WebDrivenHostView hostView) {
        return handlesAllUrls();
    }

    /** A page whose every link is handled here (none is handed on to the page). */
    public boolean handlesAllUrls() {
        return false;
    }

    // ------------------------------------------------------------------ loading

    /** Gets the SSO parameters when needed, builds the URL and hands it to the host. */
    public void loadUrl() {
        if (m_destroyed) {
            return;
        }
        if (!isEnabled() || !isSupported()) {
            logger.log(".loadUrl web app not available");
            host.onSsoRequestFailed(400, unsupportedMessage(currentAccount()));
            return;
        }
        m_loading = true;
        if (requiresSso() && !hasSessionToken()) {
            final RestWebAppSsoParamsMgr.SSOTypeForWebApps type = ssoType();
            m_ssoListener = new RestWebAppSsoParamsMgr.ISsoParametersListener() {
                @Override
                public void onSsoParams(RestWebAppSsoParamsMgr.SsoParams params) {
                    RestWebAppSsoParamsMgr.removeListener(type, this);
                    onParams(params);
                }

                @Override
                public void onSsoError(String message, ErrorCode code) {
                    RestWebAppSsoParamsMgr.removeListener(type, this);
                    m_loading = false;
                    logger.err(".loadUrl SSO failed: " + message + " " + code);
                    host.onSsoRequestFailed(code == ErrorCode.MISCONFIGURATION ? 400 : 401, message);
                }
            };
            Activity activity = host.activity();
            RestWebAppSsoParamsMgr.requestParameters(activity, type, m_ssoListener, !shouldReuseSession());
        } else {
            onParams(new RestWebAppSsoParamsMgr.SsoParams(null));
        }
    }

    private void onParams(RestWebAppSsoParamsMgr.SsoParams params) {
        if (m_destroyed) {
            return;
        }
        try {
            String url = composeUrl(params).toString();
            m_loadingUrl = url;
            m_loading = false;
            WebViewUrlSpec spec = buildUrlSpec(true);
            String logged = spec.displayUrl;
            int query = logged != null ? logged.indexOf('?') : -1;
            logger.log(".loadUrl " + (query < 0 ? logged : logged.substring(0, query)));
            host.onWebAppAction(spec);
        } catch (URLComposeException e) {
            m_loading = false;
            logger.err(".loadUrl can't compose URL: " + e.getMessage());
            host.onSsoRequestFailed(300, e.getMessage());
        }
    }

    public RestWebAppSsoParamsMgr.SSOTypeForWebApps ssoType() {
        RestWebAppSsoParamsMgr.SSOTypeForWebApps type = webAppParams != null ? webAppParams.getSsoType() : null;
        return type != null ? type : RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2;
    }

    // ------------------------------------------------------------------ URL

    /** The base URL of the web app. */
    public StringBuilder buildUrl(RestWebAppSsoParamsMgr.SsoParams ssoParams) throws URLComposeException {
        String base = webAppParams != null ? webAppParams.getBaseUrl() : null;
        if (CoreUtils.isEmpty(base)) {
            throw new URLComposeException("no base URL for " + logTag);
        }
        StringBuilder url = new StringBuilder(base);
        String relUrl = webAppParams.getRelUrl();
        if (CoreUtils.isNotEmpty(relUrl)) {
            url.append(relUrl);
        }
        return url;
    }

    /** The web app's base URL: addresses starting with it belong to the web app (null while no base URL is known). */
    public String getUrlPrefix() {
        return webAppParams != null ? webAppParams.getBaseUrl() : null;
    }

    /** The page to load: the composed URL (account masked in the shown form when asked), reloaded or not. */
    public WebViewUrlSpec buildUrlSpec(boolean reload) {
        String url = m_loadingUrl;
        String shown = maskAccountInUrl() ? maskAccount(url) : url;
        return new WebViewUrlSpec(url, shown).setReloadRequired(reload);
    }

    /** The web app's URL is loaded as given, without the SSO, standard and init-data parameters. */
    public boolean useUrlAsIs() {
        return false;
    }

    /** The URL is composed even when the SSO parameters are not valid. */
    public boolean skipUrlValidation() {
        return false;
    }

    public StringBuilder composeUrl(RestWebAppSsoParamsMgr.SsoParams ssoParams) throws URLComposeException {
        return composeURL(ssoParams);
    }

    /** The base URL with the SSO, standard and init-data parameters. */
    public StringBuilder composeURL(RestWebAppSsoParamsMgr.SsoParams ssoParams) throws URLComposeException {
        StringBuilder url = buildUrl(ssoParams);
        if (useUrlAsIs()) {
            return url;
        }
        if (requiresSsoParams()) {
            if (!skipUrlValidation() && (ssoParams == null || !ssoParams.isValid())) {
                throw new URLComposeException("SSO parameters are invalid: " + ssoParams);
            }
            if (addUserId()) {
                UrlParams.appendParam(url, "userid", ssoParams.getUserId());
            }
            if (addSessionId()) {
                UrlParams.appendParam(url, "session", ssoParams.getSessionId());
            }
        }
        appendStandardParams(url);
        injectParams(url, webAppParams != null ? webAppParams.getUriQuery() : null, urlParamInjectMethod());
        if (initData != null && initData != webAppParams) {
            injectParams(url, initData.getUriQuery(), initParamInjectMethod());
        }
        return url;
    }

    private void appendStandardParams(StringBuilder url) {
        Activity activity = host.activity();
        Configuration configuration = activity != null ? activity.getResources().getConfiguration() : null;
        Locale locale = Locale.getDefault();
        Account account = getAccount();
        if (addScreenSize() && activity != null) {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            UrlParams.appendParam(url, "screen", (int) (metrics.widthPixels / metrics.density) + "x" + (int) (metrics.heightPixels / metrics.density));
        }
        if (addOrientation() && configuration != null) {
            UrlParams.appendParam(url, "orientation", configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait");
        }
        if (addFontScale() && configuration != null) {
            UrlParams.appendParam(url, "fontScale", String.valueOf(configuration.fontScale));
        }
        if (addDarkModeFlag() && activity != null) {
            UrlParams.appendParam(url, "darkMode", ThemeUtils.isDarkMode(activity));
        }
        if (addColorTheme() && activity != null) {
            UrlParams.appendParam(url, "theme", ThemeUtils.isDarkMode(activity) ? "dark" : "light");
        }
        if (addNavigationMode()) {
            UrlParams.appendParam(url, "navMode", app.shared.persistent.AppConfig.instance.shouldShowLegacyMenu() ? "legacy" : "drawer");
        }
        if (addAppVersion() && activity != null) {
            try {
                UrlParams.appendParam(url, "appVersion",
                        activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
            } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                logger.err(".appendStandardParams no package info: " + e);
            }
        }
        if (addTimeZone()) {
            UrlParams.appendParam(url, "tz", TimeZone.getDefault().getID());
        }
        if (addLanguage()) {
            UrlParams.appendParam(url, "lang", locale.getLanguage());
        }
        if (addLocale()) {
            UrlParams.appendParam(url, "locale", locale.toString());
        }
        if (addRegion()) {
            UrlParams.appendParam(url, "region", locale.getCountry());
        }
        if (addPlatform()) {
            UrlParams.appendParam(url, "platform", "android");
        }
        if (addClientType()) {
            UrlParams.appendParam(url, "client", "mobile");
        }
        if (addDeviceType()) {
            UrlParams.appendParam(url, "device", DebugSettings.getInstance().isTablet() ? "tablet" : "phone");
        }
        if (addBuildType()) {
            UrlParams.appendParam(url, "build", AllowedFeatures.isInternalBuild() ? "internal" : "standard");
        }
        if (addDeviceId()) {
            UrlParams.appendParam(url, "deviceId", Control.getInstance().getDeviceId());
        }
        if (addAccountId() && account != null) {
            UrlParams.appendParam(url, "acctId", account.accountId);
        }
        String conidEx = webAppParams != null ? webAppParams.getConidExStr() : null;
        if (addExchange() && conidEx != null && conidEx.indexOf('@') >= 0) {
            UrlParams.appendParam(url, "exchange", conidEx.substring(conidEx.indexOf('@') + 1));
        }
        String sectionCode = getSectionCode();
        if (CoreUtils.isNotEmpty(sectionCode)) {
            UrlParams.appendParam(url, "section", sectionCode);
        }
        if (isContractDetailsScope()) {
            UrlParams.appendParam(url, "scope", "cd");
        }
        String sourceTag = getSourceTag();
        if (CoreUtils.isNotEmpty(sourceTag)) {
            UrlParams.appendParam(url, "from", sourceTag);
        }
        if (isEmbedded()) {
            UrlParams.appendParam(url, "isEmbedded", "1");
        }
        // The contract the logic names (getConid: the params' one, or a subclass's such as the tax optimiser's).
        if (addContractId()) {
            Integer conid = getConid();
            if (conid != null) {
                UrlParams.appendParam(url, "conid", conid.intValue());
            }
        }
    }

    private static void injectParams(StringBuilder url, Map params, UrlParamInjectMethod method) {
        if (params == null || params.isEmpty()) {
            return;
        }
        for (Iterator it = params.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            String key = String.valueOf(entry.getKey());
            String value = entry.getValue() != null ? String.valueOf(entry.getValue()) : null;
            if (method == UrlParamInjectMethod.REPLACE && UrlParams.containsParam(url, key)) {
                replaceParam(url, key, value);
            } else {
                UrlParams.appendParam(url, key, value);
            }
        }
    }

    private static void replaceParam(StringBuilder url, String key, String value) {
        String s = url.toString();
        int query = Math.max(0, s.indexOf('?'));
        int start = s.indexOf("?" + key + "=", query);
        if (start < 0) {
            start = s.indexOf("&" + key + "=", query);
        }
        if (start < 0) {
            // containsParam matched only a substring: the parameter itself is absent, so it is added.
            UrlParams.appendParam(url, key, value);
            return;
        }
        int valueStart = start + key.length() + 2;
        int end = s.indexOf('&', valueStart);
        url.replace(valueStart, end < 0 ? s.length() : end, value != null ? UrlParams.encodeParamValue(value) : "");
    }

    /** The URL for the log, with the account id hidden. */
    public String maskAccount(String url) {
        Account account = getAccount();
        return (account != null && CoreUtils.isNotEmpty(account.accountId)) ? url.replace(account.accountId, "***") : url;
    }

    // ------------------------------------------------------------------ what the web app needs

    /** SSO is requested unless the parameters say to skip it. */
    public boolean requiresSso() {
        return webAppParams == null || !webAppParams.isSkipSsoAuthentication();
    }

    /** The SSO user and session go into the URL. */
    /** Whether the web app is switched on; when not (or not supported), the host shows {@link #unsupportedMessage}. */
    public boolean isEnabled() {
        return true;
    }

    /** Whether the web app can be shown for the current account. */
    public boolean isSupported() {
        return true;
    }

    /** The text shown in place of the page when the web app is off or not supported for the account. */
    public String unsupportedMessage(Account account) {
        return AndroidResources.getString(R.string.NOT_AVAILABLE);
    }

    /** The held SSO parameters of the type may be used; when not, each load asks for a new session. */
    public boolean shouldReuseSession() {
        return true;
    }

    /** The init data already carries the session, so the page loads without an SSO request. */
    public boolean hasSessionToken() {
        return false;
    }

    public boolean requiresSsoParams() {
        return requiresSso();
    }

    /** The code of the screen section the page is shown in (the "section" parameter); none by default. */
    public String getSectionCode() {
        return null;
    }

    /** The page is shown within contract details (the "scope" parameter). */
    public boolean isContractDetailsScope() {
        return false;
    }

    /** The tag of the place the page is opened from (the "from" parameter): the params' one by default. */
    public String getSourceTag() {
        return webAppParams != null ? webAppParams.getFrom() : null;
    }

    /** The page is embedded in a native screen (the "isEmbedded" parameter, as WebAppUrlSubscription puts it). */
    public boolean isEmbedded() {
        return webAppParams != null && webAppParams.isEmbedded();
    }

    public boolean requiresContract() {
        return false;
    }

    public Integer getConid() {
        return initData != null ? initData.getConid() : null;
    }

    public UrlParamInjectMethod urlParamInjectMethod() {
        return UrlParamInjectMethod.APPEND;
    }

    public UrlParamInjectMethod initParamInjectMethod() {
        return UrlParamInjectMethod.APPEND;
    }

    /** The account of the host (a page with an account chooser may show another than the current one). */
    public Account currentAccount() {
        return host != null ? host.getAccount() : Control.getInstance().getCurrentAccount();
    }

    public Account getAccount() {
        return currentAccount();
    }

    public boolean showsToolbar() {
        return true;
    }

    public boolean allowsZoom() {
        return false;
    }

    public boolean maskAccountInUrl() {
        return true;
    }

    // Standard URL parameters; a web app that must not get one switches it off.
    public boolean addScreenSize() { return true; }
    public boolean addSessionId() { return true; }
    public boolean addUserId() { return true; }
    public boolean addTimeZone() { return true; }
    public boolean addOrientation() { return true; }
    public boolean addFontScale() { return true; }
    public boolean addDarkModeFlag() { return true; }
    public boolean addLanguage() { return true; }
    public boolean addLocale() { return true; }
    public boolean addRegion() { return true; }
    public boolean addPlatform() { return true; }
    public boolean addClientType() { return true; }
    public boolean addDeviceType() { return true; }
    public boolean addBuildType() { return true; }
    public boolean addDeviceId() { return true; }
    public boolean addAccountId() { return true; }
    public boolean addContractId() { return true; }
    public boolean addExchange() { return true; }
    public boolean addColorTheme() { return true; }
    public boolean addNavigationMode() { return true; }
    public boolean addAppVersion() { return true; }
}
