package control;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import account.Account;
import account.AccountListener;
import account.AllocationDataHolder;
import app.command.ResponseHandler;
import app.contract2.TextCallback;
import app.contract2.ContractDescriptor;
import app.flags.MarketDataCommand;
import app.flags.MarketDataField;
import app.flags.QuoteListener;
import app.flags.QuoteRequest;
import app.flags.ResultListener;
import app.misc.Dispatcher;
import app.study.StudyCapabilities;
import com.connection.connect.AuthTimeoutMonitor;
import com.connection.connect.BaseConnectLogic;
import com.connection.connect.Connection;
import com.connection.connect.ConnectionController;
import com.connection.connect.ConnectionHandler;
import com.connection.connect.ConnectionParams;
import com.connection.connect.MessageBuffer;
import com.connection.connect.MessageDispatcher;
import com.connection.connect.MessageSender;
import com.connection.connect.OutboundMessage;
import com.connection.connect.SendQueue;
import com.connection.connect.SocketConnection;
import com.connection.connect.SocketTransport;
import fix.message.ApiMessage;
import fix.tag.FieldTags;
import login.LoginResponseHandler;
import login.LoginStateListener;
import login.SessionController;
import login.UserCredentials;
import text.AppLog;
import text.CoreUtils;
import text.Logger;
import shared.app.WorkerThreadManager;

/**
 * The client side of the trading session: owns the socket connection to the back end (host and
 * port from ConnectionParams, which the login options' FARM setting decides), runs the login
 * through LoginSessionHandler, sends requests (registering each reply handler under its request id
 * in app.misc.Dispatcher) and keeps the session values that the logon reply carries, the
 * allowed features, the accounts and the market data records by conid.
 */
public class Control {

    private static final Control INSTANCE = new Control();

    /** The instance under the name Kotlin callers use (Control.instance). */
    public static final Control instance = INSTANCE;
    private static volatile boolean s_globalPaused;
    private static volatile boolean s_demoMode;
    private static volatile boolean s_pdfContractMode;

    // ---- wiring set by Client
    private ConnectionHandler m_connectionListener;
    private SessionController m_loginSession;
    private TextCallback m_contractHaltListener;
    private ResultListener m_rolloverProcessor;
    private WorkerThreadManager.Worker m_loginCallback;
    private LoginStateListener m_loginListener;

    // ---- connection and login
    private volatile ControlConnection m_connection;
    private volatile LoginSessionHandler m_loginHandler;
    private UserCredentials m_credentials;
    private boolean m_forceRelogin;
    private volatile boolean m_loggedIn;
    private boolean m_sessionActive;
    private boolean m_readWriteMode;
    private boolean m_resetRequired;
    private boolean m_forceState;
    private Runnable m_reconnectTask;

    // ---- values from the logon reply (LoginSessionHandler.LogonTask.completeLogon)
    private String m_sessionId;
    private String m_clientId;
    private String m_serverHost;
    private String m_deviceId;
    private String m_userName;
    private String m_overrideUsername;
    private String m_appTag;
    private String m_clientTag;
    private String m_serverTag;
    private String m_accountCode;
    private String m_tradingAccountId;
    private String m_lastError;
    private Integer m_lastStatusCode;
    private long m_loginTimestamp;
    private long m_lastAuthTime;
    private long m_loginTimeout = 30000L;
    private int m_loginState;
    private String m_requestTag;
    private long m_lastRequestTime;
    private long m_lastSnapshotTime;
    private long m_serverTimeDiff;
    private StudyCapabilities m_streamSubscriber;
    private String m_pendingRedirect;
    private String m_altHost;
    private app.pdf.PdfManager m_pdfSession;

    // ---- features, accounts, records
    private final AllowedFeatures m_cacheManager = new AllowedFeatures();
    private final AllocationDataHolder m_allocationHolder = new AllocationDataHolder();
    private volatile Account m_currentAccount;
    private Account m_pendingAccount;
    private volatile boolean m_accountChanging;
    private volatile boolean m_accountsLoaded;
    private final List<AccountListener> m_accountListeners = new CopyOnWriteArrayList<>();
    private final Map<String, String> m_haltedContracts = new ConcurrentHashMap<>();
    private final Map<String, Object> m_records = new ConcurrentHashMap<>();

    public static Control getInstance() {
        return INSTANCE;
    }

    public static Control instance() {
        return INSTANCE;
    }

    public static Control getControl() {
        return INSTANCE;
    }

    public static Control getTwsControl() {
        return INSTANCE;
    }

    // =====================================================================================
    // build and mode flags

    /** True while the dispatcher is told to hold back deferred messages (app in background). */
    public static boolean isGlobalPaused() {
        return s_globalPaused;
    }

    public static void setGlobalPaused(boolean paused) {
        s_globalPaused = paused;
    }

    /** This build is the mobile app (AppType.ATWS). */
    public static boolean isMobileBuild() {
        return AppType.currentApp() == AppType.ATWS;
    }

    /** The session was opened with demo credentials. */
    public static boolean isDemoMode() {
        return s_demoMode;
    }

    public static boolean isPdfContractMode() {
        return s_pdfContractMode;
    }

    public static void setPdfContractMode(boolean pdfContractMode) {
        s_pdfContractMode = pdfContractMode;
    }

    /** A company name other than the default brand came with the logon. */
    public static boolean isWhiteLabeled() {
        return !CoreUtils.isEmpty(INSTANCE.m_tradingAccountId);
    }

    /** Server feature: the white label company logo is not shown at login. */
    public static boolean isWhiteLabelLogoDisabled() {
        return INSTANCE.getFeatures().isWhiteLabelLogoDisabled();
    }

    /** The white label company logo: the WHITE_LABEL_ICON link the login requested; null before it arrived. */
    public String whiteLabelLogoUrl() {
        api.LinkItem link = LinksCacheManager.getInstance().getLink(api.LinkType.WHITE_LABEL_ICON);
        return link != null ? link.getResolvedUrl() : null;
    }

    public static boolean isCustomBrand() {
        return isWhiteLabeled();
    }

    /** The company name shown as the app name: the white label one after logon. */
    public static String getAppName() {
        return isWhiteLabeled() ? INSTANCE.m_tradingAccountId : (String) app.strings.BrandConfig.getReplacements().get("${companyName}");
    }

    public static String getWhitelabeledAppName() {
        return getAppName();
    }

    public static boolean isDebugMode() {
        return AppLog.logger != null && AppLog.logger.extLogEnabled();
    }

    /** Seed of the local crypt keys: the device key of DebugSettings. */
    public static String getKeySeed() {
        return utils.DebugSettings.getInstance().getKey();
    }

    public byte[] getKeyBytes() {
        return getKeySeed().getBytes();
    }

    /** Time after a seamless login in which a token login is refused (LoginSessionHandler). */
    public static long getDefaultTimeout() {
        return INSTANCE.m_loginTimeout;
    }

    public static Logger getLogger(Control control) {
        return AppLog.logger;
    }

    // =====================================================================================
    // wiring

    public void setConnectionListener(ConnectionHandler listener) {
        m_connectionListener = listener;
    }

    public void setLoginSession(SessionController loginSession) {
        m_loginSession = loginSession;
    }

    public static SessionController getLoginSession(Control control) {
        return control.m_loginSession;
    }

    public void setContractHaltListener(TextCallback listener) {
        m_contractHaltListener = listener;
    }

    public void setRolloverProcessor(ResultListener rolloverProcessor) {
        m_rolloverProcessor = rolloverProcessor;
        Dispatcher dispatcher = dispatcher();
        if (dispatcher != null) {
            dispatcher.setRolloverProcessor(rolloverProcessor);
        }
    }

    /** The executor of login callbacks (the worker thread during a session). */
    public void onLoginCallback(WorkerThreadManager.Worker loginCallback) {
        m_loginCallback = loginCallback;
    }

    public WorkerThreadManager.Worker getLoginCallback() {
        return m_loginCallback;
    }

    public static WorkerThreadManager.Worker getLoginCallbackOf(Control control) {
        return control.m_loginCallback;
    }

    public void setLoginListener(LoginStateListener listener) {
        m_loginListener = listener;
    }

    public static LoginStateListener getLoginListener(Control control) {
        return control.m_loginListener;
    }

    // =====================================================================================
    // connection

    public Connection getConnection() {
        return m_connection;
    }

    public static Connection getDispatchConnectionOf(Control control) {
        return control.m_connection;
    }

    private Dispatcher dispatcher() {
        ControlConnection connection = m_connection;
        return connection == null ? null : (Dispatcher) connection.getActiveDispatcher();
    }

    public boolean isConnected() {
        ControlConnection connection = m_connection;
        return connection != null && connection.connected && !connection.destroyed;
    }

    public boolean isLoggedIn() {
        return m_loggedIn && isConnected();
    }

    /** No logged in session: a logout leads to the login screen. */
    public boolean needsLogin() {
        return !isLoggedIn();
    }

    public static boolean isLoggedInOf(Control control) {
        return control.m_loggedIn;
    }

    /** At the logon reply the connection's state machine goes LOGGEDIN: the client's onLoggedIn (session connected, ...). */
    public static void setLoggedIn(Control control, boolean loggedIn) {
        control.m_loggedIn = loggedIn;
        if (loggedIn && control.m_connectionListener instanceof shared.app.ConnectionStatusHandler) {
            ((shared.app.ConnectionStatusHandler) control.m_connectionListener).onLoggedIn();
        }
    }

    public boolean isForceRelogin() {
        return m_forceRelogin;
    }

    /** Set from the SSL rule of the target host; the connection then uses SSL. */
    public void setForceRelogin(boolean forceRelogin) {
        m_forceRelogin = forceRelogin;
    }

    /**
     * Opens a new connection with these parameters; an open one is closed first. The login
     * starts when the socket is up (see ControlConnection.onConnected).
     */
    public synchronized void enqueueConnect(ConnectionParams params) {
        ControlConnection previous = m_connection;
        if (previous != null && !previous.destroyed) {
            previous.destroy(Connection.CompletionCallback.NONE);
        }
        ControlConnection connection = new ControlConnection(params, previous);
        m_connection = connection;
        m_loggingOut = false;
        m_awaitingAuth = true;
        connection.connect(m_connectionListener);
    }

