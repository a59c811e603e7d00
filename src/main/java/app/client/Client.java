/*
 * Runs the app's login session as one shared client on top of Control: it picks the server,
 * starts, redirects, reconnects and logs out connections, and reacts to login, logout and
 * disconnect events. A login starts in login, which posts a LoginTask to the worker thread. After
 * an SSL probe, DeferredConnect and ContinueLoginRunnable call continueLogin on that worker, which
 * enqueues the connect, and startLogin hands the login to Control with a feature bitmask. Every
 * connection parameter built here comes from connectionParamsFor, which prefers the chosen farm
 * and then the stored redirect host, so redirectTo and reconnectCurrent steer later connects by
 * writing or clearing that host. State shared across calls is the current UserSession kept by
 * BaseClient, loginStartTime, the halted alerts list and the per-login caches that onLoggedIn,
 * onLoggedOut and onDisconnected set up or reset.
 */
package app.client;

import android.app.Activity;
import android.content.Context;

import app.activity.base.BaseActivityController;
import app.contract2.TextCallback;

import app.notify2.CapabilitySet;

import com.connection.auth2.AuthMethod;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.connect.BaseConnectLogic;
import com.connection.connect.CommunicationFailure;
import com.connection.connect.Connection;
import com.connection.connect.ConnectionController;
import com.connection.connect.ConnectionParams;
import com.connection.connect.Environment2;

import control.AllowedFeatures;
import control.ContractKey;
import control.Control;
import control.DisconnectParams;
import control.LinksCacheManager;
import control.LogoffReason;
import control.LoginTelemetryBase;

import app.config.AppServices;
import app.config.DialogFactory;

import app.currency.AvailableCurrenciesManager;
import app.currency.CashPositionsManager;
import app.currency.CurrencyIncrementManager;
import app.currency.ExchangeRateManager;

import db.RequestCache;

import app.flags.BitMask;
import app.flags.ResultListener;

import login.PermissionInfoRequest;
import login.ResponseCodes;
import login.UserCredentials;

import app.logo.PartitionDataCache;

import app.net.CqeManager;

import app.quotes.RolloverProcessor;

import app.activity.base.BaseActivity;
import sab.gt.app.TwsApp;
import app.shared.activity.base.ActivityStateHost;
import app.shared.activity.base.RoRwSwitchLogic;
import app.shared.activity.login.BaseLoginLogic;
import shared.app.BaseClient;
import shared.app.ConnectionStatusHandler;
import shared.app.FeatureManager;
import shared.app.MiscUrlChecker;
import shared.app.WorkerThreadManager;
import app.shared.persistent.AppConfig;
import app.shared.persistent.MiscUrlStorage;
import app.shared.persistent.SharedPersistentStorage;
import app.shared.persistent.TokenStorage;
import app.shared.recurringinvestment.RecurringInvestmentManager;
import app.shared.ui.table.BaseTableAdapter;
import app.shared.util.MobileTool;
import app.shared.util.NotificationHelper;

import session.UserSession;

import app.listeners.SettingsStore;

import app.alratix.ShutdownPlatform;

import ssoserver.RestWebAppSsoParamsMgr;
import ssoserver.SsoAction;

import telemetry.TradingViewTelemetryHolder;

import text.CoreUtils;
import text.StatusMessage;

import app.auth.token.StTokenController;

import app.user.UserStorageInitializer;

import utils.AsyncLogger;
import utils.DebugSettings;
import utils.FeaturesHelper;
import utils.MessageUtils;

