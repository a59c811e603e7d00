package ssoserver;

import app.config.AppServices;

import android.net.Uri;

import text.Logger;
import text.CoreUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.shared.activity.login.LanguageManager;
import shared.app.BaseClient;
import app.shared.util.BaseUIUtil;
import app.shared.util.ThemeUtils;

import api.LinkItem;
import api.LinkType;

import utils.StringHelper;
import utils.BaseLogger;
import utils.PhoneUtil;
import utils.UrlParams;
import utils.MessageUtils;

import app.compat.AndroidResources;

import control.Control;
import control.AllowedFeatures;

import account.Account;

import res.StringIds2;

import app.strings.UiStrings;

public class SsoAction implements Serializable {
    public static final Logger LOG = new BaseLogger("SsoAction");
    /**
     * Actions that fromUrl can find and updateLinks updates. Only constructors that chain through
     * the (actionName, service, directLink) one add themselves. Copies, actions built by fromUrl
     * and constants made with the longer constructors stay out unless the static block adds them.
     */
    public static final List<SsoAction> REGISTRY = new ArrayList();
    public static SsoAction MOBILE_READONLY;
    public static SsoAction MARKET_DATA;
    public static SsoAction WEB_APP;
    public static SsoAction CQE_LOGIN;
    public static SsoAction PEND_ACC_COMPLETE_IB_APP;
    public static SsoAction OPEN_PLUS_PEND_COMPLETE_IB_APP;
    public static SsoAction APP_COMPLETE;
    public static SsoAction LORVAVIA_HELP_TOOL;
    public static SsoAction QR_CODE_ACTIVATE;
    public static SsoAction FEEDBACK;
    public static SsoAction ACCOUNT_SETTINGS;
    public static SsoAction ACCOUNT_SETTINGS_LEGACY;
    public static SsoAction EMAIL_VERIFICATION;
    public static SsoAction IMPACT_IB_TO_IA;
    public static SsoAction IMPACT_INVEST;
    public static SsoAction IA_INVEST;
    public static final SsoAction SETTINGS;
    public static final SsoAction TRADE_PERM;
    public static final SsoAction FUND_ACCOUNT;
    public static final SsoAction CS_WEB_TICKET;
    public static final SsoAction VIEW_TRANS_HISTORY;
    public static final SsoAction TRADE_PERM_BETA;
    public static final SsoAction CLOSE_ACCOUNT;
    public static final SsoAction EVENT_TRADER;
    public static final SsoAction CRYPTO;
    public static final SsoAction IPO_SUBSCRIPTION;
    public static final SsoAction RECURR_INV;
    public static final SsoAction RM_PORTFOLIO_ANALYST_PDF_REPORTS;
    public static final SsoAction SUPPORT;
    /** "Complete application": the server's link (url) when it sent one, else the pending-account flows below. */
    public static final SsoAction COMPLETE_APPLICATION;
    public static final SsoAction COMPLETE_APPLICATION_DEFAULT;
    public static final SsoAction COMPLETE_APPLICATION_ALTERNATE;
    public static final SsoAction RECURRING_INVESTMENT;
    /** SSO run without a screen: a failure goes to the host (onAuthFailed), not to a dialog. */
    public static final SsoAction BACKGROUND_ACTION;
    /** Web app hosted by the account management site (the SSO request carries hostedWebapp=true). */
    public static final SsoAction HOSTED_WEBAPP;
    /** Login page opened externally without authenticating first. */
    public static final SsoAction NO_AUTH;
    /**
     * Service the SSO request authenticates against, tested for the AM. prefix by isAmService;
     * null for actions such as FEEDBACK and NO_AUTH.
     */
    public final String service;
    public final boolean useWebAccess;
    public final boolean directLink;
    /**
     * Fixed key: fromUrl matches the registry on it and updateFromLinks matches link activities
     * against it.
     */
    public final String actionName;
    /**
     * Starts equal to actionName, but a server link carrying an action param replaces it; equals
     * and sameAction compare this value.
     */
    public String action;
    public boolean fullScreen;
    public LinkType eventType;
    public String ssoTarget;
    /**
     * Set by updateFromLinks from a direct or http(s) link; while it is empty, isEnabled returns
     * false.
     */
    public String url;
    public boolean webEnabled;
    public boolean visibleInMenu;
    public boolean requiresLogin;
    public SsoActionBrowserType browserType;
    /**
     * Owned by this action: the constructor copies given entries into a fresh HashMap, and
     * getParams hands out this live map.
     */
    public final Map<String, String> params;
    public String referenceCode;
    public Class targetClass;
    public boolean keepsSession;
    public boolean readOnlyAllowed;
    public boolean checkPermissions = true;
    public boolean refreshable = true;
    public boolean transparent;
    public boolean showProgressDialog = true;