    /**
     * Keeps what the login needs; the login request is sent at once when connected, else when
     * the connection comes up.
     */
    public void login(UserCredentials user, long timestamp, boolean compete, boolean firstTime, String farm,
                      boolean loginCompleted, boolean seamless, WorkerThreadManager.Worker loginCallback,
                      app.flags.BitMask features, boolean resetTokens, int tokenLifetimeMinutes,
                      app.notify2.CapabilitySet clientInfo, boolean readOnlyDemo) {
        m_credentials = user;
        m_loginCallback = loginCallback;
        m_resetRequired = compete;
        s_demoMode = user != null && user.isDemoAccount();
        m_loginHandler = new LoginSessionHandler(this, user);
        if (isConnected()) {
            startLoginOnConnection();
        }
    }

    private void startLoginOnConnection() {
        LoginSessionHandler handler = m_loginHandler;
        if (handler == null) {
            return;
        }
        Dispatcher dispatcher = dispatcher();
        if (dispatcher != null) {
            dispatcher.setLoginProcessor((login.LoginView) handler);
        }
        handler.sendLoginRequest();
    }

    /** The reply handler of the login request. */
    public static ResponseHandler getLoginDispatcher(Control control) {
        return new LoginResponseHandler((login.LoginView) control.m_loginHandler);
    }

    /**
     * Read-only access request: login again on the open connection; the server's read-only access
     * key messages ("E", the dispatcher's readOnlyAccessProcessor) go to the listener: an error
     * text to onError, the key data to authorize to onUnrecognized (ReadOnlyAccessController
     * derives the permanent token from it).
     */
    public void sendLoginRequest(final login.AsyncAccessListener listener) {
        Dispatcher dispatcher = dispatcher();
        if (dispatcher != null) {
            dispatcher.setReadOnlyAccessProcessor(new login.LoginCommandAdapter(listener) {
                @Override
                protected boolean onAccessKey(fix.message.ActionContext context) {
                    // No key message is handled here: each one is data for the listener to authorize.
                    return false;
                }
            });
        }
        startLoginOnConnection();
    }

    /** Login again on the open connection (read-only access switch). */
    public void sendLoginRequest(Runnable callback) {
        startLoginOnConnection();
        if (callback != null) {
            callback.run();
        }
    }

    public void logoutAndDisconnect(DisconnectParams params) {
        m_loggedIn = false;
        m_loggingOut = true;
        // The session's login is over: a new connection must not send it again (the next login()
        // makes its own; with both, a login after a logout went out twice and the second challenge
        // made the server refuse the first answer).
        m_loginHandler = null;
        stopPinging();
        if (params.isSendLogoutMsg()) {
            // a logout ends the session's accounts: the next session's accounts decide its current account, as at a
            // fresh start (LoginSessionHandler keeps a current account only through a reconnect of the same session)
            m_allocationHolder.scheduleCleanUp(AllocationDataHolder.CleanUpCommand.CLEAN_ON_LOGOUT);
            m_currentAccount = null;
        }
        ControlConnection connection = m_connection;
        if (connection == null) {
            return;
        }
        if (params.isSendLogoutMsg() && connection.connected) {
            sendMessage(new ApiMessage("U"), null);
        }
        connection.disconnect(connection.newReason(params.toString()));
        notifyDispatcherListeners();
    }

    /** Drops the connection with a reason; reconnect decides the listener. */
    public void disconnectWithDefaults(String reason, boolean sendLogout) {
        AppLog.log("Disconnect: " + reason);
        logoutAndDisconnect(new DisconnectParams().setSendLogoutMsg(sendLogout));
    }

    /**
     * The PDF (probability chart) request session, one per Control, made on first use; its reply
     * handler is registered with the current dispatcher and with each new one (pdf.chart.PdfManager).
     */
    public synchronized app.pdf.PdfManager getCounters() {
        if (m_pdfSession == null) {
            m_pdfSession = new app.pdf.PdfManager();
            Dispatcher dispatcher = dispatcher();
            if (dispatcher != null) {
                dispatcher.registerProcessor(m_pdfSession.handler);
            }
        }
        return m_pdfSession;
    }

    private final SessionSettings m_sessionSettings = new SessionSettings(this);

    /** The session's interface choices reported with the session stats (legacy menu). */
    public SessionSettings getSettings() {
        return m_sessionSettings;
    }

    private volatile String m_lastSentDescription;
    private volatile long m_lastSentSequence = -1L;

    /**
     * A message went out on the auth connection (ConmanMessageHandler): its description (type and
     * request id) and sequence number are kept as the session's last sent message and traced in the
     * extended log; a reply's timeout is the dispatcher's fix timer started by sendMessage.
     */
    public void startFixMessageTimer(String description, long sendTime) {
        m_lastSentDescription = description;
        m_lastSentSequence = sendTime;
        if (utils.MessageUtils.hasExtLog()) {
            utils.MessageUtils.logInfo("FixMessage sent: " + description + " seq=" + sendTime);
        }
    }

    /** The last message sent on the auth connection ("type ID=id #seq"); null before any. */
    public String getLastSentMessage() {
        String description = m_lastSentDescription;
        return description == null ? null : description + " #" + m_lastSentSequence;
    }

    private final AccountDataManager m_accountDataManager = new AccountDataManager();

    /** The session's account values (refreshed after an account change made outside the app). */
    public AccountDataManager getAccountDataManager() {
        return m_accountDataManager;
    }

    /**
     * The second factor screen's "change device" (AuthActivity): the login in progress goes back to
     * the choice of the second factor device (the current authentication's second factor selection).
     */
    public void requestChangeDevice() {
        getLogger(this).log("requestChangeDevice: second factor selection again", true);
        com.connection.auth2.AuthenticationHandler.reselectSecondFactor();
    }

    private final QuoteDetailsSettings m_quoteDetailsSettings = new QuoteDetailsSettings(this);

    /** The classic / next generation quote details choice (ContractDetailsActivity2 "try the new interface"). */
    public QuoteDetailsSettings quoteDetailsSettings() {
        return m_quoteDetailsSettings;
    }

    private final SessionPrompts m_sessionPrompts = new SessionPrompts();

    /** The session's prompt sequence (feature intro, then the waiting FYI dialog). */
    public SessionPrompts getSessionCredentials() {
        return m_sessionPrompts;
    }

    /** The account an SSO request names (AssoAuthenticator): the current account, else the account list's default one. */
    public Account getBaseSsoAccount() {
        Account current = m_currentAccount;
        return current != null ? current : m_allocationHolder.getDefaultAccount();
    }

    /** The alternate host the login message named (AllocationDataHolder.applyStoredSetting). */
    public void setAltHost(String altHost) {
        m_altHost = altHost;
    }

    public String getAltHost() {
        return m_altHost;
    }

    /** Market data is handed to listeners only within a logged in session; other calls are logged. */
    public void checkState() {
        if (!isLoggedIn()) {
            AppLog.log("Market data notified while not logged in (connected=" + isConnected() + ")");
        }
    }

    /**
     * The socket of a secure-connect session is up: the key exchange (message 532) goes out; the
     * server's NS_SECURE_CONNECTION_START makes the dispatcher report connected (onSecureStart).
     */
    public void startSecureConnect() {
        ControlConnection connection = m_connection;
        Dispatcher dispatcher = dispatcher();
        if (connection == null || dispatcher == null || dispatcher.getSecureChannel() == null) {
            AppLog.log("startSecureConnect: no secure channel on the connection");
            return;
        }
        connection.sendMessage(dispatcher.beginSecureSession());
    }

    /**
     * An error event of the connection (secure connect / certificate failures): kept as the last
     * error and handed to the logout logic, which shows it and decides about the disconnect.
     */
    public void requestAuthDetails(text.HttpError error) {
        m_lastError = error.getMessage();
        m_lastStatusCode = Integer.valueOf(error.getCode());
        shared.app.LogoutHelper.logoffWithError(LogoffReason.ERROR, true, error);
    }

    /** The server sent another host for this login: the client logs in there. */
    public void redirectLogin(String serverHost) {
        shared.app.BaseClient.getInstance().redirectTo(serverHost);
    }

    public void clearOverrideUsername() {
        m_overrideUsername = null;
    }

    public static void setOverrideUsername(Control control, String overrideUsername) {
        control.m_overrideUsername = overrideUsername;
    }

    /** The credentials with the user name the server asked to use instead. */
    public static UserCredentials applyLoginOverrideOf(Control control, UserCredentials credentials) {
        if (credentials != null && !CoreUtils.isEmpty(control.m_overrideUsername)) {
            credentials.setAliasLogin(control.m_overrideUsername);
        }
        return credentials;
    }

    // =====================================================================================
    // requests

    /**
     * Sends a web-driven request the app makes itself: a JSON reply reaches cb.onJson (no HTTP
     * headers on the socket), a text (failure) reply cb.onError. Returns the request id.
     */
    public String sendWebDrivenRequest(webdriver.WebDrivenRequest request, json.JsonCallback cb) {
        return sendMessage(request.toMessage(), request.command(new webdriver.WebCommandHandler() {
            @Override
            public void handleText(String message) {
                cb.onError(message);
            }

            @Override
            public void handleJson(org.json.JSONObject data, fix.message.ActionContext context) {
                cb.onJson(data, null);
            }
        }));
    }

    /**
     * Sends a request. With a handler, the message gets a request id and the handler is
     * registered under it, so the dispatcher routes the reply there. Returns the request id.
     */
    public String sendMessage(OutboundMessage message, ResponseHandler handler) {
        String requestId = null;
        long timeoutMs = 0L;
        if (message instanceof ApiMessage) {
            ApiMessage apiMessage = (ApiMessage) message;
            if (handler != null) {
                apiMessage.init();
                requestId = apiMessage.getRequestId();
                timeoutMs = apiMessage.getTimeoutMs();
            }
        }
        Dispatcher dispatcher = dispatcher();
        if (handler != null && requestId != null && dispatcher != null) {
            dispatcher.registerCommand(requestId, handler);
            if (timeoutMs > 0L) {
                dispatcher.startFixTimeout(requestId, timeoutMs);
            }
        }
        ControlConnection connection = m_connection;
        if (connection != null) {
            connection.sendMessage(message);
        }
        return requestId;
    }

