package shared.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.connection.auth2.AuthMethod;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.connect.BaseConnectLogic;
import com.connection.connect.CommunicationFailure;
import com.connection.connect.ConnectionController;
import com.connection.connect.ConnectionParams;
import com.connection.connect.Environment2;

import app.auth.token.StTokenController;
import app.config.SessionController;
import app.shared.persistent.AppConfig;
import control.Control;
import control.DisconnectParams;
import control.LogoffReason;
import login.UserCredentials;
import session.UserSession;
import text.AppLog;

/**
 * Base of the app's client (app.client.Client): the one user session, the login-completed
 * state, the server name, and the parts of the login and logout flow that do not depend on the
 * screens. The subclass supplies the session rules (live, applicant, read/write switch) and the
 * screens (login dialog, redirect).
 */
public abstract class BaseClient implements SessionController {

    private static volatile BaseClient s_instance;
    private static volatile long s_seamlessTimestamp;

    /** Guards changes of the session (Client synchronizes on it). */
    public final Object sessionLock = new Object();

    private volatile UserSession m_session;
    private volatile boolean m_loginCompleted;
    private volatile String m_serverName;

    protected BaseClient() {
        s_instance = this;
    }

    public static BaseClient getInstance() {
        return s_instance;
    }

    public static BaseClient instance() {
        return s_instance;
    }

    public static BaseClient current() {
        return s_instance;
    }

    public static Control getControl() {
        return Control.getInstance();
    }

    /** The persistent user settings (redirect host, nightly / hot backup flags, last login). */
    public static AppConfig getUserStorage() {
        return AppConfig.instance;
    }

    /** The connect logic: host lists, redirects, reconnect policy. */
    public static ConnectionController getConnectLogic() {
        return BaseConnectLogic.getDefaultLogic();
    }

    // ---- session kinds

    /** A session of a user with a connection (logged in). */
    public static boolean isRegularSession(UserSession session) {
        return session != null && session.isConnected();
    }

    /** A session connected through the paper (applicant) side only. */
    public static boolean isApplicantSession(UserSession session) {
        return session != null && !session.isConnected() && session.isPaperConnected();
    }

    /**
     * A free (delayed-data) session: its callers give it delayed market data and the FREE login type, log it off
     * without asking, and offer it no trading and no position or P&L columns.
     */
    public static boolean isPlainSession(UserSession session) {
        return session != null && session.getConnection() == Environment2.FREE;
    }

    public static boolean isReadOnlyAccount() {
        return Control.getInstance().getCacheManager().isReadOnly();
    }

    public static boolean isDemoMode() {
        return Control.isDemoMode();
    }

    public static void setSeamlessTimestamp() {
        s_seamlessTimestamp = System.currentTimeMillis();
    }

    public static long elapsedSinceSeamless() {
        return System.currentTimeMillis() - s_seamlessTimestamp;
    }

    // ---- session

    public UserSession getSession() {
        return m_session;
    }

    public UserSession userSession() {
        return m_session;
    }

    /** Replaces the session; resetLogin also forgets that a login completed. */
    public void setSession(UserSession session, boolean resetLogin) {
        m_session = session;
        if (resetLogin) {
            resetLoginCompleted();
        }
    }

    public boolean isLoginCompleted() {
        return m_loginCompleted;
    }

    public void markLoginCompleted() {
        m_loginCompleted = true;
    }

    public void resetLoginCompleted() {
        m_loginCompleted = false;
    }

    public String getServerName() {
        return m_serverName;
    }

    public void setServerName(String serverName) {
        m_serverName = serverName;
    }

    public HostCallbacks getHostCallbacks() {
        return getConnection();
    }

    private volatile String m_userKey;

    /** The last page loaded in a web app opened through an SSO action (Gen2WebViewFragment). */
    public void setUserKey(String url) {
        m_userKey = url;
    }

    public String getUserKey() {
        return m_userKey;
    }

    /** The session's notification handlers (bulletins, prompts, toasts, FYI counter) of the login subscription; null without one. */
    public app.notify.NotifyManager handlers() {
        HostCallbacks host = getHostCallbacks();
        return host != null ? host.getWebViewManagerInstance() : null;
    }

    private StTokenController m_tokenController;