    public SsoAction(String actionName, String service) {
        this(actionName, service, (String)null);
    }

    public SsoAction(String actionName, String service, String referenceCode) {
        this(actionName, service, false);
        this.referenceCode = referenceCode;
    }

    /**
     * Every action built here, including through the two shorter constructors that chain into it,
     * is put in REGISTRY, with actionName as its action and web access on.
     */
    public SsoAction(String actionName, String service, boolean directLink) {
        this(actionName, actionName, service, true, (Map)null, directLink);
        REGISTRY.add(this);
    }

    /**
     * Does not register the action; a null params map just leaves params empty.
     */
    public SsoAction(String actionName, String service, boolean useWebAccess, Map<String, String> params) {
        this(actionName, actionName, service, useWebAccess, params, false);
    }

    public SsoAction(String actionName, String service, boolean useWebAccess, Map<String, String> params, String referenceCode) {
        this(actionName, actionName, service, useWebAccess, params, false);
        this.referenceCode = referenceCode;
    }

    /**
     * Sets the defaults (internal browser, shown in menu, login required, web enabled, session
     * kept) and never touches REGISTRY, so copy and fromUrl results built through it stay
     * unregistered.
     */
    public SsoAction(String actionName, String action, String service, boolean useWebAccess, Map<String, String> params, boolean directLink) {
        this.fullScreen = false;
        this.visibleInMenu = true;
        this.requiresLogin = true;
        this.webEnabled = true;
        this.browserType = SsoActionBrowserType.INTERNAL;
        this.params = new HashMap();
        this.keepsSession = true;
        this.actionName = actionName;
        this.action = action;
        this.service = service;
        this.useWebAccess = useWebAccess;
        // Copying keeps the caller's map separate from this action's own, so later changes to
        // either do not reach the other.
        if (params != null) {
            this.params.putAll(params);
        }

        this.directLink = directLink;
    }

    public static boolean sameAction(SsoAction action) {
        // Compares against WEB_APP's current action, which a server link may have remapped, rather
        // than its actionName.
        return action != null && CoreUtils.stringsEqual(WEB_APP.getAction(), action.getAction());
    }

    /** The web-app sessions keep their SSO result between requests (see AssoAuthenticator.saveSsoParameters). */
    public static boolean isCacheable(SsoAction action) {
        // Uses equals, so copies of WEB_APP or CQE_LOGIN, such as those fromUrl returns, count as
        // well.
        return action != null && (action.equals(WEB_APP) || action.equals(CQE_LOGIN));
    }

    public static boolean isVisible(SsoAction action) {
        return action != null && action.isVisibleInMenu();
    }

    public static String ssoUrlFor(SsoAction action) {
        // CRYPTO uses its own fixed endpoint unless the SSO base URL is overridden (SsoBaseUrlInput).
        // Every other action uses the client's base URL.
        String simulated = app.shared.persistent.AppConfig.instance != null ? app.shared.persistent.AppConfig.instance.getSimulateSsoBaseUrl() : null;
        return CoreUtils.objectsEqual(CRYPTO, action) && CoreUtils.isEmpty(simulated) ? "https://sso.example/sso/AuthenticateTWS" : BaseClient.instance().getSsoBaseUrl();
    }