    /** Sends an already built FIX text (the login message). */
    public String sendMessage(String message, ResponseHandler handler) {
        Dispatcher dispatcher = dispatcher();
        if (handler != null && dispatcher != null) {
            dispatcher.setLoginProcessor((login.LoginView) m_loginHandler);
            dispatcher.registerProcessor(handler);
        }
        ControlConnection connection = m_connection;
        if (connection != null) {
            connection.sendMessage(new RawMessage(message));
        }
        return null;
    }

    public String sendMessageWithCallback(OutboundMessage message, ResponseHandler handler) {
        return sendMessage(message, handler);
    }

    /** Registers a handler of unsolicited messages of its type. */
    public void setCommand(ResponseHandler handler) {
        Dispatcher dispatcher = dispatcher();
        if (dispatcher != null) {
            dispatcher.registerProcessor(handler);
        }
    }

    public void unsetCommand(ResponseHandler handler) {
        Dispatcher dispatcher = dispatcher();
        if (dispatcher != null) {
            dispatcher.unregisterProcessor(handler);
        }
    }

    /** Drops the handler of a request (the subscription under this id ended). */
    public void forwardToDispatcher(String requestId) {
        Dispatcher dispatcher = dispatcher();
        if (dispatcher != null) {
            dispatcher.removeCommand(requestId);
        }
    }

    // =====================================================================================
    // session values

    public void setSessionId(String sessionId) {
        m_sessionId = sessionId;
    }

    public String getSessionId() {
        return m_sessionId;
    }

    public void setClientId(String clientId) {
        m_clientId = clientId;
    }

    public String getClientId() {
        return m_clientId;
    }

    /** The server's session event text (shown as warning). */
    public void onSessionEvent(String event) {
        if (!CoreUtils.isEmpty(event)) {
            AppLog.log("Session event: " + event);
        }
    }

    public static void setServerHost(Control control, String host) {
        control.m_serverHost = host;
    }

    /** The host of the API server, as the logon reply gave it. */
    public String resolveServerHost() {
        return m_serverHost;
    }

    public static void setDeviceId(Control control, String deviceId) {
        control.m_deviceId = deviceId;
    }

    public String getDeviceId() {
        return m_deviceId;
    }

    public static void setUserName(Control control, String userName) {
        control.m_userName = userName;
    }

    public String getUserName() {
        return m_userName;
    }

    public static void setAppTag(Control control, String appTag) {
        control.m_appTag = appTag;
    }

    public static void setClientTag(Control control, String clientTag) {
        control.m_clientTag = clientTag;
    }

    public String getClientTag() {
        return m_clientTag;
    }

    public static void setServerTag(Control control, String serverTag) {
        control.m_serverTag = serverTag;
    }

    public static void setAccountCode(Control control, String accountCode) {
        control.m_accountCode = accountCode;
    }

    public static void setTradingAccountId(Control control, String id) {
        control.m_tradingAccountId = id;
    }

    public static String getTradingAccountIdOf(Control control) {
        return control.m_tradingAccountId;
    }

    public String getTradingAccountId() {
        return m_tradingAccountId;
    }

    public static void setLastError(Control control, String lastError) {
        control.m_lastError = lastError;
    }

    public static String getLastErrorOf(Control control) {
        return control.m_lastError;
    }

    public static void setLastStatusCode(Control control, Integer code) {
        control.m_lastStatusCode = code;
    }

    public Integer getLastStatusCode() {
        return m_lastStatusCode;
    }

    public static void setLoginTimestamp(Control control, long millis) {
        control.m_loginTimestamp = millis;
    }

    public static long getLoginTimestamp(Control control) {
        return control.m_loginTimestamp;
    }

    public static void setLastAuthTime(Control control, long millis) {
        control.m_lastAuthTime = millis;
    }

    public static long getLastAuthTime(Control control) {
        return control.m_lastAuthTime;
    }

    public static void setLoginTimeout(Control control, long millis) {
        control.m_loginTimeout = millis;
    }

    public static void setLoginState(Control control, int state) {
        control.m_loginState = state;
    }

    public static void setForceState(Control control, boolean state) {
        control.m_forceState = state;
    }

    public static void setSessionActive(Control control, boolean active) {
        control.m_sessionActive = active;
    }

    public static void setReadWriteMode(Control control, boolean readWrite) {
        control.m_readWriteMode = readWrite;
    }

    public static boolean isReadWriteModeOf(Control control) {
        return control.m_readWriteMode;
    }

    public static void setResetRequired(Control control, boolean resetRequired) {
        control.m_resetRequired = resetRequired;
    }

    /** Competing sessions are allowed (the login asked to take over). */
    public static boolean isResetRequiredOf(Control control) {
        return control.m_resetRequired;
    }

    public static void setRequestTag(Control control, String tag) {
        control.m_requestTag = tag;
    }

    public static void setLastRequestTime(Control control, long time) {
        control.m_lastRequestTime = time;
    }

    public static void setLastSnapshotTime(Control control, long time) {
        control.m_lastSnapshotTime = time;
    }

    public long getLastSnapshotTime() {
        return m_lastSnapshotTime;
    }

    public void resetLastSnapshotTime() {
        m_lastSnapshotTime = 0L;
    }

    public static void setStreamSubscriber(Control control, StudyCapabilities capabilities) {
        control.m_streamSubscriber = capabilities;
    }

    public StudyCapabilities getStreamSubscriber() {
        return m_streamSubscriber;
    }

    public static Runnable getReconnectTask(Control control) {
        return control.m_reconnectTask;
    }

    public void setReconnectTask(Runnable task) {
        m_reconnectTask = task;
    }

    public static Map getLinksCache(Control control) {
        return LinksCacheManager.getInstance().getLinks();
    }

    public void setServerTime(long serverTime) {
        updateServerTimeDiff(serverTime);
    }

    public void updateServerTimeDiff(long serverTime) {
        m_serverTimeDiff = serverTime - System.currentTimeMillis();
    }

    public long getServerTime() {
        return System.currentTimeMillis() + m_serverTimeDiff;
    }

    public String getPendingRedirect() {
        return m_pendingRedirect;
    }

    public void setPendingRedirect(String pendingRedirect) {
        m_pendingRedirect = pendingRedirect;
    }

    // =====================================================================================
    // features

    public AllowedFeatures getCacheManager() {
        return m_cacheManager;
    }

    public static AllowedFeatures getCacheManagerOf(Control control) {
        return control.m_cacheManager;
    }

    /** The user's configuration of features (ImpactMenuItems reads it as singleUserConfig): the feature set. */
    public AllowedFeatures getSingleUserConfig() {
        return getFeatures();
    }

    public AllowedFeatures allowedFeatures() {
        return m_cacheManager;
    }

    public AllowedFeatures getAllowedFeatures() {
        return m_cacheManager;
    }

    public AllowedFeatures getFeatures() {
        return m_cacheManager;
    }

    public AllowedFeatures features() {
        return m_cacheManager;
    }

    // =====================================================================================
    // accounts

    public AllocationDataHolder getAllocationHolder() {
        return m_allocationHolder;
    }

    public AllocationDataHolder allocationHolder() {
        return m_allocationHolder;
    }

    public AllocationDataHolder accounts() {
        return m_allocationHolder;
    }

    /** A new alerts model: the alerts of an account, kept while its owner (the alerts list, the chart) subscribes it. */
    public alerts.AlertsModel newPendingState() {
        return new alerts.AlertsModel();
    }

    /** The accounts and allocations, as the choosers ask what they may display. */
    public AllocationDataHolder allocationProvider() {
        return m_allocationHolder;
    }

    public static AllocationDataHolder getAllocationHolderOf(Control control) {
        return control.m_allocationHolder;
    }

    public Account getCurrentAccount() {
        return m_currentAccount;
    }

    public Account currentAccount() {
        return m_currentAccount;
    }

    public Account account() {
        return m_currentAccount;
    }

    public static Account getCurrentAccountOf(Control control) {
        return control.m_currentAccount;
    }

    /** Selects the account and tells the account listeners (the old one is unselected). */
    public static void setCurrentAccount(Control control, Account account) {
        control.setCurrentAccount(account);
    }

    public void setCurrentAccount(Account account) {
        Account previous = m_currentAccount;
        m_currentAccount = account;
        for (AccountListener listener : m_accountListeners) {
            if (previous != null && listener instanceof account.AccountChangeListener2) {
                ((account.AccountChangeListener2) listener).accountUnselected(previous);
            }
            listener.accountSelected(account);
        }
    }

    public Account getDefaultAccount() {
        return m_allocationHolder.getDefaultAccount();
    }

    public static void setPendingAccount(Control control, Account account) {
        control.m_pendingAccount = account;
    }

    /** Told of connection events (connected, retrying, disconnected) while a screen waits for server data. */
    public interface DispatcherListener {
        void onUpdate();
    }

    private final List<DispatcherListener> m_dispatcherListeners = new CopyOnWriteArrayList<>();

    public void addDispatcherListener(DispatcherListener listener) {
        m_dispatcherListeners.add(listener);
    }

    public void removeDispatcherListener(DispatcherListener listener) {
        m_dispatcherListeners.remove(listener);
    }

    private void notifyDispatcherListeners() {
        for (DispatcherListener listener : m_dispatcherListeners) {
            listener.onUpdate();
        }
    }

    private final app.disclaimer.PendingAccountsDisclaimers m_pendingDisclaimers = new app.disclaimer.PendingAccountsDisclaimers();

    /** The pending-account disclaimer texts (key -> text, loaded once) are handed to the listener when they are there. */
    public void addMarketListener(final disclaimer.DisclaimerListener listener) {
        m_pendingDisclaimers.request(new app.disclaimer.DisclaimersCallback() {
            @Override
            public void onLoaded(Map disclaimers) {
                listener.onDataReceived(disclaimers);
            }
        });
    }

    private volatile app.notify2.NotifyProcessor m_notifyProcessor;

    /**
     * The handler of the session's notifications (inbox, bulletins, prompts: the login subscription's
     * NotifyManager): set on the current dispatcher and on each new one.
     */
    public void addListener(app.notify2.NotifyProcessor processor) {
        m_notifyProcessor = processor;
        Dispatcher dispatcher = dispatcher();
        if (dispatcher != null) {
            dispatcher.setNotifyProcessor(processor);
        }
    }