    /** The soft-token controller of the session's stored tokens. */
    public synchronized StTokenController getTaskRunner() {
        if (m_tokenController == null) {
            m_tokenController = new StTokenController();
        }
        return m_tokenController;
    }

    private app.auth.token.TstAccessController m_tstController;
    private ReadOnlyAccessController m_readOnlyController;

    /** The TST (temporary token) controller of the session. */
    public synchronized app.auth.token.TstAccessController getTstController() {
        if (m_tstController == null) {
            m_tstController = new app.auth.token.TstAccessController();
        }
        return m_tstController;
    }

    /** The permanent (read-only) token controller of the session. */
    public synchronized ReadOnlyAccessController getReadOnlyController() {
        if (m_readOnlyController == null) {
            m_readOnlyController = new ReadOnlyAccessController();
        }
        return m_readOnlyController;
    }

    /** The stored soft, TST and permanent tokens, each read in the given mode (those present). */
    public LoadedTokenDataList readTokens(LoadedTokenDataList.ReadTokensMode mode) {
        LoadedTokenDataList tokens = new LoadedTokenDataList();
        app.auth.token.TokenController[] controllers = {getTaskRunner(), getTstController(), getReadOnlyController()};
        for (app.auth.token.TokenController controller : controllers) {
            com.connection.auth2.LoadedTokenData token = controller.readTokens(mode);
            if (token != null) {
                tokens.addToken(token);
            }
        }
        return tokens;
    }

    /**
     * A permanent (read-only) token was saved (B2FRO): the session's user switches to the stored
     * tokens, the new one included. A null key (saving refused) leaves the session as it is.
     */
    public void updateUserCredentials(byte[] pst) {
        UserSession session = m_session;
        if (pst == null || session == null || session.user == null) {
            return;
        }
        setSession(session.withTokens(readTokens(LoadedTokenDataList.ReadTokensMode.ReadTokensFromPersistence)), false);
    }

    /** The token side of the current authentication (its controller asks the login for stored tokens). */
    public com.connection.auth2.AuthenticationHandler.AuthenticationController getTokenAuthenticator() {
        return ((com.connection.auth2.AuthenticationHandler) com.connection.auth2.AuthenticationHandler.currentHandler.get()).controller;
    }

    /** The session is authenticated with a soft token (ST). */
    public boolean isStTokenSession() {
        return com.connection.auth2.AuthenticationHandler.isSoftToken();
    }

    /** The session is authenticated with a temporary token (TST). */
    public boolean isTstSession() {
        return com.connection.auth2.AuthenticationHandler.isCurrentTokenTst();
    }

    /** Stored tokens are kept only while auto reconnect is on (as StTokenController reads them). */
    public boolean isTokenStorageEnabled() {
        return AppConfig.instance.getAutoReconnect();
    }

    /** Drops the session's stored soft token. */
    public void clearUserTokens() {
        getTaskRunner().clearTokens();
    }

    /**
     * Drops the stored token of the method's controller (soft, TST or permanent; other methods store
     * none), and its cached copy too when asked.
     */
    public void clearTokensFor(com.connection.auth2.AuthMethod method, boolean withCache) {
        app.auth.token.TokenController controller = null;
        if (method == com.connection.auth2.AuthMethod.SOFT) {
            controller = getTaskRunner();
        } else if (method == com.connection.auth2.AuthMethod.TST) {
            controller = getTstController();
        } else if (method == com.connection.auth2.AuthMethod.PERMANENT) {
            controller = getReadOnlyController();
        }
        if (controller != null) {
            controller.clearTokens();
            if (withCache) {
                controller.clearCache();
            }
        }
    }

    /** The tokens stored for a login without password (the soft token, when one is stored and valid). */
    public List readPersistedTokens() {
        List tokens = new ArrayList();
        com.connection.auth2.LoadedTokenData stored = getTaskRunner().readStoredToken(true);
        if (stored != null) {
            tokens.add(stored);
        }
        return tokens;
    }

    /** Reads the stored tokens on the worker thread and hands them to the callback there. */
    public void loadTokens(final java.util.function.Consumer<LoadedTokenDataList> callback) {
        WorkerThreadManager.postToWorker(() -> callback.accept(new LoadedTokenDataList(readPersistedTokens())));
    }