import webdriver.RestWebAppDescriptor;
import webdriver.RestWebAppType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Client extends BaseClient {
    /**
     * Feature ids that startLogin passes to buildLoginFeatureList and then sends to Control.login
     * as a BitMask. responseCode144 is not in this list because startLogin appends it only when
     * the cache manager allows multiple accounts.
     */
    public static final Integer[] DEFAULT_LOGIN_FIELDS = {
            ResponseCodes.responseCode4, ResponseCodes.responseCode6, ResponseCodes.responseCode7,
            ResponseCodes.responseCode8, ResponseCodes.responseCode9, ResponseCodes.responseCode1,
            ResponseCodes.responseCode3, ResponseCodes.responseCode10, ResponseCodes.responseCode11,
            ResponseCodes.responseCode5, ResponseCodes.responseCode0,
            ResponseCodes.responseCode18, ResponseCodes.responseCode19, ResponseCodes.responseCode21,
            ResponseCodes.responseCode20, ResponseCodes.responseCode14, ResponseCodes.responseCode23,
            ResponseCodes.responseCode34, ResponseCodes.responseCode35, ResponseCodes.responseCode37,
            ResponseCodes.responseCode38, ResponseCodes.responseCode41, ResponseCodes.responseCode42,
            ResponseCodes.responseCode48, ResponseCodes.responseCode57, ResponseCodes.responseCode58,
            ResponseCodes.responseCode46, ResponseCodes.responseCode43, ResponseCodes.responseCode39,
            ResponseCodes.responseCode52, ResponseCodes.responseCode50, ResponseCodes.responseCode31,
            ResponseCodes.responseCode49, ResponseCodes.responseCode45, ResponseCodes.responseCode53,
            ResponseCodes.responseCode54, ResponseCodes.responseCode60, ResponseCodes.responseCode61,
            ResponseCodes.responseCode36, ResponseCodes.responseCode63, ResponseCodes.responseCode62,
            ResponseCodes.responseCode68, ResponseCodes.responseCode71, ResponseCodes.responseCode74,
            ResponseCodes.responseCode51, ResponseCodes.responseCode73, ResponseCodes.responseCode72,
            ResponseCodes.responseCode75, ResponseCodes.responseCode79, ResponseCodes.responseCode78,
            ResponseCodes.responseCode76,
            ResponseCodes.responseCode87, ResponseCodes.responseCode85, ResponseCodes.responseCode89,
            ResponseCodes.responseCode90, ResponseCodes.responseCode91, ResponseCodes.responseCode95,
            ResponseCodes.responseCode98, ResponseCodes.responseCode100,
            ResponseCodes.responseCode113, ResponseCodes.responseCode123, ResponseCodes.responseCode122,
            ResponseCodes.responseCode129,
            ResponseCodes.responseCode121, ResponseCodes.responseCode134, ResponseCodes.responseCode130,
            ResponseCodes.responseCode137,
            ResponseCodes.responseCode86, ResponseCodes.responseCode140, ResponseCodes.responseCode139,
            ResponseCodes.responseCode141,
            ResponseCodes.responseCode136,
            ResponseCodes.responseCode145, ResponseCodes.responseCode150, ResponseCodes.responseCode154,
            ResponseCodes.responseCode81, ResponseCodes.responseCode159, ResponseCodes.responseCode158,
            ResponseCodes.responseCode161,
            ResponseCodes.responseCode32
    };
    /**
     * Created eagerly when the class loads, so the constructor registers its listeners with
     * Control at that point; getInstance and instance both return this object.
     */
    public static final Client INSTANCE = new Client();
    /**
     * Age of the last snapshot beyond which startLogin resets the session's farm name: 20 minutes,
     * or 1,200,000 ms. A snapshot taken 25 minutes earlier (1,500,000 ms) triggers the reset; one
     * taken 10 minutes earlier does not.
     */
    public static final long FARM_RESET_INTERVAL_MS = TimeUnit.MINUTES.toMillis(20L);
    /**
     * Static and set once, so AsyncLogger.flushSimple runs only on the first continueLogin call
     * in the process.
     */
    public static boolean tradingInitDone;

    /**
     * Registered as Control's connection listener in the constructor; getSessionListener hands out
     * this same object.
     */
    public final ConnectionStatusHandler sessionListener;
    /**
     * The one login subscription of this client, returned by getConnection, getLoginSubscription
     * and loginManager alike; the constructor registers it as Control's login session.
     */
    public final LoginSubscription connectionManager;

    /**
     * Posted by showLoginDialog when haltedTradingContinue is true. It reloads the web view of a
     * regular session, then logs out and disconnects with a logout message sent to the server.
     */
    public final Runnable enableRedirectRunnable = new Runnable() {
        @Override
        public void run() {
            refreshIfLoggedIn();
            logoutAndDisconnect(new DisconnectParams().setSendLogoutMsg(true));
        }
    };
    /**
     * The variant showLoginDialog posts otherwise; it differs only in sending no logout message.
     */
    public final Runnable disableRedirectRunnable = new Runnable() {
        @Override
        public void run() {
            refreshIfLoggedIn();
            logoutAndDisconnect(new DisconnectParams().setSendLogoutMsg(false));
        }
    };
    /**
     * Set at the start of each continueLogin. LoginTask drops a new connect attempt made less than
     * a second after it, and getLoginTimestamp exposes it.
     */
    public long loginStartTime;
    /**
     * A RolloverProcessor built once; onLoggedIn installs it on Control and onLoggedOut removes it
     * again.
     */
    public final ResultListener accountListener;
    /**
     * Null until setUpgradeUrl is called; while it is null, startUpgrade only logs an error.
     */
    public String upgradeUrl;
    /**
     * Halted-data texts collected by the contract halt listener, in arrival order and without
     * duplicates. This class adds to it only on the UI thread, and its getters hand out the live
     * list, not a copy.
     */
    public final List haltedAlerts = new ArrayList<>();

    /**
     * Builds the listeners before registering them with Control. Internal builds use
     * the impact login subscription (app.alratix.ShutdownPlatform) in place of LoginSubscription.
     */
    public Client() {
        final Control control = Control.getInstance();
        control.getCacheManager();
        final boolean isInternal = AllowedFeatures.isInternalBuild();
        this.sessionListener = new ConnectionStatusHandler(this);
        this.connectionManager = (isInternal ? new ShutdownPlatform(this) : new LoginSubscription(this));
        getControl().setConnectionListener(this.sessionListener);
        getControl().setLoginSession(this.connectionManager);
        // Control's contract halt listener. Each text is recorded once in haltedAlerts, and the
        // halted-data dialog is then shown on the current screen's UI thread. With no current
        // activity the text is dropped, and isReady reports false in that case.
        final TextCallback textCallback = new TextCallback() {
            @Override
            public void onText(final String text) {
                final Activity activity = DialogFactory.getCurrentActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!Client.this.haltedAlerts.contains(text)) {
                                Client.this.haltedAlerts.add(text);
                            }
                            // Only BaseActivity screens refresh their halted alert view before the
                            // dialog opens; other activities just show the dialog.
                            if (activity instanceof BaseActivity) {
                                ((BaseActivity) activity).updateHaltedAlertIfNeeded();
                            }
                            activity.showDialog(BaseActivityController.DIALOG_HALTED_DATA);
                        }
                    });
                }
            }

            @Override
            public boolean isReady() {
                return DialogFactory.getCurrentActivity() != null;
            }
        };
        getControl().setContractHaltListener(textCallback);
        this.accountListener = new RolloverProcessor();
    }

    public static Client getInstance() {
        return Client.INSTANCE;
    }

    public static Client instance() {
        return Client.INSTANCE;
    }

    /** The login and connection state machine of the session. */
    @Override
    public LoginSubscription getConnection() {
        return this.connectionManager;
    }

    /**
     * Uses useOverride false. createConnectionParams goes through this form, while
     * getConnectionParams and getCurrentConnectionParams pass true.
     */
    public static ConnectionParams connectionParamsFor(final Environment2 environment) {
        return connectionParamsFor(environment, false);
    }

    /**
     * The server chosen in the login options (FARM, "base@host:port") is passed along when set;
     * else the stored redirect host, so an earlier redirect keeps steering new connections until
     * it is cleared.
     */
    public static ConnectionParams connectionParamsFor(final Environment2 environment, final boolean useOverride) {
        // The farm wins whenever CoreUtils.isNotEmpty holds for it, so an empty farm falls through
        // to the redirect host. The environment is normalized before createParams sees it.
        final String farm = BaseClient.getUserStorage().getFarm();
        final String host = CoreUtils.isNotEmpty(farm) ? farm : BaseClient.getUserStorage().getSettingIfNotNearest(AppConfig.getRedirectHostKey(BaseClient.getInstance()));
        return BaseClient.getConnectLogic().createParams(Environment2.normalize(environment), host, useOverride);
    }

    /**
     * Decides on the calling thread whether the target host needs SSL and sets Control's forced
     * relogin flag from that. The session setup itself runs later as a LoginTask on the worker
     * thread.
     */
    @Override
    public void login(final UserCredentials login, final Environment2 environment) {
        BaseLoginLogic.logNetworkInfo(this.getContext());
        final ConnectionParams connectionParams = this.getConnectionParams(environment);
        final String hostPort = connectionParams.getHostPort();
        final boolean shouldUseSsl = AppConfig.instance.shouldUseSsl(hostPort);
        Control.getInstance().setForceRelogin(shouldUseSsl);
        final LoginTask loginTask = new LoginTask(this, login, environment);
        WorkerThreadManager.getWorker().post(loginTask);
    }

    @Override
    public void onReady() {
    }

    /**
     * True only for a regular session; plain and applicant sessions are reported by isLiveSession
     * and isSecondaryLive instead.
     */
    @Override
    public boolean isLoggedIn() {
        return BaseClient.isRegularSession(this.getSession());
    }

    @Override
    public void postTask(final Runnable runnable) {
        WorkerThreadManager.getWorker().post(runnable);
    }

    /**
     * True when a regular or an applicant session exists and the cache manager also reports itself
     * fully ready; a session alone is not enough.
     */
    @Override
    public boolean isFullyLoggedIn() {
        return (this.isSecondaryLive() || this.isLoggedIn()) && getControl().getCacheManager().isFullyReady();
    }

    /**
     * Reconnects to the server of the current login type; it is a no-op when there is no session.
     */
    @Override
    public void reconnectCurrent() {
        final UserSession session = this.getSession();
        if (session == null) {
            return;
        }
        // Clearing the stored redirect host leaves connectionParamsFor with only the farm, so a
        // previous redirect no longer steers this connect or later ones.
        BaseClient.getUserStorage().setRedirectHost(this, null);
        BaseClient.getConnectLogic().reset();
        final ConnectionParams connectionParamsFor = this.createConnectionParams();
        this.setServerName(connectionParamsFor.getName());
        // Login completion is reset before showLoginProgress, so the progress shown reflects a
        // login that has not completed yet.
        this.resetLoginCompleted();
        this.connectionManager.showLoginProgress(this.isLiveSession(), this.isLoginCompleted());
        getControl().enqueueConnect(connectionParamsFor);
    }

    @Override
    public boolean isLiveSession() {
        return BaseClient.isPlainSession(this.getSession());
    }

    /**
     * Needs a session and a connected Control; otherwise it only logs an error. The new session
     * takes the secondary token, keeps the old timestamp and the connected and paper flags, and is
     * forced to PROD. startLogin(true) then resets the auth keys before logging in again.
     */
    @Override
    public void switchToReadWrite(final UserCredentials secondaryToken) {
        final UserSession session = this.getSession();
        if (session == null || !getControl().isConnected()) {
            MessageUtils.logError("Unable to switch to RW!");
            return;
        }
        this.setSession(new UserSession(secondaryToken, session.getTimestamp(), false, Environment2.PROD, session.isConnected(), session.isPaperConnected()), true);
        this.startLogin(true);
    }

    /**
     * Undoes what onLoggedIn set up: it removes the rollover processor, clears the login callback
     * and the request cache, drops the feature token and telemetry, and clears stored settings.
     * updateListenersState receives true here and false in resetConnectionState.
     */
    @Override
    public void onLoggedOut() {
        if (MessageUtils.hasExtLog()) {
            MessageUtils.logInfo("Client.onLoggedOut");
        }
        final Control instance = Control.getInstance();
        instance.setRolloverProcessor(null);
        instance.onLoginCallback(null);
        instance.updateListenersState(true);
        RequestCache.clear();
        FeatureManager.INSTANCE.clearToken();
        TradingViewTelemetryHolder.disable();
        SettingsStore.clearAll();
    }

    /**
     * Null unless the session is regular, so plain and applicant sessions report no login name.
     */
    @Override
    public String getLoggedLogin() {
        final UserSession session = this.getSession();
        if (BaseClient.isRegularSession(session)) {
            return session.getUser().getLogin();
        }
        return null;
    }

    @Override
    public ConnectionParams getConnectionParams(final Environment2 environment2) {
        return connectionParamsFor(environment2, true);
    }

    /** The login screen is up: the login counts as started. */
    public void registerLoginActivity(final Activity loginActivity) {
        // onDisconnected considers a reconnect only while these counters are active.
        this.connectionManager.setLoginStarted(true);
        this.connectionManager.getCounters().setActive(true);
    }

    public void resetSession() {
        this.resetLoginCompleted();
    }

    /**
     * Reloads the subscription's web view, where refreshConnectionInfo calls refresh on it
     * instead. Both do nothing unless the session is regular.
     */
    public final void refreshIfLoggedIn() {
        if (this.isLoggedIn()) {
            this.connectionManager.getWebViewManagerInstance().getWebView().reload();
        }
    }

    /**
     * Requires a regular session plus a live-ready cache; isConnectedLive asks for a cache-ready
     * state instead.
     */
    @Override
    public boolean isPrimaryLive() {
        return this.isLoggedIn() && getControl().getCacheManager().isLiveReady();
    }

    public ConnectionStatusHandler getSessionListener() {
        return this.sessionListener;
    }

    /**
     * Logs in again with the current session and keeps its auth keys, since resetTokens is false.
     */
    @Override
    public void relogin() {
        this.startLogin(false);
    }

    /**
     * Second half of a login, reached through ContinueLoginRunnable on the worker thread. It
     * records the start time, marks the given session disconnected, resets the auth keys and
     * closes the async logs. It then drops any existing connection and enqueues a connect with
     * parameters for the current login type.
     */
    public final void continueLogin(final UserSession userSession, final UserCredentials userCredentials, final Environment2 type, final boolean disableSeamless) {
        this.loginStartTime = System.currentTimeMillis();
        final Control control = Control.getInstance();
        userSession.markDisconnected();
        AuthenticationHandler.resetCurrentAuthKeys();
        if (AsyncLogger.getInstance() != null) {
            AsyncLogger.getInstance().closeAll();
            if (!Client.tradingInitDone) {
                AsyncLogger.getInstance().flushSimple();
                Client.tradingInitDone = true;
            }
        }
        control.clearOverrideUsername();
        // With a live connection, the old one is closed without a logout message, and a fresh
        // session is set from the credentials with Control's logged-in state and disableSeamless.
        if (control.isConnected()) {
            this.logoutAndDisconnect(new DisconnectParams().setSendLogoutMsg(false));
            this.setSession(new UserSession(userCredentials, false, type, control.isLoggedIn(), disableSeamless), false);
        }
        // The web view refresh happens before the params are built, and only for a regular
        // session.
        this.refreshConnectionInfo();
        final ConnectionParams connectionParamsFor = this.createConnectionParams();
        MessageUtils.logDebug("continueLogin() createConnectionParams() = " + connectionParamsFor);
        this.setServerName(connectionParamsFor.getName());
        control.enqueueConnect(connectionParamsFor);
        // Saved table sorts are cleared after the connect is enqueued, so tables start unsorted
        // for the new login.
        BaseTableAdapter.clearSavedSorts();
    }

    @Override
    public ConnectionParams getCurrentConnectionParams() {
        return connectionParamsFor(this.getLoginType(), true);
    }

    /**
     * Params for the current login type with useOverride false; see getLoginType for how the
     * session kind maps to an environment.
     */
    public final ConnectionParams createConnectionParams() {
        return connectionParamsFor(this.getLoginType());
    }

    @Override
    public boolean isSecondaryLive() {
        return BaseClient.isApplicantSession(this.getSession());
    }

    @Override
    public void onAccountUpdate(final String account, final String displayName, final long lastAccessTimeMillis) {
        this.getLoginSubscription().startReconnect(account, displayName, lastAccessTimeMillis);
    }

    /**
     * Requires a regular session and a cache-ready state.
     */
    @Override
    public boolean isConnectedLive() {
        return this.isLoggedIn() && getControl().getCacheManager().isCacheReady();
    }

    /**
     * Hands the login for the current session to Control. With resetTokens true the current auth
     * keys are dropped first. With false they are kept, and a session that is neither competing
     * nor connected is refreshed with touch.
     */
    public void startLogin(final boolean resetTokens) {
        final UserSession session = this.getSession();
        if (session != null && !session.isCompete() && !session.isConnected() && !resetTokens) {
            session.touch();
        }
        final StringBuilder sb = new StringBuilder("Login to ");
        // The log line is written even without a session, reading "Login to null", and the method
        // then returns before any login.
        sb.append(session);
        final boolean seamlessEnabled = this.isSeamlessEnabled();
        if (seamlessEnabled) {
            sb.append("[disabled redirect for session]");
        } else if (BaseClient.getUserStorage().isNearestServerDisabled()) {
            sb.append("[disabled redirect via. config]");
        }
        MessageUtils.logWithFlag(sb.toString(), true);
        // Login progress is shown only while Control is already connected.
        if (getControl().isConnected()) {
            this.connectionManager.showLoginProgressMessage(this.isLiveSession(), this.isLoginCompleted(), resetTokens);
        }
        if (session == null) {
            return;
        }
        if (resetTokens) {
            AuthenticationHandler.resetCurrentAuthKeys();
        }
        final UserCredentials user = session.getUser();
        final List loginFeatureIds = this.buildLoginFeatureList(Client.DEFAULT_LOGIN_FIELDS);
        if (BaseClient.getControl().getCacheManager().isMultiAccountAllowed()) {
            loginFeatureIds.add(ResponseCodes.responseCode144);
        }
        final BitMask fromIds = BitMask.fromIds(loginFeatureIds);
        final CapabilitySet buildClientInfo = this.buildClientInfo();
        final long lastSnapshotTime = getControl().getLastSnapshotTime();
        // A zero snapshot time never triggers the farm reset; see FARM_RESET_INTERVAL_MS for the
        // threshold. The snapshot time is cleared afterwards in every case, so the next login
        // measures from a new snapshot.
        if (lastSnapshotTime > 0L && System.currentTimeMillis() - lastSnapshotTime > FARM_RESET_INTERVAL_MS) {
            this.resetFarmName(session);
        }
        getControl().resetLastSnapshotTime();
        // The last argument is true only for a DEMO session while MiscUrlStorage reports a
        // read-only demo. The competing flag, the farm and the seamless flag pass through from the
        // session and client.
        getControl().login(user, session.getTimestamp(), session.isCompete(), UserStorageInitializer.isFirstTimeUser(user), session.getFarm(), this.isLoginCompleted(), seamlessEnabled, WorkerThreadManager.getWorker(), fromIds, resetTokens, StTokenController.lifetimeMinutes, buildClientInfo, session.getConnection() == Environment2.DEMO && MiscUrlStorage.isReadOnlyDemo());
    }

    /**
     * Moves the login to serverHost. It marks the attempt failed in telemetry and completed,
     * stores the host so later connectionParamsFor calls use it while no farm is set, and tears
     * down the current connection without a logout message or telemetry. It reconnects only after
     * an SSL probe of the new host.
     */
    public final void redirectTo(final String serverHost) {
        MessageUtils.logWithFlag("Client.redirect to " + serverHost, true);
        LoginTelemetryBase.getInstance().onFail();
        this.markLoginCompleted();
        BaseClient.getUserStorage().setRedirectHost(this, serverHost);
        getControl().logoutAndDisconnect(new DisconnectParams().setSendLogoutMsg(false).setReportTelemetry(false).setCleanCompetitionFlag(false).setRedirect(true));
        getControl().getConnection().destroy(Connection.CompletionCallback.NONE);
        this.connectionManager.showLoginProgress(this.isLiveSession(), this.isLoginCompleted());
        final Runnable continueRedirect = new Runnable() {
            // Guards against the probe calling back more than once: only the first run connects,
            // and later runs log an error and return.
            public boolean called = false;

            @Override
            public void run() {
                if (this.called) {
                    MessageUtils.logError("continueRedirect callback was already called - skipping");
                    return;
                }
                this.called = true;
                MessageUtils.logInfo("continueRedirect after ssl check");
                // The forced relogin flag follows the SSL need of the new host, as in login. The
                // host is set on the connect logic before the params are built from it.
                Control.getInstance().setForceRelogin(AppConfig.instance.shouldUseSsl(serverHost));
                Client.getConnectionLogic().setHost(serverHost);
                final ConnectionParams connectionParams = Client.createConnectionParamsOf(Client.this);
                MessageUtils.logDebug("redirect ConnectionParams: " + connectionParams);
                Client.this.setServerName(connectionParams.getName());
                settingsForRedirect().enqueueConnect(connectionParams);
            }
        };
        MessageUtils.logDebug("Checking conman ssl on " + serverHost + " before continue redirect login.");
        MiscUrlChecker.checkSslWithPathProbe(serverHost, true, continueRedirect);
    }

    /**
     * Only a PROD session can switch to tokens; otherwise it returns false with the session
     * unchanged. On success the session is replaced by its token-carrying copy, the auth state
     * gets the tokens, and the current auth keys are reset.
     */
    @Override
    public boolean switchToTokens(final LoadedTokenDataList loadedTokenDataList) {
        final UserSession session = this.getSession();
        if (session == null || session.getConnection() != Environment2.PROD) {
            MessageUtils.logError("Unable to switch to tokens!" + session);
            return false;
        }
        this.setSession(session.withTokens(loadedTokenDataList), true);
        getAuthState().onTokens(loadedTokenDataList);
        AuthenticationHandler.resetCurrentAuthKeys();
        return true;
    }

    /**
     * Checks in order: a plain session gives DELAYED, an applicant session gives FROZEN, and
     * anything else, including no session, gives RESTRICTED.
     */
    public ContractKey getAuthMode() {
        if (this.isLiveSession()) {
            return ContractKey.DELAYED;
        }
        if (this.isSecondaryLive()) {
            return ContractKey.FROZEN;
        }
        return ContractKey.RESTRICTED;
    }

    /**
     * Opens the url through the subscription carried in authParams when there is one, otherwise
     * through this client's login subscription, and returns that call's result.
     */
    @Override
    public boolean performLogin(final String host, final boolean reuse, final String title, final boolean maximizeIfDesktop, final SsoAction ssoAction, final RestWebAppSsoParamsMgr.SSOTypeForWebApps ssoType, final MobileTool.MobileAuthParams authParams) {
        ActivityStateHost subscription;
        if (authParams != null) {
            subscription = authParams.getSubscription();
        } else {
            subscription = null;
        }
        return (subscription == null ? this.getLoginSubscription() : subscription).openUrlWithOptions(host, reuse, title, maximizeIfDesktop, ssoAction, ssoType, authParams);
    }

    @Override
    public boolean loginWithMenuItems(final String url, final List displayRules) {
        final Activity activity = AppServices.currentActivity();
        // Without a screen on top the url still opens in the app, without the rules.
        if (activity == null) {
            return openUrl(url, true);
        }
        this.getLoginSubscription().startUrlActivity(activity, url, false, null, null, null, displayRules);
        return true;
    }

    /**
     * Maps the session kind to the environment used for params. A plain session gives FREE, an
     * applicant session gives DEMO, and a regular session or no session gives PROD.
     */
    public final Environment2 getLoginType() {
        Environment2 environment2 = Environment2.PROD;
        if (this.isLiveSession()) {
            environment2 = Environment2.FREE;
        } else if (this.isSecondaryLive()) {
            environment2 = Environment2.DEMO;
        }
        return environment2;
    }

    /**
     * Posts one of the two logout runnables to the worker, chosen by haltedTradingContinue, and
     * tells the subscription that startup is done with the given reason.
     */
    @Override
    public void showLoginDialog(final boolean didShow, final boolean haltedTradingContinue, final LogoffReason logoffReason) {
        final WorkerThreadManager.Worker worker = WorkerThreadManager.getWorker();
        if (haltedTradingContinue) {
            worker.post(this.enableRedirectRunnable);
        } else {
            worker.post(this.disableRedirectRunnable);
        }
        this.connectionManager.onStartupDone(didShow, logoffReason);
    }

    public List getHaltedAlertsList() {
        return this.haltedAlerts;
    }

    public final void refreshConnectionInfo() {
        if (this.isLoggedIn()) {
            this.connectionManager.getWebViewManagerInstance().getWebView().refresh();
        }
    }

    /**
     * Logs in again after the session was lost. Without a session, startup is only reported done.
     * With a stored password the password relogin runs. Without one, the user goes through a full
     * authentication relogin on the current screen.
     */
    @Override
    public void refreshSession() {
        final UserSession session = this.getSession();
        if (session == null) {
            this.connectionManager.onStartupDone(true, null);
            return;
        }
        final UserCredentials user = session.getUser();
        if (user != null && CoreUtils.isNotEmpty(user.getPasswordText())) {
            MessageUtils.logWithFlag("Client.reloginLive with PWD", true);
            this.reloginWithPassword(user);
            return;
        }
        MessageUtils.logWithFlag("Client.reloginLive without PWD, ask for PWD", true);
        RoRwSwitchLogic.startFullAuthRelogin(DialogFactory.getCurrentActivity());
    }

    public boolean hasLoginData() {
        return this.getSession() != null;
    }

    /**
     * Requires a regular or an applicant session; plain sessions and no session give false.
     */
    public boolean isLoggedInOrDemo() {
        final UserSession session = this.getSession();
        return BaseClient.isRegularSession(session) || BaseClient.isApplicantSession(session);
    }

    /**
     * Enqueues a connect for the current login type. reloginWithPassword posts it to the worker
     * after installing the new session, so the params reflect that session.
     */
    public final void applyLiveParams(final Control control) {
        final ConnectionParams connectionParamsFor = this.createConnectionParams();
        MessageUtils.logDebug("reloginLive ConnectionParams: " + connectionParamsFor);
        control.enqueueConnect(connectionParamsFor);
    }

    public long getLoginTimestamp() {
        return this.loginStartTime;
    }

    @Override
    public LoginSubscription getLoginSubscription() {
        return this.connectionManager;
    }

    /**
     * True only when shared storage exists and has a pst key, and its token store holds a valid
     * token whose user name equals the logged login.
     */
    public boolean hasPreferredAccount() {
        final SharedPersistentStorage instance = SharedPersistentStorage.getInstance();
        final String loggedLogin = this.getLoggedLogin();
        TokenStorage pstStorage = null;
        if (instance != null) {
            pstStorage = instance.getPstStorage();
        }
        return instance != null && instance.hasPstKey() && pstStorage != null && pstStorage.hasValidToken() && CoreUtils.stringsEqual(loggedLogin, pstStorage.getToken().getUserName());
    }

    @Override
    public Context getContext() {
        return TwsApp.getInstance().getApplicationContext();
    }

    /** The user confirmed taking over the session another login competes for. */
    public void confirmCompetition() {
        resumeLogin();
    }

    /** The user's accounts run the impact experience. */
    public boolean isImpactUser() {
        return AllowedFeatures.isImpactAccount();
    }

    /** There is a screen to open from the menu (NavMenuBlankActivity.openDestinationActivity): logged in or demo. */
    public boolean hasDestination() {
        return isLoggedInOrDemo();
    }

    /**
     * Marks the session as competing before relogin, so startLogin does not touch it and
     * Control.login receives the competing flag. Without a session nothing happens.
     */
    public void resumeLogin() {
        final UserSession session = this.getSession();
        if (session != null) {
            session.setCompete(true);
            this.relogin();
        }
    }

    /**
     * Replaces the current connection with a password login for the same login name, environment
     * and farm.
     */
    public void reloginWithPassword(final UserCredentials userCredentials) {
        final Control control = BaseClient.getControl();
        final boolean paper = userCredentials.isPaper();
        // The credentials are rebuilt from login and password only. When their paper flag differs
        // from that of the given credentials, stored paper trading is set to the rebuilt value.
        final UserCredentials user = new UserCredentials(userCredentials.getLogin(), userCredentials.getPasswordText(), null, false);
        if (paper != user.isPaper()) {
            BaseClient.getUserStorage().setPaperTrading(user.isPaper());
            MessageUtils.logWithFlag("Client.reloginLive: force-switchto LIVE mode", true);
        }
        // The old connection is logged out with a logout message but no telemetry, and destroyed,
        // before the caches and auth keys are cleared.
        control.logoutAndDisconnect(new DisconnectParams().setSendLogoutMsg(true).setReportTelemetry(false));
        control.getConnection().destroy(Connection.CompletionCallback.NONE);
        // A password login: the cached token copies of the previous session are not offered again.
        this.getTaskRunner().clearCache();
        this.getTstController().clearCache();
        this.getReadOnlyController().clearCache();
        AuthenticationHandler.resetCurrentAuthKeys();
        final UserSession current = this.getSession();
        // The new session is not connected and keeps the previous session's environment and farm;
        // a current session must exist here.
        final UserSession session = new UserSession(user, false, current.getConnection(), false, false);
        session.setFarm(current.getFarm());
        this.setSession(session, false);
        // The connect is posted rather than run here, so it happens on the worker thread.
        WorkerThreadManager.getWorker().post(new Runnable() {
            @Override
            public void run() {
                Client.this.applyLiveParams(control);
            }
        });
    }

    /**
     * Redirects when s parses as host:port. Any exception from parsing counts as an invalid value:
     * the current server is then reconnected with the stored redirect host cleared, and an error
     * is logged.
     */
    @Override
    public void onRedirectHost(final String s) {
        StatusMessage parseHostPort = null;
        try {
            parseHostPort = BaseConnectLogic.parseHostPort(s);
        } catch (Throwable t) {
        }
        if (parseHostPort != null) {
            this.redirectTo(s);
            return;
        }
        this.reconnectCurrent();
        MessageUtils.logError(String.format("Client.redirect failed->invalid \"host:port\" format \"%s\"", s));
    }

    /**
     * Replaces the session's farm with the name of the current connection params (useOverride
     * true) and ignores a null session. startLogin calls it after a stale snapshot, and
     * onFarmChanged calls it directly.
     */
    public final void resetFarmName(final UserSession userSession) {
        if (userSession == null) {
            return;
        }
        final String name = this.getCurrentConnectionParams().getName();
        MessageUtils.logWithFlag("Farm name reset from " + userSession.getFarm() + " to " + name, true);
        userSession.setFarm(name);
    }

    /**
     * Under the session lock, marks the listeners not ready, shows progress and enqueues a connect
     * for the current login type. onDisconnected uses it for an immediate reconnect.
     */
    public final void resetConnectionState() {
        synchronized (super.sessionLock) {
            getControl().updateListenersState(false);
            this.connectionManager.setProgressVisible(true);
            getControl().enqueueConnect(this.createConnectionParams());
        }
    }

    /**
     * Builds the label from the session id, then "@" and the secondary client id when present,
     * then " / " and the display name when present and different from that id. Example: ids "s1"
     * and "a" with display name "b" give "s1@a / b"; with display name "a" they give "s1@a".
     */
    public void updateLoginLabel() {
        final Control control = BaseClient.getControl();
        final String sessionId = control.getSessionId();
        final StringBuilder sb = new StringBuilder();
        sb.append(sessionId);
        final String secondaryClientId = control.getSecondaryClientId();
        if (CoreUtils.isNotEmpty(secondaryClientId)) {
            sb.append("@");
            sb.append(secondaryClientId);
        }
        final String displayName = control.getDisplayName();
        if (CoreUtils.isNotEmpty(displayName) && !CoreUtils.stringsEqual(displayName, secondaryClientId)) {
            sb.append(" / ");
            sb.append(displayName);
        }
        AppConfig.instance.setLastFarm(sb.toString());
        // The server name is the session id alone, without the extra parts of the stored label.
        this.setServerName(sessionId);
        AppConfig.instance.setServerBuildAndRev(control.getClientId());
    }

    /**
     * Does nothing without a login subscription. With an upgrade url the subscription upgrades and
     * exits to it; otherwise only an error is logged.
     */
    public void startUpgrade() {
        if (this.getLoginSubscription() == null) {
            return;
        }
        if (this.upgradeUrl != null) {
            this.getLoginSubscription().upgradeAndExitTo(this.upgradeUrl);
            return;
        }
        MessageUtils.logError("Can't start upgrade, since URL is undefined.");
    }

    public void setUpgradeUrl(final String upgradeUrl) {
        this.upgradeUrl = upgradeUrl;
    }

    /**
     * Sets up per-login state once the login is reported. It marks the session connected, installs
     * the rollover processor, resets the currency managers and trims the partition cache. It then
     * finishes the subscription's login flow and stores the login time and server permissions
     * before calling the base class.
     */
    @Override
    public void onLoggedIn() {
        if (MessageUtils.hasExtLog()) {
            MessageUtils.logInfo("Client.onLoggedIn");
        }
        // The session is dereferenced without a check, so one must exist when this runs.
        this.getSession().markConnected();
        Control.getInstance().setRolloverProcessor(this.accountListener);
        AvailableCurrenciesManager.INSTANCE.reset();
        ExchangeRateManager.INSTANCE.reset();
        CashPositionsManager.INSTANCE.reset();
        CurrencyIncrementManager.INSTANCE.reset();
        // Drops the model partitions cached before the last daily cutoff.
        final java.util.Date partitionCutoff = PartitionDataCache.instance.getCutoffDate();
        PartitionDataCache.getCache().values().removeIf(entry -> entry.isExpired(partitionCutoff));
        this.connectionManager.onLoggedInFinish();
        BaseClient.getUserStorage().setLastLoginTime(System.currentTimeMillis());
        BaseClient.getUserStorage().setAllowHotbackup(BaseClient.getControl().getCacheManager().isHotBackupAllowed());
        // Nightly permission is copied only while it is stored as false, so once stored as true it
        // is not lowered here.
        if (!BaseClient.getUserStorage().getAllowNightly()) {
            BaseClient.getUserStorage().setAllowNightly(BaseClient.getControl().getCacheManager().isNightlyAllowed());
        }
        BaseConnectLogic.getDefaultLogic().onFailure();
        final boolean loggedIn = this.isLoggedIn();
        // SSO links are requested with both the regular and the applicant flags; CQE services
        // refresh only for a regular session.
        LinksCacheManager.requestSsoLinksOnLogin(loggedIn, this.isSecondaryLive());
        if (loggedIn) {
            CqeManager.getManager().refreshServices();
        }
        TwsApp.getInstance().startOrStopPushService(null);
        // The base class handler runs after this class's own setup and before the permission
        // request, promotion cancelling, recurring investment loading and feature token load.
        super.onLoggedIn();
        PermissionInfoRequest.requestPermissionInfo();
        NotificationHelper.cancelPromotions();
        RecurringInvestmentManager.getInstance().loadAccountsIfNeeded(this.getContext());
        FeatureManager.INSTANCE.loadToken();
    }

    /**
     * True when a session exists whose farm differs from s. s must be non-null, and a session with
     * no farm differs from any s.
     */
    @Override
    public boolean isOtherFarm(final String s) {
        final UserSession session = this.getSession();
        return session != null && !s.equals(session.getFarm());
    }

    /**
     * Reports whether the session is marked connected; no session gives false.
     */
    @Override
    public boolean isSsoLogin() {
        final UserSession session = this.getSession();
        return session != null && session.isConnected();
    }

    /**
     * True when a homepage web app descriptor is known; openPortfolioOnStart skips the portfolio
     * start in that case.
     */
    @Override
    public boolean supportsFeature() {
        return RestWebAppDescriptor.byType(RestWebAppType.HOMEPAGE) != null;
    }

    /**
     * The first screen after login is the portfolio: in the internal (impact) build, whose menu starts
     * with the portfolio when no homepage leads it (ImpactMenuItems), while no screen was saved yet;
     * otherwise the saved screen rules of NavMenuBlankActivity apply.
     */
    public boolean openPortfolioOnStart() {
        if (!isLoggedInOrDemo() || !AllowedFeatures.isInternalBuild() || supportsFeature()) {
            return false;
        }
        app.shared.persistent.PersistentSettingsApi settings = app.shared.persistent.UserPersistentStorage.getInstance();
        // Missing storage counts as nothing saved, so the portfolio opens.
        return settings == null || (settings.getLastActiveActivity() == null && settings.getLastActiveFragment() == null);
    }

    /**
     * Logs the current params and session, skipping whichever is null, and writes nothing if both
     * are missing. The connect logic's onSuccess is called in every case.
     */
    @Override
    public void logConnectionStatus() {
        final ConnectionParams connectionParams = this.getCurrentConnectionParams();
        final StringBuilder sb = new StringBuilder(100);
        if (connectionParams != null) {
            sb.append("Connected to: ");
            sb.append(connectionParams);
            sb.append(";\r\n");
        }
        final UserSession session = this.getSession();
        if (session != null) {
            sb.append("Logged to: ");
            sb.append(session);
            sb.append(";\r\n");
        }
        BaseConnectLogic.getDefaultLogic().onSuccess();
        if (sb.length() != 0) {
            MessageUtils.logWithFlag(sb.toString(), true);
        }
    }

    /**
     * True for a session whose credentials carry a secondary token; the session's user must be
     * non-null.
     */
    @Override
    public boolean isTokenLogin() {
        final UserSession session = this.getSession();
        return session != null && session.getUser().hasSecondaryToken();
    }

    @Override
    public void onDisconnected(final CommunicationFailure communicationFailure) {
        MessageUtils.logWithFlag("Client.onDisconnected() error=" + communicationFailure, true);
        super.onDisconnected(communicationFailure);
        // These resets run on every disconnect, before the checks below, even with no failure or
        // no session.
        FeaturesHelper.getInstance().reset();
        DebugSettings.getInstance().reload();
        RecurringInvestmentManager.getInstance().clear();
        final UserSession session = this.getSession();
        // Without a failure or a session nothing more happens: there is no reconnect and no
        // subscription update.
        if (communicationFailure == null || session == null) {
            return;
        }
        if (MessageUtils.hasExtLog()) {
            MessageUtils.logInfo("Client.onDisconnected from " + communicationFailure.getParams() + ": " + communicationFailure);
        }
        if (communicationFailure.allowReconnect() && this.connectionManager.getCounters().isActive()) {
            // A session whose counters are off (a logout the web app asked for) is not
            // reconnected: it goes the NO_RECONNECT way below.
            // Reconnects immediately when debug settings are enabled or the session was connected.
            // Otherwise the subscription is told about the failure.
            if (DebugSettings.getInstance().isEnabled() || session.isConnected()) {
                this.resetConnectionState();
                return;
            }
            this.connectionManager.onConnectionUpdate(communicationFailure);
        } else {
            if (MessageUtils.isExtLogEnabled()) {
                MessageUtils.logDebug("Disconnected with NO_RECONNECT, noop.");
            }
            this.connectionManager.onConnectionUpdate(communicationFailure);
        }
    }

    @Override
    public void onFarmChanged() {
        this.resetFarmName(this.getSession());
    }

    /**
     * Static accessors over a given client's fields and methods, used by LoginTask,
     * DeferredConnect and ContinueLoginRunnable. haltedAlertsOf returns the live list.
     */
    public static List haltedAlertsOf(final Client client) {
        return client.haltedAlerts;
    }

    public static void triggerRefresh(final Client client) {
        client.refreshIfLoggedIn();
    }

    public static void continueLoginOn(final Client client, final UserSession userSession, final UserCredentials userCredentials, final Environment2 type, final boolean disableSeamless) {
        client.continueLogin(userSession, userCredentials, type, disableSeamless);
    }

    public static ConnectionController getConnectionLogic() {
        return BaseClient.getConnectLogic();
    }

    public static ConnectionParams createConnectionParamsOf(final Client client) {
        return client.createConnectionParams();
    }

    /**
     * Sets the session with the given redirect-disabled flag; LoginTask passes false.
     */
    public static void applyLoginStateOn(final Client client, final UserSession session, final boolean redirectDisabled) {
        client.setSession(session, redirectDisabled);
    }

    public static long getLoginStartTimeOf(final Client client) {
        return client.loginStartTime;
    }

    public static LoginSubscription getConnectionManagerOf(final Client client) {
        return client.connectionManager;
    }

    /**
     * Returns the client's seamless flag, which LoginTask and startLogin log as a redirect
     * disabled for the session.
     */
    public static boolean isSessionRedirectDisabled(final Client client) {
        return client.isSeamlessEnabled();
    }

    /**
     * The four settingsFor methods all return the same Control instance from BaseClient.
     */
    public static Control settingsForLogin() {
        return BaseClient.getControl();
    }

    public static Control settingsForDisplay() {
        return BaseClient.getControl();
    }

    /**
     * Returns the user storage, typed as AppConfig.
     */
    public static AppConfig getPreferences() {
        return BaseClient.getUserStorage();
    }

    public static Control settingsForConnect() {
        return BaseClient.getControl();
    }

    public static Control settingsForRedirect() {
        return BaseClient.getControl();
    }

    // ---- names the callers use

    private android.graphics.Bitmap m_whiteLabelLogo;

    /** A reconnect with new credentials: the current connection is replaced (reloginWithPassword). */
    public void reconnect(final UserCredentials credentials) {
        reloginWithPassword(credentials);
    }

    /** The login flow the login screens start (LoginSubscription.login). */
    public LoginSubscription loginManager() {
        return getConnection();
    }

    /**
     * False when there is no session or no user; otherwise the user's paper flag.
     */
    public boolean isPaperUser() {
        final UserSession session = getSession();
        return session != null && session.getUser() != null && session.getUser().isPaper();
    }

    public boolean dailyPnlEnabled() {
        return BaseClient.getControl().getCacheManager().isAccountDailyPnlEnabled();
    }

    /**
     * The session's connected state follows the server connection (BaseQuotesFragment.checkDataAvailability reads the
     * session right after). Not refreshSession: that logs in again, so every watchlist resume dropped the session.
     */
    public void updateSessionState() {
        final UserSession session = getSession();
        if (session != null) {
            // Follows Control's logged-in flag in both directions, so a dropped server login marks
            // the session disconnected.
            if (getControl().isLoggedIn()) {
                session.markConnected();
            } else {
                session.markDisconnected();
            }
        }
    }

    /**
     * Held in memory only; getWhiteLabelLogo returns the same object, and null until this is
     * called.
     */
    public void setWhiteLabelLogo(final android.graphics.Bitmap logo) {
        m_whiteLabelLogo = logo;
    }

    public android.graphics.Bitmap getWhiteLabelLogo() {
        return m_whiteLabelLogo;
    }
}