    public void addAccountListener(AccountListener listener) {
        if (!m_accountListeners.contains(listener)) {
            m_accountListeners.add(listener);
        }
    }

    public void removeAccountListener(AccountListener listener) {
        m_accountListeners.remove(listener);
    }

    /** An account changed in the new list: its listeners see it selected again. */
    public static void notifyAccountUpdatedOf(Control control, Account account) {
        if (account != null && account.equals(control.m_currentAccount)) {
            for (AccountListener listener : control.m_accountListeners) {
                listener.accountSelected(account);
            }
        }
    }

    /**
     * The server's list of accounts whose change is pending (PendingAccountChangeHandler): each
     * allocation list updates its accounts' pending state, and the listeners of a changed current
     * account see it selected again.
     */
    public void parseAndUpdatePendingAccounts(String pendingAccounts) {
        for (account.AllocationDetailsHolder holder : m_allocationHolder.getAllocationHolders()) {
            for (Account changed : holder.updatePendingStates(CoreUtils.notNull(pendingAccounts))) {
                notifyAccountUpdatedOf(this, changed);
            }
        }
    }

    /** The pending account (named by the logon) becomes the current one. */
    public static void notifyAccountsLogoutOf(Control control) {
        if (control.m_pendingAccount != null) {
            control.setCurrentAccount(control.m_pendingAccount);
            control.m_pendingAccount = null;
        }
    }

    public boolean isAccountChanging() {
        return m_accountChanging;
    }

    /** The name the Kotlin position screen uses (the same guard as PositionSection's). */
    public boolean isAccountChangePending() {
        return isAccountChanging();
    }

    public static void setAccountChanging(Control control, boolean changing) {
        control.m_accountChanging = changing;
    }

    /** Read-only access: a trading screen first asks for full (read-write) access (RoRwSwitchLogic). */
    public boolean isAccountInactive() {
        return getCacheManager().isReadOnly();
    }

    public boolean hasAnyLoggedInAccount() {
        return m_loggedIn && m_currentAccount != null;
    }

    public boolean isAccountsLoaded() {
        return m_accountsLoaded;
    }

    public void setAccountsLoaded(boolean loaded) {
        m_accountsLoaded = loaded;
    }

    // =====================================================================================
    // market data records

    /** Fields asked for a record when its user named none: the quote line. */
    private static final String DEFAULT_RECORD_FIELDS = joinIds(MarketDataField.SYMBOL, MarketDataField.COMPANY_NAME,
            MarketDataField.SEC_TYPE, MarketDataField.LAST_PRICE, MarketDataField.BID, MarketDataField.ASK,
            MarketDataField.BID_SIZE, MarketDataField.ASK_SIZE, MarketDataField.CHANGE, MarketDataField.CHANGE_PERCENT,
            MarketDataField.VOLUME, MarketDataField.HIGH, MarketDataField.LOW, MarketDataField.OPEN, MarketDataField.CLOSE,
            MarketDataField.MARKET_DATA_AVAILABILITY);