    public boolean isConnected() {
        return Control.getInstance().isConnected();
    }

    public boolean isReadOnly() {
        return isReadOnlyAccount();
    }

    /** The session may not trade (read-only access). */
    public boolean isRestricted() {
        return isReadOnly();
    }

    /** Seamless login (no redirect to the nearest server) for this session. */
    public boolean isSeamlessEnabled() {
        UserSession session = m_session;
        return session != null && session.isCompete();
    }

    /** The feature ids announced on login. */
    public List buildLoginFeatureList(Integer[] defaultIds) {
        return new ArrayList(Arrays.asList(defaultIds));
    }

    /**
     * The capabilities sent with the login: the user's stored settings under the keys the settings
     * screen sends them with one by one (fxp, pfxo, c, ipv), the time zone and the language.
     * Values with no stored setting (frozen, order thresholds) are left out.
     */
    public app.notify2.CapabilitySet buildClientInfo() {
        app.shared.persistent.AppConfig config = app.shared.persistent.AppConfig.instance;
        app.notify2.CapabilitySet set = new app.notify2.CapabilitySet();
        set.putBoolean("fxp", config.shouldShowFxPrecision());
        set.putBoolean("pfxo", config.shouldAllowFxPreciseOrders());
        set.putBoolean("c", config.getComboPositionsEnabled());
        set.put("ipv", config.getShowPositionValueInBaseCurrency() ? "b" : "c");
        set.put("timezone", java.util.TimeZone.getDefault().getID());
        String lang = java.util.Locale.getDefault().getLanguage();
        if (app.notify2.CapabilitySet.includeLocale && text.CoreUtils.isNotEmpty(lang)) {
            set.put("l", lang);
        }
        return set;
    }

    /** Next login goes to the default farm again. */
    public void resetFarmName(UserSession session) {
        if (session != null) {
            session.setFarm(null);
        }
    }

    // ---- session controller

    @Override
    public void onStart() {
        AppLog.log("BaseClient: connecting to " + m_serverName);
    }

    /** The socket is up (ConnectionStatusHandler): the login request of the session goes out. */
    @Override
    public void onConnected() {
        if (m_session != null) {
            relogin();
        }
    }

    @Override
    public boolean isFree() {
        return isPlainSession(m_session);
    }

    @Override
    public boolean isDemo() {
        UserSession session = m_session;
        return session != null && session.getConnection() == Environment2.DEMO;
    }

    @Override
    public boolean isPaidLogin() {
        UserSession session = m_session;
        return session != null && session.getConnection() == Environment2.PROD;
    }

    public abstract void redirectTo(String serverHost);

    // ---- login / logout

    public void onLoggedIn() {
        m_authState.setAuthenticated(true);
        markLoginCompleted();
        UserSession session = m_session;
        if (session != null) {
            session.markConnected();
        }
        getUserStorage().setLastLoginTime(System.currentTimeMillis());
    }

    public void logoutAndDisconnect(DisconnectParams params) {
        Control.getInstance().logoutAndDisconnect(params);
        m_authState.setAuthenticated(false);
        UserSession session = m_session;
        if (session != null) {
            session.markDisconnected();
        }
        onLoggedOut();
    }

    public void disconnect(DisconnectParams params) {
        logoutAndDisconnect(params);
    }

    /**
     * Closes the connection without a logout message (LogoutHelper, after an auth failure); a
     * soft-token disconnect also drops the auth keys so the next login authenticates again.
     */
    public void disconnect(AuthMethod authType) {
        AppLog.log("BaseClient.disconnect authType=" + authType);
        logoutAndDisconnect(new DisconnectParams().setSendLogoutMsg(false));
        if (authType == AuthMethod.SOFT) {
            AuthenticationHandler.resetCurrentAuthKeys();
        }
    }