    public static boolean isAmLoginService(String service) {
        // Exact, case-sensitive match; a null service gives false.
        return "AM.LOGIN".equals(service);
    }

    /** Account management services are the "AM." ones (AM.LOGIN). */
    public static boolean isAmService(String service) {
        return service != null && service.startsWith("AM.");
    }

    /** An sso:// link clicked in the app; the app state travels as the reference code. */
    public static SsoAction fromLink(String ssoUrl, String appState) {
        return fromUrl(ssoUrl, appState);
    }

    /** Actions opened in the external browser leave the app without a screen of its own while loading. */
    public static boolean showsLoadingToast(SsoAction action) {
        return action != null && action.getBrowserType() == SsoActionBrowserType.EXTERNAL;
    }

    public static boolean isPendingAccount(SsoAction action) {
        return isPendingAccountCompletion(action);
    }

    /** A copy of ACCOUNT_SETTINGS the caller may add its params to. */
    public static SsoAction accountSettings() {
        return ACCOUNT_SETTINGS.copy();
    }

    public static boolean isPendingAccountCompletion(SsoAction action) {
        // Identity test: only the registered instances (and their COMPLETE_APPLICATION aliases)
        // match, not copies such as fromUrl returns, even though equals would accept those.
        return action == PEND_ACC_COMPLETE_IB_APP || action == OPEN_PLUS_PEND_COMPLETE_IB_APP;
    }

    public static SsoAction fromUrl(String ssoUrl, String referenceCode) {
        Map<String, String> params = extractParams(ssoUrl);
        String action = params.get("action");
        String service = params.get("service");
        SsoAction ssoAction = null;
        if (service == null) {
            service = "AM.LOGIN";
        }

        if (action != null) {
            String webAccess = params.get("webaccess");
            // An absent or blank value means true; otherwise only the exact lowercase string true
            // enables it, so TRUE gives false.
            boolean useWebAccess = !CoreUtils.isNotBlank(webAccess) || Boolean.TRUE.toString().equals(webAccess);
            // Removed so they are not merged into the action's params as extras.
            params.remove("action");
            params.remove("service");
            params.remove("webaccess");
            ssoAction = REGISTRY.stream().filter((a) -> {
                return matchesAction(action, a);
            }).findAny().orElse(null);
            if (ssoAction == null) {
                ssoAction = new SsoAction(action, service, useWebAccess, params, referenceCode);
            } else {
                ssoAction = ssoAction.copy().addParams(params); // action.copy has the same reference code
                // A blank reference code leaves the one copied from the registered action.
                if (CoreUtils.isNotBlank(referenceCode)) {
                    ssoAction.setReferenceCode(referenceCode);
                }
            }
        } else {
            MessageUtils.logError("SSO parameter 'action' is missing in '" + ssoUrl + "'");
        }

        return ssoAction;
    }

    public static boolean matchesAction(String action, SsoAction a) {
        // Matches on actionName, not the possibly remapped action, so a link-remapped action is
        // still found under its original name.
        return a.getActionName().equals(action);
    }

    public static SsoAction forEventTrader() {
        Control instance = Control.getInstance();
        Account account = instance.getCurrentAccount();
        // Works on a copy so the shared EVENT_TRADER keeps its browser type and params; with no
        // current account or a blank id no accountId param is added.
        SsoAction forEventTrader = EVENT_TRADER.copy().setBrowserType(SsoActionBrowserType.EXTERNAL).withAccountId(account != null ? account.getAccountId() : null);
        return forEventTrader;
    }

    public static Map<String, String> extractParams(String ssoUrl) {
        Map<String, String> params = new HashMap();
        // A null URL, or one PhoneUtil.isSsoUrl rejects, yields an empty map that the caller may
        // fill.
        if (ssoUrl != null && PhoneUtil.isSsoUrl(ssoUrl)) {
            String queryString = ssoUrl.substring("sso://".length());
            parseQuery(ssoUrl, params, queryString);
        }

        return params;
    }