    private static String joinIds(Integer... ids) {
        StringBuilder sb = new StringBuilder();
        for (Integer id : ids) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(id);
        }
        return sb.toString();
    }

    private MarketDataManager m_liveRecords;
    private MarketDataManager m_extendedRecords;
    private QuoteSessionManager m_snapshotCache;
    private final Map<String, Map> m_links = new ConcurrentHashMap<>();
    private long m_snapshotInterval = 60000L;

    /** Routes the server's market data ("i" messages) into the records. */
    private final QuoteListener m_quoteListener = new QuoteListener() {
        @Override
        public void onQuotes(QuoteRequest quotes) {
            ensureLiveRecords().processServerUpdate(quotes);
        }

        @Override
        public void onQuoteError(String msg) {
            AppLog.error("Market data error: " + msg);
        }

        @Override
        public int getQuoteCount() {
            return 1;
        }
    };

    public synchronized MarketDataManager ensureLiveRecords() {
        if (m_liveRecords == null) {
            m_liveRecords = new MarketDataManager();
        }
        return m_liveRecords;
    }

    public synchronized MarketDataManager ensureExtendedRecords() {
        if (m_extendedRecords == null) {
            m_extendedRecords = new QuoteRecordFactory();
        }
        return m_extendedRecords;
    }

    public synchronized QuoteSessionManager ensureSnapshotCache() {
        if (m_snapshotCache == null) {
            m_snapshotCache = new QuoteSessionManager();
        }
        return m_snapshotCache;
    }

    /** The live record of the contract (created on first use). */
    public Record getRecord(ContractDescriptor contract) {
        return getRecordWithSuffix(contract, null);
    }

    public Record getRecord(String conidEx) {
        return getRecord(new ContractDescriptor(conidEx));
    }

    public Record getRecordWithSuffix(ContractDescriptor contract, String suffix) {
        Record record = ensureLiveRecords().getOrCreateRecord(contract, null, suffix);
        if (record.getRequestFields() == null) {
            record.setRequestFields(DEFAULT_RECORD_FIELDS);
        }
        return record;
    }

    public Record getRecordByConidEx(String conidEx) {
        return getRecord(conidEx);
    }

    public Record getRecordByConid(String conidEx) {
        return getRecord(conidEx);
    }

    public Record getRecordByConid(int conid) {
        return getRecord(String.valueOf(conid));
    }

    /**
     * The live record of the contract if there is one: its own, else the one contract details keep (the opener's
     * suffix "0", as OrderActivityBase finds it); none is created.
     */
    public Record findRecord(ContractDescriptor contract) {
        Record record = (Record) ensureLiveRecords().recordsByKey.get(contract.getKey());
        return record != null || !app.contract2.ContractDetailsOpener.isEnabled() ? record
                : (Record) ensureLiveRecords().recordsByKey.get(contract.getKey() + ":0");
    }

    /** A record of the snapshot cache (one-off quotes, not kept streaming). */
    public Record getSnapshotRecord(String conidEx) {
        Record record = ensureSnapshotCache().createRecordFor(conidEx);
        if (record.getRequestFields() == null) {
            record.setRequestFields(DEFAULT_RECORD_FIELDS);
        }
        return record;
    }

    /** Asks one snapshot of the contract for the listener; false when one is already pending. */
    public boolean requestSnapshot(String conidEx, RecordListener listener, ContractKey state) {
        return ensureSnapshotCache().bindRecord(getSnapshotRecord(conidEx), listener, state);
    }

    public void requestSnapshotFor(String conidEx) {
        sendRecordSnapshot(getRecord(conidEx));
    }

    public void requestMarketData(Record record) {
        sendRecordSnapshot(record);
    }

    /** Sends the market data request of the record (its fields; streaming while it has listeners). */
    public void sendRecordSnapshot(Record record) {
        if (record == null) {
            return;
        }
        List requests = new ArrayList();
        mktdata.MarketRequest request = record.buildMarketRequest();
        if (request != null) {
            requests.add(request);
        } else if (!CoreUtils.isEmpty(record.getRequestFields())) {
            requests.add(new mktdata.MarketRequest(record.getServerId(), record.getRequestFields(),
                    app.flags.BitMask.EMPTY, null, null, record.getKeySuffix()));
        }
        if (!requests.isEmpty()) {
            sendMessage(QuoteRequest.create(record.getConidEx(), requests), null);
        }
    }

    public void sendRecordList(List records) {
        for (Object record : records) {
            sendRecordSnapshot((Record) record);
        }
    }

    /**
     * Market data of several records (a combo's legs) in one request under the parent contract:
     * each record's streaming request while it has listeners, a request with no fields (stop) once
     * it has none, so subscribing and unsubscribing send the same call.
     */
    public void sendHistoryRequest(List records, ContractDescriptor parent) {
        List requests = new ArrayList();
        for (Object item : records) {
            Record record = (Record) item;
            mktdata.MarketRequest request = record.buildMarketRequest();
            requests.add(request != null ? request
                    : new mktdata.MarketRequest(record.getServerId(), "", app.flags.BitMask.EMPTY, null, null, record.getKeySuffix()));
        }
        if (!requests.isEmpty()) {
            sendMessage(QuoteRequest.create(parent.getConidEx(), requests), null);
        }
    }

    /** The record's market data starts again from a fresh snapshot. */
    public void sendResetRequest(String conidEx) {
        Record record = getRecord(conidEx);
        record.reset(true);
        sendRecordSnapshot(record);
    }

    /** Stops the market data of the contract: a request with no fields. */
    public void sendCancelRequest(String conidEx) {
        sendMessage(QuoteRequest.create(conidEx, new ArrayList()), null);
    }

    public long getSnapshotInterval() {
        return m_snapshotInterval;
    }

    public void setSnapshotInterval(long snapshotInterval) {
        m_snapshotInterval = snapshotInterval;
    }

    /** Price links (trade price -> bid/ask pairs) sent with market data. */
    public void putLinks(String key, Map links) {
        m_links.put(key, links);
    }

    public Map getLinks(String key) {
        return m_links.get(key);
    }

    // =====================================================================================
    // heartbeat pings

    private java.util.Timer m_pingTimer;
    private volatile String m_pingId = "HB";

    /**
     * Starts the client pings of the session (LogonTask.completeLogon): every interval ms a
     * heartbeat goes to the server while connected. The auth time and read/write mode are logged.
     */
    public static void startPingingOf(Control control, long intervalMs, long authTimeMs, String pingId, boolean readWrite) {
        control.startPinging(intervalMs, pingId);
        AppLog.log("Pinging every " + intervalMs + " ms, auth time " + authTimeMs + " ms, rw=" + readWrite);
    }

    private synchronized void startPinging(long intervalMs, String pingId) {
        stopPinging();
        m_pingId = pingId;
        if (intervalMs <= 0L) {
            return;
        }
        m_pingTimer = new java.util.Timer("Control ping", true);
        m_pingTimer.schedule(new java.util.TimerTask() {
            @Override
            public void run() {
                trySendPing();
            }
        }, intervalMs, intervalMs);
    }

    private synchronized void stopPinging() {
        if (m_pingTimer != null) {
            m_pingTimer.cancel();
            m_pingTimer = null;
        }
    }

    /** A status query of the order (OrderSubscription; its subscribe starts the status requests). */
    public orders.OrderSubscription createOrderQuery(Long orderId) {
        return new orders.OrderSubscription(orderId);
    }

    /** No answer to a ping came in time (PingThread): the connection is dropped, as the log says. */
    public void handleMissedPing() {
        stopPinging();
        ControlConnection connection = m_connection;
        if (connection != null) {
            connection.disconnect(connection.newReason("no ping response"));
        }
    }

    /** Sends one heartbeat now when connected. */
    public void trySendPing() {
        if (isConnected()) {
            sendMessage(app.misc.HeartbeatMessage.createHeartbeat(m_pingId), null);
        }
    }

    // =====================================================================================
    // portfolio, charts, settings

    private final Map<zalbevio.ZalbeVioType, zalbevio.ZalbeVio> m_portfolios = new ConcurrentHashMap<>();
    private history.TimeSeriesManager m_timeSeries;
    private sab.gt.shared.activity.config.SettingsBuilder m_settingsBuilder;

    /** The portfolio of this type for the current account (a new one after an account change). */
    public zalbevio.ZalbeVio getPortfolioByType(zalbevio.ZalbeVioType type) {
        return getOrCreatePortfolio(m_currentAccount, type);
    }

    /** The portfolio of this type for the account (a new one when the kept one is of another account). */
    public zalbevio.ZalbeVio getOrCreatePortfolio(Account account, zalbevio.ZalbeVioType type) {
        zalbevio.ZalbeVio portfolio = m_portfolios.get(type);
        if (portfolio == null || portfolio.account != account) {
            portfolio = new zalbevio.ZalbeVio(account, type);
            m_portfolios.put(type, portfolio);
        }
        return portfolio;
    }

    /** The chart data (time series) requests of the session. */
    public synchronized history.TimeSeriesManager getTimeSeries() {
        if (m_timeSeries == null) {
            m_timeSeries = history.TimeSeriesManager.getInstance();
        }
        return m_timeSeries;
    }

    public synchronized sab.gt.shared.activity.config.SettingsBuilder getSettingsBuilder() {
        if (m_settingsBuilder == null) {
            m_settingsBuilder = new sab.gt.shared.activity.config.SettingsBuilder();
        }
        return m_settingsBuilder;
    }

    /** The account chooser is offered: the user has more than one account. */
    public boolean isPrimaryChooserEnabled() {
        return m_allocationHolder.hasMultipleAccounts();
    }

    // =====================================================================================
    // web socket (streaming services of the web apps)

    private ws.WebSocketConnection m_webSocket;

    public synchronized ws.WebSocketConnection getWebSocket() {
        if (m_webSocket == null) {
            m_webSocket = new ws.WebSocketConnection();
        }
        return m_webSocket;
    }

    // =====================================================================================
    // session telemetry

    private TelemetryManager2 m_sessionStats;

    /** The telemetry of this session (screens shown, web app events, logins). */
    public synchronized TelemetryManager2 ensureSessionStats() {
        if (m_sessionStats == null) {
            m_sessionStats = new TelemetryManager2();
        }
        return m_sessionStats;
    }

    public TelemetryManager2 sessionStats() {
        return ensureSessionStats();
    }

    // =====================================================================================
    // halted contracts

    /** Keeps the halted contract and tells the halt listener. */
    public void haltContract(int conid, String text) {
        m_haltedContracts.put(String.valueOf(conid), text == null ? "" : text);
        TextCallback listener = m_contractHaltListener;
        if (listener != null) {
            listener.onText(text);
        }
    }

    /** The server reported the contract halted (haltContract) since the last clear. */
    public boolean isContractHalted(int conid) {
        return m_haltedContracts.containsKey(String.valueOf(conid));
    }

    /** The full platform (not the lite user's, not read-only) is open to this session (AppFacade.isFullMode). */
    public boolean isFullPlatformAllowed() {
        return app.config.AppServices.getInstance().isFullMode();
    }

    /** The login timeout in milliseconds (setLoginTimeout). */
    public long getLoginTimeout() {
        return m_loginTimeout;
    }

    public void clearHaltedContracts() {
        m_haltedContracts.clear();
    }

    /**
     * The account listeners' state follows a change of the session (a setting that changes the position values, a
     * resubscribe, a reconnect): they refresh their account data (AccountUpdateListener) on the main thread; after a
     * logout they see the current account unselected. A logout is no paper / read-only switch: the login listener
     * hears only those (LoginSessionHandler).
     */
    public void updateListenersState(boolean loggedOut) {
        final Account current = m_currentAccount;
        for (final AccountListener listener : m_accountListeners) {
            if (loggedOut) {
                if (current != null && listener instanceof account.AccountChangeListener2) {
                    ((account.AccountChangeListener2) listener).accountUnselected(current);
                }
            } else if (listener instanceof account.AccountUpdateListener) {
                shared.app.BaseTwsPlatform.postToMainThread(((account.AccountUpdateListener) listener)::onRefresh);
            }
        }
    }

    /** Forgets the per-session request settings after a logon. */
    public void clearSettings() {
        m_records.clear();
        m_haltedContracts.clear();
    }

    // =====================================================================================
    // the connection to the back end

    /** A FIX text already framed by its builder (the login message). */
    private static final class RawMessage implements OutboundMessage {
        private final String m_body;
        private final long m_sendTime = System.currentTimeMillis();

        RawMessage(String body) {
            m_body = body;
        }

        @Override
        public String getBody() {
            return m_body;
        }

        @Override
        public long getSendTime() {
            return m_sendTime;
        }

        @Override
        public boolean needsEncryption() {
            return false;
        }

        @Override
        public String encrypt(String fix) {
            return fix;
        }

        @Override
        public String getDescription() {
            return "login";
        }

        @Override
        public boolean isBinary() {
            return false;
        }

        @Override
        public void setSecure(boolean val) {
        }

        @Override
        public boolean isCompressed() {
            return false;
        }

        @Override
        public boolean isSilent() {
            return false;
        }
    }

    /**
     * The socket connection of a session: plain or SSL socket to params' host and port, a sender
     * thread, app.misc.Dispatcher as the reader of replies, BaseConnectLogic as reconnect policy.
     */
    private final class ControlConnection extends Connection {

        ControlConnection(ConnectionParams params, Connection previous) {
            super(params, previous, AppLog.logger);
        }

        @Override
        public SocketTransport createWrapper() {
            final ConnectionParams params = getSettings();
            return new SocketConnection(params) {
                @Override
                public void open() throws IOException {
                    Socket socket = params.isSsl() || m_forceRelogin
                            ? SSLSocketFactory.getDefault().createSocket()
                            : new Socket();
                    if (socket instanceof SSLSocket) {
                        // the handshake checks that the certificate names the host (an SSLSocket alone does not)
                        SSLParameters sslParams = ((SSLSocket) socket).getSSLParameters();
                        sslParams.setEndpointIdentificationAlgorithm("HTTPS");
                        ((SSLSocket) socket).setSSLParameters(sslParams);
                    }
                    socket.connect(new InetSocketAddress(params.getHost(), params.getPort()), 15000);
                    if (socket instanceof SSLSocket) {
                        ((SSLSocket) socket).startHandshake();
                    }
                    setSocket(socket);
                }
            };
        }

        @Override
        public SendQueue createWriter() {
            return new MessageSender("Sender-" + connectionId, this, log) {
                @Override
                public void debug(String msg) {
                    log.debug(msg);
                }

                @Override
                public void requestStop() {
                    shutdown();
                }

                @Override
                public void onMessageSent(OutboundMessage msg) {
                    if (log != null && log.extLogEnabled()) {
                        log.log("sent: " + msg.getDescription());
                    }
                }
            };
        }

        @Override
        public AuthTimeoutMonitor createAuthMonitor() {
            return new AuthTimeoutMonitor(log) {
                @Override
                public ConnectionController getReconnectPolicy() {
                    return BaseConnectLogic.getDefaultLogic();
                }

                @Override
                public void onAuthTimeout() {
                    disconnect(newAuthTimeoutReason());
                }
            };
        }

        @Override
        public MessageDispatcher newDispatcher(long connectionId, long sessionCounter, MessageBuffer queue,
                                               ConnectionParams settings) {
            Dispatcher dispatcher = new Dispatcher("Dispatcher-" + connectionId + "." + sessionCounter, queue, settings);
            // Plain sessions carry FIX text; only secure connect starts with binary frames.
            dispatcher.binaryMode.set(settings.isSecureConnect());
            if (m_rolloverProcessor != null) {
                dispatcher.setRolloverProcessor(m_rolloverProcessor);
            }
            dispatcher.marketDataProcessor = new MarketDataCommand(m_quoteListener);
            if (m_notifyProcessor != null) {
                dispatcher.setNotifyProcessor(m_notifyProcessor);
            }
            app.pdf.PdfManager pdfSession = m_pdfSession;
            if (pdfSession != null) {
                dispatcher.registerProcessor(pdfSession.handler);
            }
            return dispatcher;
        }

        @Override
        public boolean isAuthFinished() {
            return m_loggedIn;
        }

        @Override
        public ConnectionController createReconnectPolicy() {
            return BaseConnectLogic.getDefaultLogic();
        }

        @Override
        public boolean shouldReconnect() {
            return listener != null && listener.shouldReconnect();
        }

        @Override
        public boolean isFlushPending() {
            return writer instanceof MessageSender && !((MessageSender) writer).queue.isEmpty();
        }

        @Override
        public void onConnecting(ConnectionController controller) {
            log.log("Connecting to " + getSettings().getHostPort(), true);
        }

        @Override
        public void onBackoff(int retryCount, ConnectionController controller, long delayMillis) {
            log.log("Reconnect attempt " + retryCount + " in " + delayMillis + " ms", true);
            notifyDispatcherListeners();
        }

        @Override
        public void onConnected(SocketTransport wrapper) {
            log.log("Connected to " + wrapper.getRemoteAddress(), true);
            startDispatcher();
            startLoginOnConnection();
            notifyDispatcherListeners();
        }

        /**
         * The hook under the send lock (Connection.sendMessage enqueues the message itself once the
         * lock is released): the control connection adds nothing to its messages; enqueueing here
         * too sent every message twice.
         */
        @Override
        public void writeMessage(OutboundMessage message) {
        }

        @Override
        public String getLabel() {
            return "Control";
        }

        @Override
        public String getRemoteName() {
            return getSettings().getHostPort();
        }
    }

    // =====================================================================================
    // session state the screens read (names the callers use)

    private final UserAccountTypes m_accountTypes = new UserAccountTypes();
    private Account m_previousAccount;
    private volatile boolean m_awaitingAuth;
    private volatile boolean m_loggingOut;
    private boolean m_loginFlag;
    private boolean m_navigationPending;
    private int m_fyiSessionTimeout;
    private String m_secondaryClientId;
    private String m_displayName;
    private UserProfile m_userProfile;
    private zalbevio.PartitionStorage m_portfolioState;

    /** Debug-only behaviour (demo passwords of the misc urls) follows the extended log setting. */
    public static final boolean debugFlag = isDebugMode();
    /** A failed secure connect falls back to a plain one only in debug builds. */
    public static final boolean fallbackEnabled = isDebugMode();

    /** The user's account types (paper, demo, FA, ...) as the server sent them at login. */
    /** The user's account kinds (OrderPolicy reads isLite on it). */
    public UserAccountTypes getAccountInfo() {
        return m_accountTypes;
    }

    public UserAccountTypes getSubscriptionStore() {
        return m_accountTypes;
    }

    public static UserAccountTypes getSubscriptionManager(Control control) {
        return control.m_accountTypes;
    }

    /** The account chosen before the current one (account switcher "back"). */
    public Account getPreviousAccount() {
        return m_previousAccount;
    }

    public void setPreviousAccount(Account account) {
        m_previousAccount = account;
    }

    /** Account work runs on the worker thread, off the UI. */
    public void runOnAccountThread(Runnable task) {
        WorkerThreadManager.postToWorker(task);
    }

    public AllowedFeatures getCapabilities() {
        return m_cacheManager;
    }

    public AllowedFeatures cacheManager() {
        return m_cacheManager;
    }

    public utils.SimulationState liquidationFeature() {
        return AllowedFeatures.exLiqAnnotationSetting;
    }

    public zalbevio.PartitionStorage getPortfolioState() {
        return m_portfolioState;
    }

    public void setPortfolioState(zalbevio.PartitionStorage portfolioState) {
        m_portfolioState = portfolioState;
    }

    /** Seconds an FYI session lasts; 0 when the server sent none. */
    public int getFyiSessionTimeout() {
        return m_fyiSessionTimeout;
    }

    public void setFyiSessionTimeout(int seconds) {
        m_fyiSessionTimeout = seconds;
    }

    public String getAccountCode() {
        return m_accountCode;
    }

    public String getRequestTag() {
        return m_requestTag;
    }

    /** The record's market data is asked again (its fields changed or a listener came). */
    public void resubscribe(Record record) {
        sendRecordSnapshot(record);
    }

    /** As resubscribe, the account's values (position, P&L) being part of the record's fields. */
    public void resubscribeForAccount(Record record, String accountId) {
        sendRecordSnapshot(record);
    }

    public void resubscribeColumns(Record record) {
        sendRecordSnapshot(record);
    }

    public void unsubscribe(String conidEx) {
        sendCancelRequest(conidEx);
    }

    /**
     * Flushes the live records' market data state: a record with listeners (and fields) gets its streaming request
     * (sendRecordSnapshot), one nobody listens to any more its stop request. Callers subscribe listeners without a
     * request first (FundAccountWatcher, the option chain) or have just unsubscribed a list's rows (QuotesSubscription).
     */
    public void sendNullLegs() {
        for (Object item : new ArrayList<Object>(ensureLiveRecords().recordsByKey.entrySet())) {
            Map.Entry e = (Map.Entry) item;
            Record record = (Record) e.getValue();
            if (record.buildMarketRequest() != null) {
                sendRecordSnapshot(record);
            } else {
                sendCancelRequest(record.getConidEx());
            }
        }
    }

    /** The market data of the contract once, for the listener (a snapshot record). */
    public boolean requestSnapshotForRecord(String conidEx, RecordListener listener) {
        return requestSnapshot(conidEx, listener, null);
    }

    public Record createRecord(String conid, String parentConid, String linkKey) {
        return getRecordWithSuffix(new ContractDescriptor(conid), linkKey);
    }

    public Record getRecordWithFlags(ContractDescriptor contract, app.contract2.SecType secType, String suffix) {
        return getRecordWithSuffix(contract, suffix);
    }

    public boolean isSecureReconnect() {
        ControlConnection connection = m_connection;
        return connection != null && connection.getSettings().isSsl();
    }

    public boolean isReconnectPending() {
        return m_reconnectTask != null;
    }

    public SessionController getActiveSession() {
        return m_loginSession;
    }

    public boolean isReadWriteMode() {
        return m_readWriteMode;
    }

    /** Set from the connect until the authentication step answered. */
    public boolean isAwaitingAuth() {
        return m_awaitingAuth;
    }

    public void setAwaitingAuth(boolean awaitingAuth) {
        m_awaitingAuth = awaitingAuth;
    }

    public void clearAwaitingAuth() {
        m_awaitingAuth = false;
    }

    public boolean isLoggingOut() {
        return m_loggingOut;
    }

    /** Set once the post-login screens (feature intro) may show. */
    public void setLoginFlag(boolean loginFlag) {
        m_loginFlag = loginFlag;
    }

    public boolean getLoginFlag() {
        return m_loginFlag;
    }

    public boolean isLoginFlag() {
        return m_loginFlag;
    }

    public boolean isAccountInitialized() {
        return m_accountsLoaded;
    }

    public String getSecondaryClientId() {
        return m_secondaryClientId;
    }

    public void setSecondaryClientId(String secondaryClientId) {
        m_secondaryClientId = secondaryClientId;
    }

    public String getDisplayName() {
        return m_displayName;
    }

    public void setDisplayName(String displayName) {
        m_displayName = displayName;
    }

    public UserProfile getUserProfile() {
        return m_userProfile;
    }

    public void setUserProfile(UserProfile userProfile) {
        m_userProfile = userProfile;
    }

    public void setLoginStateListener(LoginStateListener listener) {
        setLoginListener(listener);
    }

    /**
     * The finished login may go on into the app (LoginSubscription.finishLoginImpl, its only caller,
     * asks after the logon succeeded): the session is logged in and no logout has started since.
     */
    public boolean isLoginAllowed() {
        return isLoggedIn() && !m_loggingOut;
    }

    /**
     * The login finished (LoginSubscription.finishLoginFlow, before FinishLoginState opens the main
     * screen): no navigation waits for it any more. FinishLoginState skips opening the main screen
     * while one is pending, so setting the flag here kept every login on the login screen.
     */
    public void onLoginFinished() {
        m_navigationPending = false;
    }

    public boolean isNavigationPending() {
        return m_navigationPending;
    }

    public void clearNavigationPending() {
        m_navigationPending = false;
    }

    public boolean isAnalyticsEnabled() {
        return m_cacheManager.isTelemetryEnabled();
    }

    public TelemetryManager2 getTelemetry() {
        return ensureSessionStats();
    }

    /** The live record of the contract an order / trade row names. */
    public Record getRecordFromOrder(app.contract2.ContractDescription2 description) {
        return getRecord(description.getConidEx());
    }

    /** Drops the connection (with or without the logout message) and connects the current session again. */
    public void reconnect(String reason, boolean sendLogout) {
        disconnectWithDefaults(reason, sendLogout);
        shared.app.BaseClient.getInstance().reconnectCurrent();
    }

    // =====================================================================================
    // server requests (helper P1-3): each builds the request class the tree has for it, sends it
    // with sendMessage (which gives it a request id and registers the reply handler under it) and
    // hands the reply to the caller's listener through the reply class that reads it. Each
    // returns the request id; forwardToDispatcher(id) drops the handler.

    /** Order submit / modify "d": the order's tags (Order.serialize); the reply goes to the listener. */
    public String sendOrderRequest(orders.Order order, orders.OrderEventListener listener) {
        return sendMessage(orders.OrderSubmitMessage.createRequestFor(order), new orders.OrderEventForwarder(listener));
    }

    /** Order submit "d" of the order dialog (account, order id, flags, rule sets of the record). */
    public String submitOrderRequest(orders.OrderRecord order, orders.OrderEventListener listener) {
        return sendMessage(orders.OrderSubmitMessage.createRequest(order), new orders.OrderEventForwarder(listener));
    }

    /** Order cancel "F" (one order, or all of the account); the reply as an OrderError. */
    public String sendOrderRequestWithCallback(final orders.OrderError request, final orders.OrdersListener listener) {
        return sendMessage(request, new app.command.ApiRequest() {
            @Override
            public void failWithMessage(String error) {
                listener.onError(error);
            }

            @Override
            public void dispatch(fix.message.ActionContext reply) {
                listener.onResponse(new orders.OrderError(reply));
            }
        });
    }

    /** Order rules "c" of a contract and side; the reply as OrderRulesResponse. */
    public String sendOrderOnce(orders.OrderRulesParams params, final orders.OrderRulesCallback callback) {
        return sendMessage(orders.OrderRequest.fromParams(params), new app.command.ApiRequest() {
            @Override
            public void failWithMessage(String error) {
                callback.onError(error);
            }

            @Override
            public void dispatch(fix.message.ActionContext reply) {
                callback.onRulesReceived(orders.OrderRulesResponse.fromData(reply));
            }
        });
    }

    /**
     * Order status "m" of one order (STATUS_MODE Q, S in simulation). The callback also takes the
     * status messages of the order that come without request id and the unmatched "d" replies
     * (the dispatcher's orderStatusProcessor).
     */
    public String sendOrderCount(Long orderId, boolean simulation, long uniqueId, orders.OrderStatusCallback listener) {
        // retryable: the dispatcher takes only such a callback as its order status processor.
        orders.OrderResponseCallback handler = new orders.OrderResponseCallback(listener, true);
        setCommand(handler);
        return sendMessage(orders.OrderStatus2.create(orderId, simulation, uniqueId), handler);
    }

    /**
     * Order counters "CO" (open / total / pending ... of the trade launchpad). The counters come as
     * "CO" without request id (the dispatcher's cashOrdersProcessor); a null listener unsubscribes
     * (TRANSMIT 1, see CashOrder.create).
     */
    public String sendPortfolioStatus(portfolio.PortfolioListener listener, boolean pendingUpdates) {
        portfolio.RecentQuotesCounters handler = new portfolio.RecentQuotesCounters(listener);
        setCommand(handler);
        return sendMessage(portfolio.CashOrder.create(listener != null, pendingUpdates), listener != null ? handler : null);
    }

    /** Option chain "OD" price series request (type P); the reply to the ExchangeListener. */
    public String sendAccountWatch(chart2.OptionRequest request, chart2.ExchangeListener listener) {
        return sendMessage(request, new chart2.PerformanceChartHandler(listener));
    }

    /** Option chain "OD" expirations request (type E / R). */
    public String sendOrderCancelRequest(chart2.OptionRequest request, chart2.ExpirationsListener listener) {
        return sendMessage(request, new chart2.ExpirationsResponseHandler(listener));
    }

    /** Option chain "OD" contracts of an expiration (type C). */
    public String sendOrderResponse(chart2.OptionRequest request, chart2.ContractsListener listener) {
        return sendMessage(request, new chart2.ContractsResponseHandler(listener));
    }

    /** Option chain "OD" summary (type S). */
    public String sendQuoteRequestWithResult(chart2.OptionRequest request, chart2.SummaryListener listener) {
        return sendMessage(request, new chart2.SummaryResponseHandler(listener));
    }

    /** Option chain "OD" combo identifier of legs and quantities (type I). */
    public String sendContractWith(chart2.OptionRequest request, chart2.MessageListener listener) {
        return sendMessage(request, new chart2.MessageResponseHandler(listener));
    }

    /** Option chain contracts "C" (optionchain.ContractRequest). */
    public String sendSubscribeRequest(optionchain.ContractRequest request, optionchain.ContractCallback callback) {
        return sendMessage(request, new optionchain.ContractReplyHandler(callback));
    }

    /** Scan rules "p" (CONTENT_FLAG); the reply parsed by ScanResultParser. */
    public String sendAccountSummary(boolean flag, app.rules.TextListener listener) {
        return sendMessage(app.rules.ParamRequest.createWithFlag(flag), new app.rules.RecordListenerAdapter(listener));
    }

    /** Disclaimer "S" of one key; the reply's entries to the handler. */
    public String sendDataRequest(app.disclaimer.KeyValue key, app.disclaimer.PendingResponseHandler handler) {
        return sendMessage(app.disclaimer.DisclaimerCommand.fromEntry(key), new app.disclaimer.CustomStringCommand(handler));
    }

    /** Price probabilities "pp" (symbol = server id, time, one CODE per value). */
    public String sendLegsHistory(app.study.ProbabilityCallback callback, String serverId, long time, List<String> codes) {
        return sendMessage(app.study.PriceProbabilityRequest.create(serverId, time, codes), new app.study.ProbabilityCommand(callback));
    }

    /** Estimated price range "ep" (symbol, time). */
    public String sendQuoteRequest(app.study.PriceRangeCallback callback, String symbol, long time) {
        return sendMessage(app.study.EstimatedPriceRequest.create(symbol, time), new app.study.EstimatedPriceRangeCommand(callback));
    }

    /** Contract clarification "cc". */
    public String sendTradeRequest(String symbol, crypto.ContractClarificationOrigin origin, long lastTimestamp,
                                   SecurityEventType securityEventType, orders.OrderType orderType,
                                   ContractDescriptor contract, orders.TimeInForce timeInForce,
                                   clarification.ClarificationListener listener) {
        return sendMessage(clarification.ClarificationRequest.create(symbol, origin, lastTimestamp, securityEventType,
                orderType, contract, timeInForce), new clarification.ClarificationAdapter(listener));
    }

    /** Log line "LM" for the server's log (no reply). */
    public void sendLogMessage(String message, notify.LoggingMessage.Severity severity) {
        sendMessage(notify.LoggingMessage.create(message, null, null, severity), null);
    }

    /**
     * Algo definitions "ad" of a contract (ids = the algos asked for, null for the list; last flag
     * asks for their parameters); the reply as AlgoConfig.
     */
    public String sendOrderList(ContractDescriptor contract, List ids, boolean flag, boolean withParams,
                                orders.OrderCallback callback) {
        return sendMessage(new orders.AdvisorRequest(contract, ids, flag, withParams), new orders.OnceOrderCallback(callback));
    }

    /**
     * Trades "j" (display group, flags, ...); the reply and the later "j" updates without request
     * id (the dispatcher's tradesProcessor) go to the callback.
     */
    public String sendIcRequest(String displayGroup, app.flags.BitMask mask, int size, String accountId,
                                String date, long timestamp, rentenex.MessageCallback callback) {
        rentenex.MessageCallbackAdapter handler = new rentenex.MessageCallbackAdapter(callback);
        setCommand(handler);
        return sendMessage(rentenex.NewOrderMessage.create(displayGroup, mask, size, accountId, date, timestamp), handler);
    }

    /** Trade details "k" of one execution (fields as a bit mask); the reply as a TradeRecord. */
    public String sendMarketDataRequest(String execId, String conid, app.flags.IntFlags fields,
                                        rentenex.TradeCallback callback) {
        return sendMessage(rentenex.QueryMessage.create(execId, conid, fields), new rentenex.TradeCallbackAdapter(callback));
    }

    /** Telemetry event "mt". */
    public String submitRequest(app.tracking.TimestampedRequest event, ResponseHandler handler) {
        return sendMessage(event, handler);
    }

    /**
     * Cloud storage request (a cloud watchlist "SW" or scanner message); its JSON reply or failure
     * goes to the callback through ScannerCallbackAdapter. Returns the request id.
     */
    public String sendCloudMessage(ApiMessage message, fenlemex.ScannerCallbackAdapter.ScannerCallback callback) {
        return sendMessage(message, new fenlemex.ScannerCallbackAdapter(callback));
    }

    /** Cloud watchlist storage "SW" (list, snapshot, save ...); returns the request id. */
    public String sendWatchlistRequest(fenlemex.WatchlistStorageMessage message,
                                       fenlemex.ScannerCallbackAdapter.ScannerCallback callback) {
        return sendCloudMessage(message, callback);
    }

    /** Same as sendWatchlistRequest, for callers that do not keep the request id. */
    public String sendWatchlistMessage(fenlemex.WatchlistStorageMessage message,
                                       fenlemex.ScannerCallbackAdapter.ScannerCallback callback) {
        return sendCloudMessage(message, callback);
    }

    /** Scanner instruments "SD" (filter name, DATA {"options":[ids]}); the JSON reply's instruments. */
    public String sendMessageWithArgs(String filterName, String[] ids,
                                      lookup.parsers.InstrumentsParser.InstrumentsListener listener)
            throws org.json.JSONException {
        return sendMessage(new lookup.parsers.InstrumentsRequest(filterName, ids), new lookup.parsers.InstrumentsParser(listener));
    }

    /** Scanner filters "SD" (filter name); the JSON reply's filters. */
    public String sendMessageWithCallback(String filterName, lookup.parsers.FiltersParser.FiltersListener listener) {
        return sendMessage(new lookup.parsers.FiltersRequest(filterName), new lookup.parsers.FiltersParser(listener));
    }

    /**
     * Account page "AP" (the AccountDataRequest layout, with the page code B / M / F / V in place
     * of its "A"): ACCOUNT_TYPE = page, ACCOUNT_ID, UNSUBSCRIBE false; the reply as
     * AccountSummaryResponse. No request class of its own in the tree.
     */
    public String requestAccountUpdate(Account account, String pageCode, account.AccountListCallback callback) {
        ApiMessage request = new ApiMessage("AP");
        request.init();
        request.addField(FieldTags.ACCOUNT_TYPE.of(pageCode));
        request.addField(FieldTags.ACCOUNT_ID.of(account.getAccountId()));
        request.addField(FieldTags.UNSUBSCRIBE.of(false));
        return sendMessage(request, new account.AccountListenerAdapter(callback));
    }

    /**
     * Risk messages of an order ticket ("XR", messages.PrivateMessageTypes): CONID_EX = the record key,
     * ACCOUNT_ID; the reply's RISK_PRIMARY_MESSAGE / RISK_SECONDARY_MESSAGE / ACCOUNT_ID to the listener.
     * A null key stops them for the account (UNSUBSCRIBE, no reply expected).
     */
    public String sendOrderWithRequest(String recordKey, Account account, final orders.MessageListener listener) {
        ApiMessage request = new ApiMessage(messages.PrivateMessageTypes.RISK_MESSAGES);
        if (recordKey != null) {
            request.addField(FieldTags.CONID_EX.of(recordKey));
        } else {
            request.addField(FieldTags.UNSUBSCRIBE.of(true));
        }
        if (account != null) {
            request.addField(FieldTags.ACCOUNT_ID.of(account.getAccountId()));
        }
        return sendMessage(request, listener == null ? null : new app.command.ApiRequest() {
            @Override
            public void failWithMessage(String message) {
                listener.onFail(message);
            }

            @Override
            public void dispatch(fix.message.ActionContext context) {
                fix.message.SettingsStore fields = context.getFields();
                listener.onMessages(FieldTags.RISK_PRIMARY_MESSAGE.getString(fields),
                        FieldTags.RISK_SECONDARY_MESSAGE.getString(fields), FieldTags.ACCOUNT_ID.getString(fields));
            }
        });
    }

    /**
     * Named configurations ("XC", messages.PrivateMessageTypes): one NAME per ConfigItem; the reply's
     * repeated NAME / STATUS / DATA rows as ConfigItems, null on failure.
     */
    public String sendScannerRequest(List items, final request.ResponseListener listener) {
        ApiMessage message = new ApiMessage(messages.PrivateMessageTypes.CONFIGS);
        for (Object item : items) {
            message.addField(FieldTags.NAME.of(((request.ConfigItem) item).getName()));
        }
        return sendMessage(message, new app.command.ApiRequest() {
            @Override
            public void failWithMessage(String reason) {
                listener.onResponse(null);
            }

            @Override
            public void dispatch(fix.message.ActionContext context) {
                fix.message.SettingsStore rows = fix.message.MessageUtil.parseRepeating(context.getText());
                utils.StringVector names = (utils.StringVector) rows.get(FieldTags.NAME.getId());
                utils.StringVector statuses = (utils.StringVector) rows.get(FieldTags.STATUS.getId());
                utils.StringVector data = (utils.StringVector) rows.get(FieldTags.DATA.getId());
                List result = new ArrayList();
                for (int i = 0; names != null && i < names.size(); i++) {
                    result.add(new request.ConfigItem(names.getItem(i),
                            statuses != null && i < statuses.size() ? statuses.getItem(i) : null,
                            data != null && i < data.size() ? data.getItem(i) : null));
                }
                listener.onResponse(result);
            }
        });
    }

    /**
     * Calendar spreads of a future ("XS", messages.PrivateMessageTypes): CONID_EX = conid@exchange; the
     * reply's DATA JSON read by jsontree.ModelNodes into its sections (chain.SectionData).
     */
    public String sendFundRequest(String conidEx, final spreadapi.SpreadListener listener) {
        ApiMessage message = new ApiMessage(messages.PrivateMessageTypes.FUTURE_SPREADS);
        message.addField(FieldTags.CONID_EX.of(conidEx));
        return sendMessage(message, new app.command.ApiRequest() {
            @Override
            public void failWithMessage(String reason) {
                listener.onFailure(reason);
            }

            @Override
            public void dispatch(fix.message.ActionContext context) {
                String json = FieldTags.DATA.getString(context.getFields());
                try {
                    listener.onSuccess(new jsontree.ModelNodes.RootNode(1, new org.json.JSONObject(json)).toList());
                } catch (org.json.JSONException e) {
                    listener.onFailure("Invalid spreads data: " + e.getMessage());
                }
            }
        });
    }

    /** Contract adjustments "ca" (dividends) of a contract; the reply's adjustments, possibly none, to the callback. */
    public String sendTagRequest(String conId, final java.util.function.Consumer<List<dividends.ContractAdjustment>> callback) {
        return sendMessage(app.contract3.ContractAdjustmentRequest.create(conId),
                new app.contract3.ContractAdjustmentHandler(adjustments -> callback.accept((List<dividends.ContractAdjustment>) adjustments)));
    }

    /** The industries list ("XI", messages.PrivateMessageTypes); its JSON reply to the target. */
    public String sendLegRequest(app.contract2.ForwardMessage.ForwardTarget target) {
        return sendMessage(new ApiMessage(messages.PrivateMessageTypes.INDUSTRIES), new app.contract2.ForwardMessage(target));
    }

    /** The swap holdings' companies ("XH", messages.PrivateMessageTypes); its JSON reply to the target. */
    public String sendTradingMessage(app.contract2.RelayMessage.RelayTarget target) {
        return sendMessage(new ApiMessage(messages.PrivateMessageTypes.SWAP_COMPANIES), new app.contract2.RelayMessage(target));
    }

    /** The bond filter groups of an issuer ("XB", messages.PrivateMessageTypes), parsed into BondFilter.Group. */
    public String sendContractRequest(String issuerCode, final contract.ContractUtils.ContractCallback callback) {
        ApiMessage message = new ApiMessage(messages.PrivateMessageTypes.BOND_FILTERS);
        message.addField(FieldTags.ISSUER.of(issuerCode));
        return sendMessage(message, new app.contract2.RelayMessage(new app.contract2.RelayMessage.RelayTarget() {
            @Override
            public void onJson(org.json.JSONObject json, fix.message.ActionContext context) {
                List groups = new ArrayList();
                org.json.JSONArray array = json.optJSONArray("groups");
                for (int i = 0; array != null && i < array.length(); i++) {
                    org.json.JSONObject group = array.optJSONObject(i);
                    if (group != null) {
                        groups.add(contract.BondFilter.Group.parse(group.optString("id"), group.optString("label"), group.optString("values")));
                    }
                }
                callback.onSuccess(groups, json.optBoolean("nonTradable"));
            }

            @Override
            public void onText(String text) {
                callback.onFailure(text);
            }
        }));
    }

    /** The private-label contacts ("XP", messages.PrivateMessageTypes): url links and phone links. */
    public String sendSearchRequest(final app.contract.ContractCallback callback) {
        return sendMessage(new ApiMessage(messages.PrivateMessageTypes.PRIVATE_LABEL_CONTACTS), new app.contract2.RelayMessage(new app.contract2.RelayMessage.RelayTarget() {
            @Override
            public void onJson(org.json.JSONObject json, fix.message.ActionContext context) {
                callback.onResult(contactLinks(json.optJSONArray("links"), false), contactLinks(json.optJSONArray("phones"), true));
            }

            @Override
            public void onText(String text) {
                callback.onMessage(text);
            }
        }));
    }

    private static List contactLinks(org.json.JSONArray array, boolean phones) {
        List links = new ArrayList();
        for (int i = 0; array != null && i < array.length(); i++) {
            org.json.JSONObject item = array.optJSONObject(i);
            if (item != null) {
                String key = item.optString("key");
                String text = item.optString("text");
                String url = item.optString("url");
                links.add(phones ? api.LinkItem.ofPhone(key, text, url, "private_label") : api.LinkItem.ofUrl(key, text, url, "private_label"));
            }
        }
        return links;
    }

    /** The handler of the session's logon (bootstrap) exchange; null before the first login. */
    public LoginSessionHandler getBootstrapHandler() {
        return m_loginHandler;
    }

    private style.StyleController m_styleController;

    /** The book rows' style store of the session (AlraFen panels request their rows' styles through it). */
    public synchronized style.StyleController ensureOptionBuffer() {
        if (m_styleController == null) {
            m_styleController = new style.StyleController();
        }
        return m_styleController;
    }

    // ---- MTA (alert) settings the server sends with the alerts: defaults per condition type
    // (MTA_DEFAULTS) and the time zones alerts may use (MTA_TIMEZONES, ';'-separated).

    private volatile String m_mtaDefaults;
    private volatile String m_mtaTimezones;
    private app.mta2.StrategySettings m_strategySettings;

    /** Keeps the MTA defaults and time zones the alert carries (AlertsUtility.saveAlertContact). */
    public synchronized void applySettings(alerts.AlertInfo alert) {
        if (alert.getMtaDefaults() != null) {
            m_mtaDefaults = alert.getMtaDefaults();
            m_strategySettings = null;
        }
        if (alert.getMtaTimezones() != null) {
            m_mtaTimezones = alert.getMtaTimezones();
        }
    }

    /** The time zones allowed for alerts; null before any arrived. */
    public utils.StringVector getTagList() {
        String zones = m_mtaTimezones;
        return zones == null ? null : new utils.StringVector(zones.split(";"));
    }

    /** The user's MTA defaults, parsed once per received MTA_DEFAULTS. */
    public synchronized app.mta2.StrategySettings ensureUserSettings() {
        if (m_strategySettings == null) {
            m_strategySettings = new app.mta2.StrategySettings(m_mtaDefaults);
        }
        return m_strategySettings;
    }

    // ---- scanner runs: the scanner message "v" (app.rules.ScannerRequest); the reply's ROW_ID rows
    // are loaded by app.rules.ScannerManager.

    private volatile String m_scannerRequestId;

    /** Scanner run "v" of a scanner's content: SERVER_NAME = its name, DATA = its content JSON (what ScannerContent.fromJson reads). */
    private static app.rules.ScannerRequest scannerRequest(String name, app.rules.ScannerContent content) {
        app.rules.ScannerRequest request = new app.rules.ScannerRequest();
        request.addField(FieldTags.SERVER_NAME.of(name));
        if (content != null) {
            request.addField(FieldTags.DATA.of(content.toJson().toString()));
        }
        return request;
    }

    /** Sends a scanner run; the reply's rows (with its title and subtitle) or failure texts go to the callbacks. */
    private String sendScanner(app.rules.ScannerRequest request, final java.util.function.Consumer<app.rules.ScannerManager> onRows,
                               final java.util.function.Consumer<String[]> onStrings) {
        m_scannerRequestId = sendMessage(request, new app.rules.ListenerAdapter(new app.rules.ResultListener() {
            @Override
            public void onStrings(String[] response) {
                onStrings.accept(response);
            }

            @Override
            public void onDetails(app.rules.ScannerRequest result) {
                app.rules.ScannerManager rows = new app.rules.ScannerManager();
                rows.load(result);
                onRows.accept(rows);
            }
        }));
        return m_scannerRequestId;
    }

    /** Runs the scanner content; its result rows as a list. Returns the request id. */
    public String sendInfoRequest(app.rules.ScannerContent content, final app.rules.ListListener listener) {
        return sendScanner(scannerRequest(content.getName(), content), rows -> listener.onList(rows.getRecords()), listener::onStrings);
    }

    /** Runs the scanner content; its rows as one group under the reply's title and subtitle. */
    public String sendInfoCommand(app.rules.ScannerContent content, final app.rules.GroupListener listener) {
        return sendScanner(scannerRequest(content.getName(), content), rows -> listener.onGroup(rows.getTitle(), rows.getSubtitle(), rows.getRecords()), listener::onStrings);
    }

    /** Runs the scanner the server knows by this name; its rows as one group. */
    public String requestScanner(String scannerName, final app.rules.GroupListener listener) {
        return sendScanner(scannerRequest(scannerName, null), rows -> listener.onGroup(rows.getTitle(), rows.getSubtitle(), rows.getRecords()), listener::onStrings);
    }

    /** Stops the last scanner run: "v" with UNSUBSCRIBE for its request id; its handler is dropped. */
    public void cancelAccountInfo() {
        String requestId = m_scannerRequestId;
        m_scannerRequestId = null;
        if (requestId != null) {
            app.rules.ScannerRequest cancel = new app.rules.ScannerRequest();
            cancel.addField(FieldTags.REQUEST_ID.of(requestId));
            cancel.addField(FieldTags.UNSUBSCRIBE.of(true));
            sendMessage(cancel, null);
            Dispatcher dispatcher = dispatcher();
            if (dispatcher != null) {
                dispatcher.removeCommand(requestId);
            }
        }
    }

    /** Contract clarification "cc" of one clarification type for a contract (by conid). */
    public String sendMessageLegacy(String clarificationType, int conid, clarification.ClarificationListener listener) {
        return sendMessage(clarification.ClarificationRequest.create(clarificationType, null, 0L, null, null,
                new ContractDescriptor(String.valueOf(conid)), null), new clarification.ClarificationAdapter(listener));
    }
}