    /**
     * Logs out (LogoutHelper.applyLogout): the logout message is sent and the session closed; with
     * user interaction required the login screen is shown. A read-only pause keeps the session
     * for the next login.
     */
    public void logout(boolean userInteractionRequired, boolean pauseReadOnly, LogoffReason reason) {
        logoutAndDisconnect(new DisconnectParams().setSendLogoutMsg(true));
        // the session's FYI engine, its notifications and settings end with the log out (the next login starts its own)
        getFyiManager().destroy();
        // the connect logic's hosts, attempts and back-off end with the session: the next login starts from the
        // login options' server (ConnectionController.beginAuth, "onLogoutDisconnect")
        getConnectLogic().beginAuth();
        if (userInteractionRequired && !pauseReadOnly) {
            cleanup();
        }
        if (userInteractionRequired) {
            showLoginDialog(true, false, reason);
        }
    }

    /** The session has no user to log in again with, so the user must log in. */
    public boolean needsReauth() {
        UserSession session = m_session;
        return session == null || session.getUser() == null;
    }

    /** Forgets the session after the process-wide logout. */
    public void cleanup() {
        m_session = null;
        resetLoginCompleted();
    }

    /** Storage of the client left from older versions is removed at start. */
    public void cleanupStorage(Context context) {
        AppConfig.instance.cleanupInvalidRedirectHosts();
    }

    public void logAccountState(String where) {
        AppLog.log(where + ": session=" + m_session + " loginCompleted=" + m_loginCompleted + " server=" + m_serverName);
    }

    // ---- supplied by the app's client

    public abstract void login(UserCredentials login, Environment2 environment);

    public abstract void onReady();

    public abstract boolean isLoggedIn();

    public abstract void postTask(Runnable runnable);

    public abstract boolean isFullyLoggedIn();

    public abstract void reconnectCurrent();

    public abstract boolean isLiveSession();

    public abstract void switchToReadWrite(UserCredentials secondaryToken);

    public abstract void onLoggedOut();

    public abstract String getLoggedLogin();

    public abstract ConnectionParams getConnectionParams(Environment2 environment2);

    /**
     * Opens the url through the session's screen (the subscription of the auth params, else the
     * login subscription): app link, SSO link or browser, as ActivityStateHost.openUrlWithOptions.
     */
    public abstract boolean performLogin(String url, boolean allowAppLink, String fromTag, boolean allowNavigateInExtBrowser,
                                         ssoserver.SsoAction action, ssoserver.RestWebAppSsoParamsMgr.SSOTypeForWebApps ssoType,
                                         app.shared.util.MobileTool.MobileAuthParams authParams);

    public abstract boolean isPrimaryLive();

    public abstract void relogin();

    public abstract ConnectionParams getCurrentConnectionParams();

    public abstract boolean isSecondaryLive();

    public abstract void onAccountUpdate(String account, String displayName, long lastAccessTimeMillis);

    public abstract boolean isConnectedLive();

    public abstract boolean switchToTokens(LoadedTokenDataList loadedTokenDataList);

    public abstract void showLoginDialog(boolean didShow, boolean haltedTradingContinue, LogoffReason logoffReason);

    public abstract void refreshSession();

    public abstract HostCallbacks getLoginSubscription();

    /** The login and connection state machine (LoginSubscription). */
    public abstract HostCallbacks getConnection();

    public abstract Context getContext();

    public abstract void onRedirectHost(String host);

    public abstract boolean isOtherFarm(String farm);

    public abstract boolean isSsoLogin();

    public abstract boolean supportsFeature();

    public abstract void logConnectionStatus();

    public abstract boolean isTokenLogin();

    /** The connection is gone: the session is no longer connected and the login not completed. */
    public void onDisconnected(CommunicationFailure communicationFailure) {
        UserSession session = m_session;
        if (session != null) {
            session.markDisconnected();
        }
        resetLoginCompleted();
    }

    public abstract void onFarmChanged();

    // ---- names the callers use

    private app.fyi.FYIManager m_fyiManager;
    private sab.gt.shared.auth.token.KeyStoreAccessor m_keyStoreAccessor;
    private android.content.Intent m_pendingIntent;
    private app.shared.util.ResultCallback m_pendingCallback;

    /** The FYI notifications of the session: first load up to 50, later pages of 20. */
    public synchronized app.fyi.FYIManager getFyiManager() {
        if (m_fyiManager == null) {
            m_fyiManager = new app.fyi.FYIManager(50, 20);
            // The local FYI items (feature intros) beside the server's; the manager reads its status listener unchecked.
            m_fyiManager.setStatusListener(new sab.gt.shared.intro.FyiIntroManager());
        }
        return m_fyiManager;
    }