    /**
     * Each registered action takes the first link whose activity equals its actionName; copies
     * made earlier keep their old url and params. A null list changes nothing.
     */
    public static void updateLinks(List<LinkItem> links) {
        if (links != null) {
            Iterator iterator = REGISTRY.iterator();

            while(iterator.hasNext()) {
                SsoAction ssoAction = (SsoAction)iterator.next();
                ssoAction.updateFromLinks(links);
            }

        }
    }

    public static boolean isAccountLogin(String url) {
        // Outside CN builds every URL counts. In CN builds only a URL that parses to CLOSE_ACCOUNT
        // does, and one without an action param does not, since fromUrl then returns null.
        if (!AllowedFeatures.isCnBuild()) {
            return true;
        } else {
            SsoAction actionFromUrl = fromUrl(url, (String)null);
            return CLOSE_ACCOUNT.equals(actionFromUrl);
        }
    }

    public static void parseQuery(String url, Map<String, String> target, String queryString) {
        // Turning '?' into '&' lets a full URL split too: path?x=1&y=2 gives the pieces path, x=1
        // and y=2. Only the last two become params; path has no '=' so addParam logs and skips it.
        // A repeated name overwrites the earlier value in target.
        List<String> params = StringHelper.splitToList(queryString.replace('?', "&".charAt(0)), "&");
        params.stream().map((s) -> {
            return splitParam(s);
        }).forEach((param) -> {
            addParam(target, url, queryString, param);
        });
    }

    public static void parseQueryInto(Map<String, String> target, String queryString) {
        // With no URL, a parse problem logs the query string itself.
        parseQuery((String)null, target, queryString);
    }

    public static List<String> splitParam(String s) {
        return StringHelper.splitToList(s, "=");
    }

    public static void addParam(Map<String, String> target, String url, String queryString, List<String> param) {
        // Only a piece that splits into exactly a name and a value is stored; any other count is
        // logged instead.
        if (param.size() == 2) {
            target.put(param.get(0), param.get(1));
        } else {
            // Logs the full URL when there is one, otherwise the query string.
            String str = !CoreUtils.isNotBlank(url) ? queryString : url;
            LOG.err(".parseSsoParams Encountered problem parsing SSO params: " + BaseUIUtil.buildSymbolList(str));
        }

    }

    public boolean isReadOnlyAllowed() {
        return this.readOnlyAllowed;
    }

    public SsoAction setReadOnlyAllowed(boolean readOnlyAllowed) {
        this.readOnlyAllowed = readOnlyAllowed;
        return this;
    }

    /** Whether the SSO wait dialog shows a progress dialog while the parameters are requested (see SsoWaitDialog). */
    public boolean isShowProgressDialog() {
        return this.showProgressDialog;
    }

    public SsoAction showProgressDialog(boolean showProgressDialog) {
        this.showProgressDialog = showProgressDialog;
        return this;
    }

    /** Whether the action can run in the session as it is: read-only sessions need a read-only action. */
    public boolean isApplicable() {
        // Among the constants only MOBILE_READONLY sets readOnlyAllowed, so the others apply only
        // when the session is not read-only.
        return this.readOnlyAllowed || !Control.getInstance().getAllowedFeatures().isReadOnly();
    }

    /** The internal browser reuses the account management cookies only when the session is kept. */
    public boolean isAmSsoCheckEnabled() {
        return this.keepsSession && isAmService(this.service);
    }

    /** Enabled when the server sent a link for the action (see updateFromLinks). */
    public boolean isEnabled() {
        return CoreUtils.isNotEmpty(this.url);
    }

    public String getCompleteAppUrl() {
        return this.url;
    }