    public synchronized sab.gt.shared.auth.token.KeyStoreAccessor getKeyStoreAccessor() {
        if (m_keyStoreAccessor == null) {
            m_keyStoreAccessor = new sab.gt.shared.auth.token.KeyStoreAccessor();
        }
        return m_keyStoreAccessor;
    }

    public sab.gt.shared.auth.token.KeyStoreAccessor getKeyStore() {
        return getKeyStoreAccessor();
    }

    public app.shared.persistent.FeatureIntroManager getIntroManager() {
        return app.shared.persistent.FeatureIntroManager.getInstance();
    }

    public UserSession getUserSession() {
        return m_session;
    }

    public UserSession getLoginSession() {
        return m_session;
    }

    /** The state host of the screen on top (its subscription), null when none is shown. */
    public app.shared.activity.base.BaseSubscription getStateHost() {
        // the session's state host (its callers, sso.AssoAuthenticator, show their wait states on it): the login
        // subscription, bound to the screen in front; a screen's own subscription is often no ActivityStateHost
        HostCallbacks connection = getConnection();
        return connection instanceof app.shared.activity.base.BaseSubscription ? (app.shared.activity.base.BaseSubscription) connection : null;
    }

    /** Opens the url in the browser (outside the app). */
    public boolean openUrl(String url) {
        android.app.Activity activity = app.config.AppServices.currentActivity();
        return app.shared.util.BaseUIUtil.openUrl(activity != null ? activity : getContext(), url);
    }

    /**
     * Opens the url as the screens do (performLogin): a web page in the app's web view screen when inApp, an SSO
     * link through SSO, another link (a store's) in the app that views it.
     */
    public boolean openUrl(String url, boolean inApp) {
        return performLogin(url, inApp, null, true, null, null, null);
    }

    public boolean loginWithUser(String url) {
        return openUrl(url);
    }

    public boolean loginWithFlag(String url, boolean inApp) {
        return openUrl(url, inApp);
    }

    /** Opens the url as openUrl does; requestId, the link's text, titles the page it opens. */
    public boolean loginWithName(String url, boolean inApp, String requestId) {
        AppLog.log("open url for request " + requestId);
        return performLogin(url, inApp, requestId, true, null, null, null);
    }

    /**
     * Opens the url in the app's web app screen with the display rules (web page flag tags, e.g.
     * OpenedFromCdFlag) on the screen on top.
     */
    public abstract boolean loginWithMenuItems(String url, List displayRules);

    public boolean launchSso(Context context, String url) {
        return app.shared.util.BaseUIUtil.openUrl(context, url);
    }

    public String getUserName() {
        UserSession session = m_session;
        return session != null && session.getUser() != null ? session.getUser().getUsername() : null;
    }

    public String getSessionUserName() {
        return getUserName();
    }

    /** The feature flags the logon reply granted, into AllowedFeatures. */
    public void setFeatures(String features) {
        getControl().getCacheManager().setFeaturesFromString(features);
    }

    /** The session has a user (its login parameters are known). */
    public boolean isLoginReady() {
        UserSession session = m_session;
        return session != null && session.getUser() != null;
    }

    /** The login name the user's own storage is kept under (the caller encrypts it into the key). */
    public String getEncryptedClientName() {
        return getLoginName();
    }

    /** The login parameters (the session), for the log. */
    public UserSession getParameters() {
        return m_session;
    }

    public String getLoginName() {
        UserSession session = m_session;
        return session != null && session.getUser() != null ? session.getUser().getLogin() : null;
    }

    public String getProdUser() {
        return getLoginName();
    }

    /** The session is logged in and the accounts arrived. */
    public boolean isReady() {
        return isLoggedIn() && getControl().isAccountsLoaded();
    }

    public static boolean isAccountReady() {
        BaseClient client = s_instance;
        return client != null && client.isReady();
    }

    public boolean isActive() {
        return isLoggedIn();
    }

    /** Suspended: the app is in the background and the session paused. */
    public boolean isSuspended() {
        return Control.isGlobalPaused();
    }