    public String getDirectUrl() {
        // Null unless the action is a direct link, even when url was set from an http link.
        return this.directLink ? this.url : null;
    }

    public Class getActivityClass() {
        return this.targetClass;
    }

    public SsoAction setCheckPermissions(boolean checkPermissions) {
        this.checkPermissions = checkPermissions;
        return this;
    }

    public boolean isCheckPermissions() {
        return this.checkPermissions;
    }

    public SsoAction setRefreshable(boolean refreshable) {
        this.refreshable = refreshable;
        return this;
    }

    public boolean isRefreshable() {
        return this.refreshable;
    }

    public SsoAction setTransparent(boolean transparent) {
        this.transparent = transparent;
        return this;
    }

    public boolean isTransparent() {
        return this.transparent;
    }

    public boolean isDirect() {
        return this.directLink;
    }

    public SsoAction setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        return this;
    }

    public boolean isFullScreen() {
        return this.fullScreen;
    }

    public SsoAction setEventType(LinkType eventType) {
        this.eventType = eventType;
        return this;
    }

    public LinkType getEventType() {
        return this.eventType;
    }

    public String getSsoTarget() {
        return this.ssoTarget;
    }

    public SsoAction setSsoTarget(String ssoTarget) {
        this.ssoTarget = ssoTarget;
        return this;
    }

    public String getService() {
        return this.service;
    }

    public SsoAction setRequiresLogin(boolean requiresLogin) {
        this.requiresLogin = requiresLogin;
        return this;
    }

    public boolean isRequiresLogin() {
        return this.requiresLogin;
    }

    public SsoAction setVisible(boolean visible) {
        this.visibleInMenu = visible;
        return this;
    }

    public boolean isVisibleInMenu() {
        return this.visibleInMenu;
    }

    /**
     * Applies only the first link, in list order, whose activity equals actionName, then returns;
     * with no match nothing changes. An sso link is parsed with extractParams, any other with
     * parseQuery over the whole URL. An action param remaps action, which changes what equals
     * compares, and the rest are merged, overwriting same-named keys. url is set for direct
     * actions or for http and https links. An sso link on a non-direct action leaves url, and so
     * isEnabled, unchanged.
     */
    public final void updateFromLinks(List<LinkItem> links) {
        Iterator iterator = links.iterator();

        while(true) {
            while(true) {
                LinkItem linkItem;
                do {
                    if (!iterator.hasNext()) {
                        return;
                    }

                    linkItem = (LinkItem)iterator.next();
                } while(!this.actionName.equals(linkItem.getActivity()));

                String uri = linkItem.getResolvedUrl();
                String scheme = Uri.parse(uri).getScheme();
                Map extraParams = new HashMap();
                if (PhoneUtil.isSsoScheme(scheme)) {
                    extraParams = extractParams(uri);
                } else {
                    parseQuery(uri, extraParams, uri);
                }

                String newAction = (String)extraParams.get("action");
                if (newAction != null) {
                    this.action = newAction;
                    // Removed so it is not also merged into params.
                    extraParams.remove("action");
                    LOG.log(BaseUIUtil.buildSymbolList(String.format(".updateLink SSO link '%s' action remapped to '%s'", this.actionName, newAction)));
                }

                if (!extraParams.isEmpty()) {
                    this.params.putAll(extraParams);
                    LOG.log(BaseUIUtil.buildSymbolList(String.format(".updateLink SSO link '%s' extraParams added: '%s'", this.actionName, extraParams)));
                }

                if (this.isDirect()) {
                    this.url = uri;
                    if (LOG.extLogEnabled()) {
                        LOG.log(BaseUIUtil.buildSymbolList(String.format(".updateLink SSO link: action '%s' was updated to use url=%s.", this.actionName, this.url)));
                    }
                } else if (PhoneUtil.isHttpScheme(scheme) || PhoneUtil.isHttpsScheme(scheme)) {
                    this.url = uri;
                    if (LOG.extLogEnabled()) {
                        LOG.log(BaseUIUtil.buildSymbolList(String.format(".updateLink SSO link: action '%s' was updated to use (http|https) url=%s.", this.actionName, this.url)));
                    }
                }
                // only the first matching link is applied
                return;
            }
        }
    }

    public String getUrl() {
        return this.url;
    }

    public SsoAction setWebEnabled(boolean useWeb) {
        this.webEnabled = useWeb;
        return this;
    }

    public boolean isWebEnabled() {
        return this.webEnabled;
    }

    public String getAction() {
        return this.action;
    }

    public String getActionName() {
        return this.actionName;
    }

    public Class getTargetClass() {
        return this.targetClass;
    }

    public SsoAction setTargetClass(Class targetClass) {
        this.targetClass = targetClass;
        return this;
    }

    public SsoAction setKeepsSession(boolean keepsSession) {
        this.keepsSession = keepsSession;
        return this;
    }

    public boolean isKeepsSession() {
        return this.keepsSession;
    }

    /**
     * An action counts as core when it has an SSO target, or when it equals LORVAVIA_HELP_TOOL or
     * WEB_APP.
     */
    public boolean isCoreAction() {
        return !CoreUtils.isEmpty(this.ssoTarget) || LORVAVIA_HELP_TOOL.equals(this) || WEB_APP.equals(this);
    }

    public SsoAction setBrowserType(SsoActionBrowserType browserType) {
        this.browserType = browserType;
        return this;
    }

    public SsoActionBrowserType getBrowserType() {
        return this.browserType;
    }

    /**
     * Built through the constructor that does not register, so the copy never enters REGISTRY, and
     * it gets its own params map. addParams or withAccountId on the copy therefore leave the
     * original untouched.
     */
    public SsoAction copy() {
        SsoAction copy = new SsoAction(this.actionName, this.action, this.service, this.useWebAccess, this.params, this.directLink);
        copy.url = this.url;
        copy.referenceCode = this.referenceCode;
        copy.targetClass = this.targetClass;
        copy.visibleInMenu = this.visibleInMenu;
        copy.requiresLogin = this.requiresLogin;
        copy.browserType = this.browserType;
        copy.params.putAll(this.params);
        copy.keepsSession = this.keepsSession;
        copy.webEnabled = this.webEnabled;
        copy.eventType = this.eventType;
        copy.ssoTarget = this.ssoTarget;
        copy.readOnlyAllowed = this.readOnlyAllowed;
        copy.checkPermissions = this.checkPermissions;
        copy.refreshable = this.refreshable;
        copy.transparent = this.transparent;
        copy.showProgressDialog = this.showProgressDialog;
        return copy;
    }

    public Map<String, String> getParams() {
        // Returns the live map: changes affect this action, and on a shared constant they affect
        // every later user of it.
        return this.params;
    }

    public SsoAction addParams(Map<String, String> newParams) {
        // Entries in newParams overwrite same-named keys.
        this.params.putAll(newParams);
        return this;
    }

    public String getReferenceCode() {
        return this.referenceCode;
    }

    public SsoAction setReferenceCode(String referenceCode) {
        this.referenceCode = referenceCode;
        return this;
    }

    public SsoAction withAccountId(String accountId) {
        // A blank or null id is ignored, so any earlier accountId stays.
        if (CoreUtils.isNotBlank(accountId)) {
            this.getParams().put("accountId", accountId);
        }
        return this;
    }

    public boolean hasActionOrUrl() {
        return CoreUtils.isNotBlank(this.action) || CoreUtils.isNotBlank(this.url);
    }

    /**
     * Replaces all params, including those merged from server links or the static defaults, with
     * language, theme, platform and referrer, then adds urlPath's pairs on top. For urlPath
     * lang=fr the lang entry ends up fr.
     */
    public void initDefaultParams(String urlPath) {
        this.params.clear();
        String themeName = ThemeUtils.getThemeName(AppServices.settings().getTheme());
        this.params.put("lang", LanguageManager.getAppLanguageTag());
        this.params.put("IB_THEME", themeName);
        this.params.put("IB_PLATFORM", "android");
        this.params.put("referrer", "tws-android");
        if (urlPath != null) {
            parseQuery("sso://" + urlPath, this.params, urlPath);
        }

    }

    @Override
    public boolean equals(Object o) {
        // Equal only for the same class with the same actionName and action; service, params and
        // url are ignored, so a copy with extra params still equals its source.
        if (o != null && this.getClass() == o.getClass()) {
            SsoAction action = (SsoAction)o;
            return CoreUtils.stringsEqual(this.actionName, action.actionName) && CoreUtils.stringsEqual(this.action, action.action);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        // For SETTINGS with no url this gives SsoAction:Settings:Settings;AM.LOGIN;.
        return "SsoAction:" + this.actionName + ":" + (CoreUtils.isNotBlank(this.action) ? this.action + ";" : "NO action;") + (CoreUtils.isNotBlank(this.service) ? this.service + ";" : "") + (CoreUtils.isNotBlank(this.url) ? "URL=" + this.url + ";" : "");
    }

    static {
        MOBILE_READONLY = new SsoAction("TA_MOBILE_READONLY", (String)null);
        MARKET_DATA = new SsoAction("TA_MARKET_DATA", "AM.LOGIN");
        WEB_APP = new SsoAction("WEB_APP_ACTION", "AM.LOGIN");
        CQE_LOGIN = new SsoAction("CQE.LOGIN", "AM.LOGIN");
        // Its action differs from its name: getAction returns ACCT_MGMT_MAIN, while fromUrl and
        // server links match on PEND_ACC_COMPLETE_IB_APP.
        PEND_ACC_COMPLETE_IB_APP = new SsoAction("PEND_ACC_COMPLETE_IB_APP", "ACCT_MGMT_MAIN", (String)null, true, (Map)null, false);
        OPEN_PLUS_PEND_COMPLETE_IB_APP = new SsoAction("OPEN_PLUS_PEND_COMPLETE_IB_APP", "OPEN_PLUS_PEND_COMPLETE_IB_APP", (String)null, true, (Map)null, false);
        APP_COMPLETE = new SsoAction("APP_COMPLETE", (String)null, (String)null, true, (Map)null, false);
        LORVAVIA_HELP_TOOL = new SsoAction("LORVAVIA_HELP_TOOL", "LORVAVIA.UTL", AndroidResources.getString(StringIds2.lorvaviaHelpTool));
        QR_CODE_ACTIVATE = (new SsoAction("QR_CODE_ACTIVATE", (String)null, false, (Map)null)).setVisible(false);
        FEEDBACK = (new SsoAction("FEEDBACK", (String)null)).setVisible(false).setFullScreen(true);
        ACCOUNT_SETTINGS = new SsoAction("ACCOUNT_SETTINGS", "AM.LOGIN", AndroidResources.getString(StringIds2.accountSettings));
        ACCOUNT_SETTINGS_LEGACY = new SsoAction("AccountSettings", "AM.LOGIN", true, (Map)null);
        EMAIL_VERIFICATION = new SsoAction("EMAIL_VERIFICATION", "AM.LOGIN");
        IMPACT_IB_TO_IA = (new SsoAction("IMPACT_IB_TO_IA", "AM.LOGIN")).setVisible(false).setWebEnabled(false);
        IMPACT_INVEST = (new SsoAction("IMPACT_INVEST", "AM.LOGIN", true, new HashMap(), AndroidResources.getString(StringIds2.impactInvest))).setVisible(false);
        IA_INVEST = (new SsoAction("IA_INVEST", "AM.LOGIN", true, new HashMap(), AndroidResources.getString(StringIds2.impactInvest))).setVisible(false).setKeepsSession(false).setWebEnabled(false);
        SETTINGS = new SsoAction("Settings", "AM.LOGIN");
        TRADE_PERM = new SsoAction("TA_TRADE_PERM", "AM.LOGIN");
        FUND_ACCOUNT = new SsoAction("TA_FUND_ACCOUNT", "AM.LOGIN");
        CS_WEB_TICKET = new SsoAction("CS_WEB_TICKET", "AM.LOGIN", true, (Map)null, AndroidResources.getString(StringIds2.lorvaviaHelpTool));
        VIEW_TRANS_HISTORY = new SsoAction("VIEW_TRANS_HISTORY", "AM.LOGIN");
        TRADE_PERM_BETA = new SsoAction("TA_TRADE_PERM_BETA", "AM.LOGIN");
        CLOSE_ACCOUNT = new SsoAction("CLOSE_ACCOUNT", "AM.LOGIN");
        EVENT_TRADER = (new SsoAction("EVENT_TRADER", "AM.LOGIN")).setEventType(LinkType.eventTraderRo);
        CRYPTO = new SsoAction("CRYPTO", "AM.LOGIN", AndroidResources.getString(StringIds2.crypto));
        IPO_SUBSCRIPTION = new SsoAction("IpoSubscription", "AM.LOGIN", AndroidResources.getString(StringIds2.ipoSubscription));
        RECURR_INV = (new SsoAction("RECURR_INV", "AM.LOGIN", UiStrings.get(UiStrings.RECURRING_INVEST))).setTargetClass(AppServices.navigation().getRecurringInvestClass());
        RM_PORTFOLIO_ANALYST_PDF_REPORTS = new SsoAction("RM_PORTFOLIO_ANALYST_PDF_REPORTS", "AM.LOGIN", AndroidResources.getString(StringIds2.portfolioAnalystReports));
        SUPPORT = (new SsoAction("Support", "AM.LOGIN", true, (Map)null)).setBrowserType(SsoActionBrowserType.EXTERNAL);
        MOBILE_READONLY.setReadOnlyAllowed(true);
        // The aliases are the same instances, so identity tests such as isPendingAccountCompletion
        // hold for them.
        COMPLETE_APPLICATION = APP_COMPLETE;
        COMPLETE_APPLICATION_DEFAULT = PEND_ACC_COMPLETE_IB_APP;
        COMPLETE_APPLICATION_ALTERNATE = OPEN_PLUS_PEND_COMPLETE_IB_APP;
        RECURRING_INVESTMENT = RECURR_INV;
        BACKGROUND_ACTION = (new SsoAction("BACKGROUND_ACTION", "AM.LOGIN")).setVisible(false).setTransparent(true);
        HOSTED_WEBAPP = (new SsoAction("HOSTED_WEBAPP", "AM.LOGIN")).setVisible(false);
        NO_AUTH = (new SsoAction("NO_AUTH", (String)null)).setVisible(false).setRequiresLogin(false);
        // These four were built by constructors that do not register, so they are added here.
        REGISTRY.add(PEND_ACC_COMPLETE_IB_APP);
        REGISTRY.add(OPEN_PLUS_PEND_COMPLETE_IB_APP);
        REGISTRY.add(APP_COMPLETE);
        REGISTRY.add(SUPPORT);
        // One copy of the defaults feeds four actions; addParams copies the entries into each
        // action's own map.
        HashMap<String, String> defaultParams = new HashMap<>(UrlParams.defaultParams());
        EMAIL_VERIFICATION.addParams(defaultParams);
        PEND_ACC_COMPLETE_IB_APP.addParams(defaultParams);
        OPEN_PLUS_PEND_COMPLETE_IB_APP.addParams(defaultParams);
        APP_COMPLETE.addParams(defaultParams);
        // Only the legacy settings action gets this config entry.
        Map<String, String> accountSettingsParams = new HashMap();
        accountSettingsParams.put("config", "VirtualFxPortfolioTracking");
        ACCOUNT_SETTINGS_LEGACY.addParams(accountSettingsParams);
    }
}