    public boolean isAlertsAllowed() {
        return isLoggedIn() && !isReadOnly();
    }

    public String getVersion() {
        return utils.DebugSettings.getInstance().getVersionName();
    }

    /** An intent to start once the read-write login is done (RoRwSwitchLogic). */
    public void setPendingIntent(android.content.Intent intent) {
        m_pendingIntent = intent;
    }

    public android.content.Intent getPendingIntent() {
        return m_pendingIntent;
    }

    public void clearPendingIntent() {
        m_pendingIntent = null;
    }

    public void setPendingCallback(app.shared.util.ResultCallback callback) {
        m_pendingCallback = callback;
    }

    public app.shared.util.ResultCallback getPendingCallback() {
        return m_pendingCallback;
    }

    public UserSession getCurrentSession() {
        return m_session;
    }

    public boolean switchToTokenAuth(LoadedTokenDataList tokens) {
        return switchToTokens(tokens);
    }

    public boolean isFeatureEnabled() {
        return supportsFeature();
    }

    /** Logged in and the login steps are done. */
    public boolean isSessionReady() {
        return isLoggedIn() && isLoginCompleted();
    }

    /** Opens the SSO url (the SSO action decides nothing more here than where the url goes). */
    public boolean openBrowser(String url, boolean inApp, String challenge, boolean keepsSession, Object ssoAction) {
        return openUrl(url, inApp);
    }

    /** Runs the action with the activity on top, or the application context when none is shown. */
    public void runWithContext(java.util.function.Consumer<Object> action) {
        android.app.Activity activity = app.config.AppServices.currentActivity();
        action.accept(activity != null ? activity : getContext());
    }

    /** The portfolio type the user chose: with currency balances as positions (FX portfolio) or plain. */
    public static zalbevio.ZalbeVioType getPortfolioType() {
        return getUserStorage().getFxPortfolio() ? zalbevio.ZalbeVioType.COMMON_FOREX : zalbevio.ZalbeVioType.COMMON;
    }

    /** After a cancelled second factor: the login screen is shown again when asked for. */
    public void showLogin(boolean showLoginScreen) {
        if (showLoginScreen) {
            AutoLogoutMgr.launchLoginScreen(getContext());
        }
    }

    /** Logs in with these credentials (the read-only login's completion: the login screen's path). */
    public void applyCredentials(UserCredentials credentials) {
        app.config.AppServices.startLogin(credentials);
    }

    /** A read-only login is allowed (a read-only key is stored): the landing / challenge screens may bypass the second factor. */
    public boolean getSessionState() {
        return getReadOnlyController().isSessionActive();
    }

    // ---- auth state of the session (LoginSubscription's session API)
    private final AuthState m_authState = new AuthState();

    public AuthState getAuthState() {
        return m_authState;
    }

    public boolean isTokenExpired() {
        return m_authState.isTokenExpired();
    }

    /** The logon reply arrived for this session. */
    public boolean isAuthenticated() {
        return m_authState.isAuthenticated();
    }

    /** A screen or action waits for the (read-write) login to finish (RoRwSwitchLogic). */
    public boolean hasPendingRequests() {
        return m_pendingIntent != null || m_pendingCallback != null;
    }

    /** Still read-only while a continuation waits for the full (read-write) login. */
    public boolean isFullAuthPending() {
        return isReadOnly() && hasPendingRequests();
    }

    /** Starts the full-auth relogin; the waiting continuation stays for after it. */
    public void runFullAuth() {
        app.shared.activity.base.RoRwSwitchLogic.startFullAuthRelogin(getContext());
    }

    /** The continuation stored for after login (intent or callback), handed out once. */
    public android.util.Pair<android.content.Intent, app.shared.util.ResultCallback> fullAuthAction() {
        android.util.Pair<android.content.Intent, app.shared.util.ResultCallback> action = new android.util.Pair<>(m_pendingIntent, m_pendingCallback);
        m_pendingIntent = null;
        m_pendingCallback = null;
        return action;
    }

    private app.shared.util.ResultCallback m_startupAction;

    /** Keeps an action to run once the main screen shows after the next login. */
    public void setStartupAction(app.shared.util.ResultCallback action) {
        m_startupAction = action;
    }

    /** The action to run once the main screen shows after login (LoginSubscription.runStartupAction), handed out once. */
    public app.shared.util.ResultCallback startupAction() {
        app.shared.util.ResultCallback action = m_startupAction;
        m_startupAction = null;
        return action;
    }

    /** The SSO url: the debug override (SIMULATE_SSO_BASE_URL) when set, else the SSO endpoint SsoAction authenticates at. */
    public String getSsoBaseUrl() {
        String simulated = app.shared.persistent.AppConfig.instance != null ? app.shared.persistent.AppConfig.instance.getSimulateSsoBaseUrl() : null;
        return text.CoreUtils.isNotEmpty(simulated) ? simulated : ssoserver.SsoAction.ssoUrlFor(ssoserver.SsoAction.CRYPTO);
    }

    /**
     * The domain of the account management pages (the SSO server's scheme and host): the in-app browser keeps the
     * cookies of an earlier account management login under it. Null when the SSO url gives none.
     */
    public String getAccountManagementDomain() {
        android.net.Uri uri = android.net.Uri.parse(getSsoBaseUrl());
        return uri.getScheme() != null && uri.getHost() != null ? uri.getScheme() + "://" + uri.getHost() : null;
    }

    /**
     * Sessions without a brokerage login (demo, free): no session token to spend on SSO, so an action with a
     * direct url is opened on it directly.
     */
    public boolean isDirectSsoMode() {
        return isDemo() || isFree();
    }

    /** Before the in-app SSO page opens: the SSO server gets the theme and client-app cookies the app's web pages carry. */
    public void prepareForSso() {
        app.shared.util.WebHtmlUtil.setWebCookies(getSsoBaseUrl(), getContext());
    }

    /**
     * The user the session's SSO requests go out for: the login user while the session holds a token (what the SSO
     * flow sends); null otherwise (sso links then go through the SSO login page).
     */
    public String ssoSession() {
        return AuthenticationHandler.getCurrentTokenValue() != null ? getUserName() : null;
    }

    /**
     * The converter's read-only to read-write upgrade and the book trader's transmit wait for the terms: blocked
     * until the terms dialog stored TERMS_ACCEPTED for the user (no user storage: blocked).
     */
    public boolean isUpgradeBlocked() {
        app.shared.persistent.PersistentSettingsApi storage = app.shared.persistent.UserPersistentStorage.getInstance();
        return !(storage instanceof app.shared.persistent.UserPersistentStorage)
                || !((app.shared.persistent.UserPersistentStorage) storage).prefs.getBoolean("TERMS_ACCEPTED", false);
    }

    /** A demo login is offered (the misc urls' demo value: email/password demo or direct demo). */
    public static boolean isDemoAllowed() {
        return app.shared.persistent.MiscUrlStorage.isDemoAccount() || app.shared.persistent.MiscUrlStorage.isDirectDemo();
    }

    /** The SSO url used when the links give none for the SSO web app. */
    public String defaultSsoUrl() {
        return getSsoBaseUrl();
    }

    /** Server feature: the second factor goes by SMS (the nav menu's badges and prompts wait for it). */
    public boolean isSmsAuthRequired() {
        return getControl().getFeatures().isSmsAuthRequired();
    }

    /** Server feature: the DSA second factor is delivered by SMS. */
    public boolean isDsaViaSmsEnabled() {
        return getControl().getFeatures().isDsaViaSmsEnabled();
    }

    /** Server feature: feature requests (the help menu's feedback entry) are blocked for this user. */
    public boolean isFeatureRequestBlocked() {
        return getControl().getFeatures().isFeatureRequestBlocked();
    }

    /** Server feature: web pages may be opened through SSO in this session. */
    public boolean isSsoSupported() {
        return getControl().getFeatures().isSsoSupported();
    }

    /** Auth processor's "B2FRO" answer: the read-only token is generated for the processor. */
    public void sendB2fRo(com.connection.auth2.BaseAuthProcessor processor) {
        getReadOnlyController().generateB2froAsync(processor);
    }

    /** The token prompt (biometric) for choosing the stored permanent token. */
    public void showAuthPrompt(app.auth.token.AuthResultHandler handler) {
        getTstController().startBiometricAuth(handler);
    }
}
