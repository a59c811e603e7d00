/*
 * Coordinates the client's login on Android: this long-lived subscription takes the callbacks of
 * the authentication layer, keeps the credentials and environment of the current login, and drives
 * a set of inner screen states (progress, two-factor, auth screen, landing, token prompt, upgrade,
 * errors, finish). Credentials go to onLoginSucceeded or onLoginRestored and on to Client.login.
 * The server's reply reaches startLogin, which either finishes at once or first passes through an
 * upgrade prompt. finishLoginImpl then downloads the columns descriptor and runs the startup
 * migration, and finishLoginFlow later starts FinishLoginState, which opens the main UI. Most
 * steps are posted to the WorkerThreadManager thread and UI work is posted back. The inner states
 * stay null until initStates has run, so it must come before any step that uses them.
 */
package app.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import account.AccountRefresher;

import app.config.DialogFactory;

import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.AuthenticationMessageSWTK;
import com.connection.auth2.BaseAuthProcessor;
import com.connection.auth2.BaseAuthTokenSelectProcessor;
import com.connection.auth2.BaseAuthenticationHandler;
import com.connection.auth2.BaseBingoProcessor;
import com.connection.auth2.BasePlatinumProcessor;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.TokenProvider;
import com.connection.auth2.XYZSessionTokenType;
import com.connection.connect.CommunicationFailure;
import com.connection.connect.ConnectionParams;
import com.connection.connect.Environment2;
import com.connection.connect.TokenPromptInfo;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.FirebaseApp;

import text.HttpError;
import text.Logger;

import control.AllowedFeatures;
import control.ConnectionErrorReason;
import control.Control;
import app.config.AppServices;
import control.LinksCacheManager;
import text.CoreUtils;
import control.LoginError;
import control.LoginPerfTracker;
import control.LogoffReason;
import control.UserProfile;

import dialog.LinkProgressDialog;
import dialog.ProgressDialog;

import display.FileFetcher;

import cqe.HttpRequestExecutorProvider;

import lorvavia.LorvaViaLauncher;
import lorvavia.LorvaViaPlatformAccessor;

import chart.ChartImage;

import app.notify2.InboxMessage;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import json.JsonCallback;

import l10n.L10n;

import api.LinkItem;
import api.LinksListener;
import api.LinkType;

import login.AccountInfo;
import login.LoginStateListener;
import login.UpgradeTypes;
import login.UserCredentials;

import messages.Messages;

import app.notify.NotifyManager;

import app.auth.token.AuthCodeHolder;
import app.auth.token.AuthResultHandler;
import app.auth.token.TstAccessController;

import org.json.JSONException;
import org.json.JSONObject;

import app.lorvavia.LorvaViaModel;

import prefs.SessionStore;

import promo.PromoManager;

import quotes.QuoteCache;

import app.network.DelegatingCallback;
import app.network.ServiceRequestBase;

import response.ResponseHeaders;

import app.activity.account.AccountFragment;
import app.activity.base.BaseActivity;
import app.activity.base.CollapseController;
import app.activity.base.PaperAccountHost;
import sab.gt.activity.config.LoginOptionsActivity;
import sab.gt.activity.lorvavia.challenge.LorvaViaChallengeActivity;
import sab.gt.activity.lorvavia.landing.LorvaViaLandingActivity;
import sab.gt.activity.image.WelcomeActivity;
import sab.gt.activity.login.AuthActivity;
import sab.gt.activity.login.BaseFullAccessLoginActivity;
import sab.gt.activity.login.BaseMainLoginActivity;
import sab.gt.activity.login.LoginActivity;
import sab.gt.activity.login.LoginAuthCallback;
import sab.gt.activity.login.LoginErrorBottomSheetDialog;
import sab.gt.activity.login.UnsupportedAccountBottomSheetDialog;
import sab.gt.activity.main.RootContainerActivity;
import app.activity.navmenu.NavMenuBlankActivity;
import app.activity.navmenu.NavMenuMapProvider;
import sab.gt.activity.partitions.CymeRexFragment;
import sab.gt.activity.pdf.PdfContractActivity;
import app.activity.portfolio.PortfolioContainerActivity;
import app.activity.portfolio.PortfolioContainerFragment;
import app.activity.portfolio.PortfolioFragment;
import sab.gt.activity.melneno.restapiwebapp.lens.LensStatesManager;
import sab.gt.app.TwsApp;
import sab.gt.impact.login.HsbcLoginActivity;
import sab.gt.impact.login.ImpactLoginActivity;
import sab.gt.impact.login.ImpactLoginHelpActivity;
import sab.gt.impact.userapplstatus.UserApplicationStateManager;
import app.shared.activity.base.ActivityStateHost;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.base.ConfigMigrationState;
import sab.gt.shared.activity.config.AutoReconnectSyncListener;
import app.shared.activity.login.AuthHost;
import app.shared.activity.login.BaseLoginLogic;
import app.shared.activity.login.LoginListener;
import app.shared.activity.login.MaintenanceManager;
import app.shared.activity.login.NewsLoginConfig;
import shared.app.Analytics;
import shared.app.AppStartupParamsMgr;
import shared.app.AutoLogoutMgr;
import shared.app.BaseClient;
import shared.app.BaseTwsPlatform;
import shared.app.DefaultTradeAccountManager;
import app.shared.persistent.FeatureIntroManager;
import shared.app.FyiCounterHandler;
import shared.app.HostCallbacks;
import shared.app.LoginCancelTracker;
import shared.app.LogoutHelper;
import shared.app.SslCertificateLoginHandler;
import shared.app.StringCallback;
import shared.app.TrustedCertificateStore;
import shared.app.UserDemoMailConfirmation;
import shared.app.WeekendCalendar;
import shared.app.WorkerThreadManager;
import dsa.shared.auth.ADsaManager;
import dsa.shared.auth.AuthTypes;
import sab.gt.shared.auth.token.AuthRegion;
import sab.gt.shared.auth.token.OauthDhRestAPI;
import app.shared.fenlemex.WatchlistToCcpStorageMgr;
import app.shared.chart.ChartPrefsSync;
import app.shared.persistent.AppConfig;
import app.shared.persistent.FeatureIntro;
import app.shared.persistent.PersistentSettingsApi;
import app.shared.persistent.MiscUrlStorage;
import app.shared.persistent.SharedPersistentStorage;
import app.shared.persistent.UserPersistentStorage;
import app.user.UserStorageInitializer;
import app.shared.recurringinvestment.RecurringInvestmentManager;
import portfolio.TradeLaunchpadManager;
import app.shared.ui.TextProgressBar;
import app.shared.ui.component.GuardedWebView;
import sab.gt.shared.ui.tooltip.Tooltip;
import app.shared.util.BaseUIUtil;
import app.shared.util.DirectDebitUtils;
import app.shared.util.ResultCallback;
import app.shared.web.NewsUrls;
import app.shared.web.WebAppParams;

import session.UserSession;

import ssoserver.RestWebAppSsoParamsMgr;
import ssoserver.SsoAction;


import tracking.ScreenTracker;

import utils.ListeningLogger;
import utils.MessageUtils;
import utils.PrefixedLogger;
import utils.StringHelper;
import utils.StringUtils;
import utils.TwsLocalBroadcastObserver;
import utils.WorkerThreadBase;

import webcache.WebCache;

import webdriver.ColumnsDescriptor;
import webdriver.RestWebAppDescriptor;
import webdriver.RestWebAppType;
import webdriver.WebAppDescriptorsMetaData;
import webdriver.WebAppWidgetDescriptor;
import webdriver.WebDrivenCommand;
import webdriver.WebDrivenRequest;

import threads.BaseWorkerThread;

/**
 * Every screen state except ReconnectState is created by initStates, and getSurvivalLevel keeps
 * the subscription alive for the whole process. Callers reach its fields either directly or
 * through the static "...Of(subscription)" accessors below.
 */
public class LoginSubscription extends ActivityStateHost implements HostCallbacks {
    /**
     * Consulted only by finishLoginFlow, to tell LoginPerfTracker whether the screen shown after
     * login counts as a home screen. The set is built when the class loads, so AppServices must
     * already be able to answer mainActivityClass at that point.
     */
    public static final Set homeActivityClasses = new HashSet<>(Arrays.asList(new Class[]{
            AppServices.getInstance().mainActivityClass(), PortfolioContainerActivity.class}));
    /**
     * Consulted only when the last active activity was RootContainerActivity. In that case the
     * last active fragment, not the activity, decides whether the login ended on a home screen.
     */
    public static final Set homeFragmentClasses = new HashSet<>(Arrays.asList(new Class[]{AccountFragment.class,
            AppServices.getInstance().mainFragmentClass(), PortfolioFragment.class, CymeRexFragment.class,
            PortfolioContainerFragment.class}));
    /**
     * Each of these state references is null until the first initStates call creates them all
     * together. Later calls keep the same instances.
     */
    public TwoFactorState twoFactorState;
    public LaunchAuthActivityState launchAuthState;
    public LandingState landingState;
    public ReadTokensState readTokensState;
    public AuthWithPermanentTokenState permanentTokenState;
    public ActivityStateHost.TooltipDialogState errorDialogState;
    public UseSslState useSslState;
    public ProgressDialogState progressState;
    public CompetitionState competitionState;
    public UpgradeState upgradeState;
    public AuthErrorState authErrorState;
    public FinishLoginState finishLoginState;
    /**
     * Cleared by FinishLoginState.runFinishLogin and set again as the last step of
     * FinishLoginState.onActivity, so it stays false while the finish-login screen work is
     * running.
     */
    public boolean mainScreenShown;
    /**
     * A one-shot message: sendPendingRedirect shows it and then nulls it. It is filled by
     * sendMobileAuth (the login-not-allowed or read-only text) and by onConnectionUpdate (a
     * failure's display text).
     */
    public String pendingRedirect;
    public WebAppLaunchState webAppLaunchState;
    /**
     * Exists only while a DH REST login runs. createDhRestApiIfNeeded builds it, and only when
     * dhRestListener exists. destroyDhRestIfNeeded drops it and clears the listener's URL callback
     * and auth code.
     */
    public OauthDhRestAPI dhRestApi;
    /**
     * Set together with connectionType by onLoginSucceeded (PROD) and onLoginRestored (DEMO).
     * AuthErrorState's retry and UseSslState's relogin reuse the pair to log in again.
     */
    public UserCredentials loginInfo;
    public Environment2 connectionType;
    /**
     * The SSO listener registered for the impact user-info call. clearSsoParams unregisters it and
     * nulls the field, and loadImpactUserInfo clears any previous one before it registers a new
     * one.
     */
    public ServiceRequestBase impactUserInfoRequest;
    /**
     * Created on demand by handleLoginError the first time a bottom-sheet login error arrives,
     * then reused with a new reason each time.
     */
    public BottomSheetErrorState bottomSheetErrorState;
    /**
     * Created with the subscription itself, unlike the states of initStates, so storeLoginInfo can
     * start it at any time.
     */
    public ReconnectState reconnectState = new ReconnectState();
    /**
     * A one-shot callback that notifyWebViewsReconnect swaps out and runs. It is volatile because
     * it is set and taken in separate calls without a lock.
     */
    private volatile Runnable reconnectListener;
    /** The login info of the reconnect to iServer under way (storeLoginInfo until notifyWebViewsReconnect); null when none. */
    private volatile AccountInfo pendingReconnectInfo;
    /**
     * Switched on by onLoggedInFinish once a login has completed.
     */
    private final SessionCounters counters = new SessionCounters();
    public boolean loginStarted = false;
    /**
     * Registered with Control by startLogin. The UI reaction to a paper/live switch is posted,
     * while the web-view prompt for a primary change is dispatched right away on the calling
     * thread.
     */
    public final LoginStateListener loginListener = new LoginStateListener() {
        @Override
        public void onStateChanged(boolean isPaperMode, boolean isPrimary) {
            LoginSubscription.this.post(new Runnable() {
                @Override
                public void run() {
                    // Every state change resets the feature intros and clears the session
                    // credentials held by Control before the top screen is examined.
                    FeatureIntroManager.instance.resetIntro();
                    LoginSubscription.getControl().getSessionCredentials().clear();
                    Activity activity = DialogFactory.topActivity();
                    if (activity != null) {
                        // A full-access login screen is simply closed. In paper mode the stack
                        // collapses to the navigation root and the accounts are marked as not
                        // loaded. Otherwise a paper-account host may show its disclaimer.
                        if (activity instanceof BaseFullAccessLoginActivity) {
                            activity.finish();
                        } else if (isPaperMode) {
                            CollapseController.getInstance().collapseToNavigationRoot(activity, null);
                            Control.getInstance().setAccountsLoaded(false);
                        } else if (activity instanceof PaperAccountHost) {
                            ((PaperAccountHost) activity).showPaperAccountDisclaimerDialogIfNeeded();
                        }
                        // Runs after whichever branch above was taken, so any top screen that
                        // listens for auto-reconnect re-reads that preference.
                        if (activity instanceof AutoReconnectSyncListener) {
                            ((AutoReconnectSyncListener) activity).syncAutoReconnectPreference();
                        }
                    }
                }
            });
            if (isPrimary) {
                LoginSubscription.getWebViewManagerOf(LoginSubscription.this)
                        .dispatchPrompt(InboxMessage.createUpdate(isPaperMode));
            }
        }
    };
    /**
     * True from a successful DH REST callback while the progress state was current, until
     * onLoggedInFinish or onFailed clears it. While it is true, startReconnect shows no countdown
     * and setProgressVisible keeps the current progress message.
     */
    public final AtomicBoolean dhLoginInProgress = new AtomicBoolean();
    /**
     * The value isLoginProgressActive reports. onLoginSucceeded clears it, and setAutoReconnect
     * sets it to the new auto-reconnect value.
     */
    public final AtomicBoolean sessionActive = new AtomicBoolean();
    /**
     * Holds the current second-factor processor and the auth dialogs. It is also the AuthHost that
     * getAuthHost returns.
     */
    public final SslCertificateLoginHandler authManager = new SslCertificateLoginHandler(this, this);
    public final Client session;
    public final NotifyManager webViewManager;
    public final DhRestAuthListener dhRestListener;

    /**
     * Registers the certificate listener through a static setter of TrustedCertificateStore. Bad
     * certificates are logged and shown in the auth manager's problem dialog.
     */
    public LoginSubscription(Client session) {
        super(BaseSubscription.SubscriptionKey.LOGIN);
        this.session = session;
        TrustedCertificateStore.setListener(new TrustedCertificateStore.CertificateListener() {
            @Override
            public void onBadCertificate(String hostName, X509Certificate certificate, String message) {
                LoginSubscription.this.logger()
                        .log("certificateProblem for hostName=" + hostName
                        + ", show CertificateProblem dialog.\nCertificate=" + certificate);
                LoginSubscription.getAuthManagerOf(LoginSubscription.this).getProblemDialog()
                        .showForCertificate(hostName, certificate, message);
            }
        });
        // The web-view manager is built before it is added as a Control listener, and
        // dhRestListener exists only in impact-only builds. Without it, startIbrokerDhLogin stops
        // with an error and createDhRestApiIfNeeded does nothing.
        webViewManager = createWebViewManager();
        getAppControl().addListener(webViewManager);
        dhRestListener = AllowedFeatures.isImpactOnly() ? new DhRestAuthListener() : null;
    }

    public static AppConfig getPersistentStorage() {
        return AppConfig.instance;
    }

    private static Control getAppControl() {
        return Control.getInstance();
    }

    public static NotifyManager getWebViewManagerOf(LoginSubscription subscription) {
        return subscription.webViewManager;
    }

    public static AtomicBoolean getDhLoginInProgressOf(LoginSubscription subscription) {
        return subscription.dhLoginInProgress;
    }

    public static AuthWithPermanentTokenState getPermanentTokenStateOf(LoginSubscription subscription) {
        return subscription.permanentTokenState;
    }

    public static Client getSessionOf(LoginSubscription subscription) {
        return subscription.session;
    }

    public static UseSslState getUseSslStateOf(LoginSubscription subscription) {
        return subscription.useSslState;
    }

    public static LandingState getLandingStateOf(LoginSubscription subscription) {
        return subscription.landingState;
    }

    public static UserCredentials getLoginInfoOf(LoginSubscription subscription) {
        return subscription.loginInfo;
    }

    public static Environment2 getConnectionTypeOf(LoginSubscription subscription) {
        return subscription.connectionType;
    }

    public static LaunchAuthActivityState getLaunchAuthStateOf(LoginSubscription subscription) {
        return subscription.launchAuthState;
    }

    public static WebAppLaunchState getWebAppLaunchStateOf(LoginSubscription subscription) {
        return subscription.webAppLaunchState;
    }

    public static OauthDhRestAPI getDhRestApiOf(LoginSubscription subscription) {
        return subscription.dhRestApi;
    }

    public static ProgressDialogState getProgressStateOf(LoginSubscription subscription) {
        return subscription.progressState;
    }

    public static SslCertificateLoginHandler getAuthManagerOf(LoginSubscription subscription) {
        return subscription.authManager;
    }

    /**
     * True when the top activity belongs to the class that getLoginActivityClass picks for this
     * build.
     */
    public static boolean isLoginActivityShown() {
        return CollapseController.isActivityOfClass(DialogFactory.topActivity(), getLoginActivityClass());
    }

    public static UpgradeState getUpgradeStateOf(LoginSubscription subscription) {
        return subscription.upgradeState;
    }

    public static ServiceRequestBase getImpactUserInfoRequestOf(LoginSubscription subscription) {
        return subscription.impactUserInfoRequest;
    }

    public static ActivityStateHost.TooltipDialogState getErrorDialogStateOf(LoginSubscription subscription) {
        return subscription.errorDialogState;
    }

    public static void setMainScreenShown(LoginSubscription subscription, boolean value) {
        subscription.mainScreenShown = value;
    }

    /**
     * Only a BaseMainLoginActivity on top receives the error. Any other screen ignores it.
     */
    public static void showLoginError(HttpError error) {
        Activity activity = DialogFactory.topActivity();
        if (activity instanceof BaseMainLoginActivity) {
            ((BaseMainLoginActivity) activity).onLoginError(error);
        }
    }

    public static void setImpactUserInfoRequest(LoginSubscription subscription, ServiceRequestBase value) {
        subscription.impactUserInfoRequest = value;
    }

    public static void runStartupAction(LoginSubscription subscription, Context context) {
        subscription.runStartupActionImpl(context);
    }

    public static void runFullAuthAction(LoginSubscription subscription, Context context) {
        subscription.runFullAuthActionImpl(context);
    }

    public static void startSsoParamsListener(LoginSubscription subscription, Activity activity) {
        subscription.startSsoParamsListenerImpl(activity);
    }

    public static void runForcedUpgradeExit(LoginSubscription subscription) {
        subscription.justExit();
    }

    public static void runCancelAction(LoginSubscription subscription, Activity activity) {
        subscription.exitForFullAuth(activity);
    }

    /**
     * PDF-contract mode takes precedence over everything else. Otherwise impact builds choose the
     * HSBC screen when isHsbc is set and the impact screen when it is not, and all other builds
     * use LoginActivity. For example, an impact HSBC build outside PDF mode gets
     * HsbcLoginActivity.
     */
    public static Class getLoginActivityClass() {
        if (Control.isPdfContractMode()) {
            return PdfContractActivity.class;
        }
        return AllowedFeatures.isImpact() ? AllowedFeatures.isHsbc() ? HsbcLoginActivity.class
                : ImpactLoginActivity.class : LoginActivity.class;
    }

    public static void notifyWebViewsReconnected(LoginSubscription subscription) {
        subscription.notifyWebViewsReconnect();
    }

    public static void startFinishLoginOf(LoginSubscription subscription) {
        subscription.startFinishLogin();
    }

    /** The login steps stop when the auth processor went away (a logout happened meanwhile). */
    /**
     * The login steps (LoginStepTask) stop when the logged-in session went away meanwhile (a logout).
     * Not the second-factor processor (getAuthProcessor): a login without a second factor never has one.
     */
    public static boolean isAuthProcessorMissing(LoginSubscription subscription) {
        return !getAppControl().isLoggedIn();
    }

    public static void startNewsLoad(LoginSubscription subscription) {
        subscription.loadNewsBaseUrl();
    }

    /** Impact builds: the impact (lens) settings of the account are requested once logged in. */
    public static void startImpactSetup(LoginSubscription subscription) {
        // Does nothing when no current account exists yet or the build is not an impact build.
        account.Account current = getControl().getCurrentAccount();
        if (AllowedFeatures.isImpact() && current != null) {
            LensStatesManager.getInstance().requestImpactSettings(TwsApp.getInstance(), current.getId());
        }
    }

    /** A new login shows the chart exchange time zone banner again ("not until next login" ends). */
    public static void resetPersistentState(LoginSubscription subscription) {
        // peekInstance may return null before user storage exists, and then the banner flag is
        // left as it is.
        UserPersistentStorage storage = UserPersistentStorage.peekInstance();
        if (storage != null) {
            storage.setDoNotShowChartBannerUntilNextLogin(false);
        }
    }

    public static void startPreloadHomepage(LoginSubscription subscription) {
        subscription.preloadHomepage();
    }

    public static void runBaseLogicNext(LoginSubscription subscription) {
        subscription.baseLogicNext();
    }

    public static boolean isLoginNotAllowedOf(LoginSubscription subscription) {
        return subscription.isLoginNotAllowed();
    }

    public static void startWhiteLabelCheckOf(LoginSubscription subscription) {
        subscription.startWhiteLabelCheck();
    }

    public static void loadImpactUserInfoOf(LoginSubscription subscription) {
        subscription.loadImpactUserInfo();
    }

    public static void clearPersistentLoginOf(LoginSubscription subscription) {
        subscription.clearPersistentLogin();
    }

    public static void launchLoginUi(LoginSubscription subscription, Activity activity) {
        subscription.openNavMenu(activity);
    }

    public static void clearImpactRequest(LoginSubscription subscription) {
        subscription.clearSsoParams();
    }

    public static void upgradeAndExitOf(LoginSubscription subscription, String url) {
        subscription.upgradeAndExit(url);
    }

    public static AppConfig getStorage() {
        return getPersistentStorage();
    }

    public static Control getControl() {
        return getAppControl();
    }

    public static Class getLoginActivityClassOf(LoginSubscription subscription) {
        return getLoginActivityClass();
    }

    public static Intent buildLoginIntent(Context context, Class activityClass, WebAppParams params) {
        return ActivityStateHost.createWebAppIntent(context, activityClass, params);
    }

    public static Intent buildUriIntent(Uri uri) {
        return ActivityStateHost.createUriIntent(uri);
    }

    /** The bound state while the login waits for authentication (two-factor / auth screen), else null. */
    public ActivityStateHost.AbstractState getLoginState() {
        // Returns null for any other bound state, including no state at all.
        ActivityStateHost.AbstractState state = getBoundState();
        return state != null && (state == launchAuthState || state == twoFactorState) ? state : null;
    }

    /** The two-factor choice starts over: its result and challenge are cleared for the next run. */
    public void resetTwoFactorState() {
        // Sets result back to resultUnspecified (-1). TwoFactorState.onShow logs an error for that
        // value unless execute sets a real result first.
        TwoFactorState state = twoFactorState;
        if (state != null) {
            state.result = state.resultUnspecified;
            state.challenge = null;
            state.verifier = null;
        }
    }

    public static ActivityStateHost.AbstractState getBoundStateOf(LoginSubscription subscription) {
        return subscription.getBoundState();
    }

    /** The session's connection is up (the auth protocol runs only then; AutoLogoutMgr restores only when it is down). */
    @Override
    public boolean isConnected() {
        return Control.getInstance().isConnected();
    }

    @Override
    public NotifyManager getWebViewManagerInstance() {
        return webViewManager;
    }

    /**
     * The processor lives in authManager, so reads and writes here and there refer to the same
     * value.
     */
    public BaseAuthProcessor getAuthProcessor() {
        return authManager.authProcessor();
    }

    /**
     * True only for a token-select processor, after asking the handler to select the second factor
     * again. handleLoginError uses this to reconnect instead of logging off when the error has no
     * message.
     */
    public boolean handleTwoFactorAuth() {
        if (authManager.authProcessor() instanceof BaseAuthTokenSelectProcessor) {
            AuthenticationHandler.reselectSecondFactor();
            return true;
        }
        return false;
    }

    public final void setAuthProcessor(BaseAuthProcessor value) {
        authManager.setAuthProcessor(value);
    }

    public final void clearLoginResponseState() {
    }

    @Override
    public AuthHost getAuthHost() {
        return authManager;
    }

    /**
     * Ignored during a DH login. Otherwise it shows the progress state with a countdown. A
     * deadline of -1 shows the text without a countdown (see updateView).
     */
    public void startReconnect(String message, String altMessage, long deadline) {
        if (!dhLoginInProgress.get()) {
            setProgressVisible(true);
            progressState.setCountdownMessage(message, altMessage, deadline);
        }
    }

    public void setLoginProgressActive(boolean loginProgressActive) {
        progressState.setLoginProgressActive(loginProgressActive);
    }

    /**
     * The only step is resetting the navigation-menu map. finishLoginFlow calls it before telling
     * Control that login finished.
     */
    public void dismissLoginScreens() {
        NavMenuMapProvider.INSTANCE.reset();
    }

    /**
     * The text is shown once through the error-dialog state and then dropped, so a second call
     * shows nothing.
     */
    public void sendPendingRedirect() {
        if (CoreUtils.isNotEmpty(pendingRedirect)) {
            errorDialogState.showMessageText(pendingRedirect);
            pendingRedirect = null;
        }
    }

    @Override
    public void registerListener(BaseAuthenticationHandler.AuthConfig authConfig) {
        authManager.onAuthResult(authConfig);
    }

    /**
     * The connection's timeout watchdog is paused while tokens are read and the user is prompted.
     * finishTokenSelection and the prompt's deliver callback resume it.
     */
    @Override
    public void onSessionEvent(TokenProvider request) {
        Control.getInstance().getConnection().getTimeoutWatchdog().pause();
        // setTokenRequest starts ReadTokensState, whose onActivity loads the tokens and passes
        // them to AuthWithPermanentTokenState.request.
        readTokensState.setTokenRequest(request);
    }

    public void setLoginStarted(boolean value) {
        loginStarted = value;
    }

    /**
     * The progress message is reset on show and hide unless a DH login is in progress, so a DH
     * flow keeps its own text.
     */
    public void setProgressVisible(boolean visible) {
        progressState.setVisible(visible, !dhLoginInProgress.get());
    }

    @Override
    public boolean isReady() {
        return BaseTwsPlatform.isReady();
    }

    @Override
    public boolean isMainScreenShown() {
        return mainScreenShown;
    }

    public boolean isLoginStarted() {
        return loginStarted;
    }

    public void showProgressMessage(String progressMessage) {
        errorDialogState.showMessageText(progressMessage);
    }

    @Override
    public boolean isSessionValid() {
        return session.getAuthState().isValid();
    }

    @Override
    public UserCredentials getLoginInfo() {
        return loginInfo;
    }

    /**
     * The extra tells NavMenuBlankActivity to skip its feature-intro check. FinishLoginState
     * reaches this through launchLoginUi.
     */
    public final void openNavMenu(Activity activity) {
        Intent intent = new Intent(activity, NavMenuBlankActivity.class);
        intent.putExtra("sab.gt.skip_check.feature.intro", true);
        activity.startActivity(intent);
    }

    @Override
    public boolean isOffline() {
        // An expired session token counts as offline whatever the app's network state says.
        if (isTokenExpired()) {
            return true;
        }
        return utils.AppState.instance.isOffline();
    }

    /**
     * Requires the worker thread. A build without dhRestListener logs an error and stops. The
     * states are initialised before the progress is shown because setProgressVisible needs
     * progressState, and the URL callback is stored for onAuthorizationStarted.
     */
    public void startIbrokerDhLogin(StringCallback loginUrlCallback) {
        if (WorkerThreadManager.getWorker() == null) {
            return;
        }
        if (dhRestListener == null) {
            logger().err("startIbrokerDhLogin failed since misconfigured");
            return;
        }
        initStates();
        setProgressVisible(true);
        DhRestAuthListener.setAuthUrlListenerOf(dhRestListener, loginUrlCallback);
        // The DH start itself runs on the worker thread.
        WorkerThreadManager.post(() -> sendAuthCodeToDhRest());
    }

    @Override
    public void reconnect() {
        // A reconnect takes the same route as a login error: startMobileAuth, then
        // handleLoginError, with ConnectionErrorReason.RECONNECT as the error.
        startMobileAuth(ConnectionErrorReason.RECONNECT, new MobileAuthParams());
    }

    public final void createDhRestApiIfNeeded() {
        if (dhRestApi == null && dhRestListener != null) {
            // The API is told to use its non-production mode whenever AppConfig does not report a
            // production build.
            dhRestApi = new OauthDhRestAPI(!AppConfig.instance.isProduction(), dhRestListener);
        }
    }

    /**
     * The field is read once into a local, then the listener is removed from the REUTERS2 SSO type
     * and the field is cleared.
     */
    public final void clearSsoParams() {
        ServiceRequestBase request = this.impactUserInfoRequest;
        if (request != null) {
            RestWebAppSsoParamsMgr.removeListener(RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, request);
            this.impactUserInfoRequest = null;
        }
    }

    @Override
    public void disconnect() {
        WatchlistToCcpStorageMgr.resetState();
        clearSsoParams();
    }

    @Override
    public boolean isPending() {
        // Pending while disconnected, or at any time auto login is enabled.
        return !Control.getInstance().isConnected() || AppConfig.instance.isAutoLoginEnabled();
    }

    @Override
    public void onAuthCodeReceived(AuthCodeHolder authCode) {
        if (WorkerThreadManager.getWorker() == null) {
            return;
        }
        if (progressState == null) {
            initStates();
        }
        setProgressVisible(true);
        WorkerThreadManager.post(() -> handleAuthCode(authCode));
    }

    public FyiCounterHandler createStartupParams() {
        return new FyiCounterHandler();
    }

    public void upgradeAndExitTo(String url) {
        // Opens the URL through ActivityStateHost.openUrl. upgradeAndExit calls this before it
        // exits the app.
        openUrl(url, false, null);
    }

    public void destroyDhRestLater() {
        WorkerThreadManager.post(() -> destroyDhRestIfNeeded());
    }

    /**
     * The URL is opened first so the upgrade page is already launched when justExit finishes the
     * top activity and exits the platform.
     */
    public final void upgradeAndExit(String url) {
        logger().log("upgradeAndExit() url=" + url, true);
        upgradeAndExitTo(url);
        justExit();
    }

    @Override
    public BaseSubscription.SurvivalLevel getSurvivalLevel() {
        return BaseSubscription.SurvivalLevel.KEEP_FOREVER;
    }

    /** The login screens' login: as onLoginSucceeded. */
    public void login(UserCredentials credentials) {
        onLoginSucceeded(credentials);
    }

    /**
     * Always logs in against PROD and stores the credentials for later relogins. sessionActive is
     * cleared after Client.login is called.
     */
    public void onLoginSucceeded(UserCredentials credentials) {
        loginInfo = credentials;
        Environment2 type = connectionType = Environment2.PROD;
        Client.getInstance().login(credentials, type);
        sessionActive.set(false);
    }

    @Override
    public void onDemoMailState(UserDemoMailConfirmation confirmation) {
        authManager.addConfirmation(confirmation);
        Activity activity = activity();
        if (activity instanceof LoginActivity) {
            ((LoginActivity) activity).onDemoEmailStateUpdated();
        } else {
            logger().log("Demo email state arrived while Login screen is not on top", true);
        }
    }

    public void showAuthError(HttpError error) {
        startMobileAuth(error, new MobileAuthParams());
    }

    /**
     * Steps: log the error; then either reconnect (empty message with a token-select processor) or
     * log off with LOGIN_ERROR. After that, show the error UI unless the session is connected with
     * valid credentials. Last, post the error to a main login screen.
     */
    public final void handleLoginError(HttpError error, boolean force, MobileAuthParams params) {
        logger().err(new ConnectionErrorReason(error, "LoginListener.error: "));
        // A null error also counts as an empty message, so it can lead to the reconnect path as
        // well.
        if ((error == null || CoreUtils.isEmpty(error.message())) && handleTwoFactorAuth()) {
            logger().log(String.format(".error='%s' when 2-nd Factor Selection - reconnection", error), true);
            Control.getInstance().reconnect("2-factor authentication", false);
        } else {
            LogoutHelper.logoffWithParams(LogoffReason.LOGIN_ERROR, force, error, params);
        }
        UserSession userSession = Client.getInstance().getCurrentSession();
        LoginError loginError = null;
        // The session's credentials count as valid once the session logged in with them (connected);
        // the typed user of a refused login is not (else a wrong password showed nothing).
        UserCredentials credentials = userSession != null && userSession.isConnected() ? userSession.getUser() : null;
        // A connected session with valid credentials suppresses the dialogs, because the login
        // itself worked. A refused login falls through to the error UI.
        if (credentials == null || !credentials.isValid()) {
            // LoginError.fromCode maps the HTTP error code. Codes it marks as bottom-sheet errors
            // show the unsupported-account sheet instead of the auth error dialog.
            if (error != null) {
                loginError = LoginError.fromCode(error.code());
            }
            if (loginError != null && loginError.isBottomSheetError()) {
                if (bottomSheetErrorState == null) {
                    bottomSheetErrorState = new BottomSheetErrorState();
                }
                BottomSheetErrorState sheet = bottomSheetErrorState;
                sheet.reason = loginError;
                sheet.start();
            } else {
                // The shown flag is !force. Coming from startMobileAuth, force is true only when
                // the login screen is not on top, so with the login screen showing the flag is
                // true.
                authErrorState.showAuthErrorAsync(error, !force);
            }
        }
        // Posted rather than called, so the login screen receives the error after the state
        // changes above are queued.
        post(() -> showLoginError(error));
    }

    public void showErrorMessage(String message) {
        showAuthError(new ConnectionErrorReason(message));
    }

    @Override
    public void setLoginStage(int stage) {
        progressState.addProgress(stage, 30);
    }

    public final void runStartupActionImpl(Context context) {
        // The startup action comes from the current BaseClient. Without one, nothing runs.
        ResultCallback action = BaseClient.current().startupAction();
        if (action != null) {
            action.onResult(context);
        }
    }

    /**
     * Order of checks: a pending full auth runs at once. A finishing activity hands the work to a
     * different, non-finishing top screen. A live context receives the client's action. No context
     * only logs an error.
     */
    public final void runFullAuthActionImpl(Context context) {
        BaseClient client = BaseClient.current();
        if (client.isFullAuthPending()) {
            client.runFullAuth();
        } else if (context instanceof Activity && ((Activity) context).isFinishing()) {
            // the security code screen that ends the login: the asking screen takes it when it shows (BaseActivity.onPostResume),
            // or now if it already shows again
            Activity top = DialogFactory.topActivity();
            // The recursive call receives a top activity that is not finishing, so it never enters
            // this branch again and the recursion goes at most one level deep.
            if (top != null && top != context && !top.isFinishing()) {
                runFullAuthActionImpl(top);
            } else {
                logger().log(". FullAuth is handed on to the next screen shown.");
            }
        } else if (context != null) {
            // An Intent in first is sent as a local broadcast. Otherwise a callback in second is
            // run with the context. If both are null, nothing happens.
            Pair pair = client.fullAuthAction();
            if (pair.first != null) {
                LocalBroadcastManager.getInstance(context).sendBroadcast((Intent) pair.first);
            } else if (pair.second != null) {
                ((ResultCallback) pair.second).onResult(context);
            }
        } else {
            logger().err(". FullAuth will not be executed due context missed.");
        }
    }

    @Override
    public void startMobileAuth(HttpError error, MobileAuthParams params) {
        // A non-empty internal error from ADsaManager replaces the incoming error for logging and
        // display. params still records the original error.
        String internalError = ADsaManager.internalError();
        if (params != null) {
            params.setError(error);
        }
        handleLoginError(!CoreUtils.isEmpty(internalError)
                ? new ConnectionErrorReason(internalError, "auth:internal error") : error, !isLoginActivityShown(),
                params);
    }

    /**
     * While login timing is tracked, the home-screen check uses the visible activity. If that
     * activity is a main login screen, it uses the activity and fragment saved in user storage
     * instead. For example, a saved RootContainerActivity with AccountFragment counts as home.
     */
    public void finishLoginFlow() {
        if (LoginPerfTracker.getInstance().isTracking()) {
            Activity top = DialogFactory.topActivity();
            Class topClass = top != null ? top.getClass() : null;
            Class secondTopClass = null;
            if (top instanceof BaseMainLoginActivity) {
                PersistentSettingsApi storage = UserPersistentStorage.getInstance();
                topClass = storage != null ? storage.getLastActiveActivity() : null;
                if (storage != null) {
                    secondTopClass = storage.getLastActiveFragment();
                }
            }
            if (topClass != null) {
                if (topClass.equals(RootContainerActivity.class)) {
                    LoginPerfTracker.getInstance().setHomeScreen(homeFragmentClasses.contains(secondTopClass));
                } else {
                    LoginPerfTracker.getInstance().setHomeScreen(homeActivityClasses.contains(topClass));
                }
            }
        }
        // The tracker's end, the nav-map reset and Control.onLoginFinished all come before
        // FinishLoginState starts.
        LoginPerfTracker.getInstance().loginFinished();
        dismissLoginScreens();
        getAppControl().onLoginFinished();
        FinishLoginState.runFinishLoginOf(finishLoginState);
    }

    public final NotifyManager createWebViewManager() {
        return new NotifyManager(this, createStartupParams());
    }

    @Override
    public boolean isTokenExpired() {
        return session.isTokenExpired();
    }

    /**
     * The listener removes itself from REUTERS2 on both error and success, so each request is
     * answered at most once. The received parameters are only logged here.
     */
    public final void startSsoParamsListenerImpl(Activity activity) {
        RestWebAppSsoParamsMgr.ISsoParametersListener ssoListener = new RestWebAppSsoParamsMgr.ISsoParametersListener() {
            @Override
            public void onSsoError(String message, RestWebAppSsoParamsMgr.ISsoParametersListener.ErrorCode code) {
                LoginSubscription.this.logger().err(".preLoadHomepage SSO error occured: " + message);
                RestWebAppSsoParamsMgr.removeListener(RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, this);
            }

            @Override
            public void onSsoParams(RestWebAppSsoParamsMgr.SsoParams ssoParams) {
                LoginSubscription.this.logger()
                        .log(".preLoadHomepage SSO params received. Params validity: " + ssoParams.isValid());
                RestWebAppSsoParamsMgr.removeListener(RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, this);
            }
        };
        RestWebAppSsoParamsMgr.requestParams(activity, RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, ssoListener);
    }

    @Override
    public XYZSessionTokenType getSessionTokenType() {
        return session.getAuthState().getTokenType();
    }

    /**
     * Each call clears the current state and the auth processor. The states are created only on
     * the first call, and a non-null errorDialogState marks that this has already happened.
     */
    public void initStates() {
        clearStateAndNotify(null);
        setAuthProcessor(null);
        if (errorDialogState != null) {
            return;
        }
        errorDialogState = new InvalidLoginState();
        useSslState = new UseSslState();
        progressState = new ProgressDialogState();
        twoFactorState = new TwoFactorState();
        launchAuthState = new LaunchAuthActivityState();
        landingState = new LandingState();
        readTokensState = new ReadTokensState();
        permanentTokenState = new AuthWithPermanentTokenState();
        competitionState = new CompetitionState();
        upgradeState = new UpgradeState();
        authErrorState = new AuthErrorState();
        finishLoginState = new FinishLoginState();
        webAppLaunchState = new WebAppLaunchState();
        // The auth manager's dialogs are set up only together with the first creation of the
        // states.
        authManager.initDialogs();
    }

    /**
     * The current activity is cast to PaperAccountHost to reach its platform service, and the
     * platform exits after the activity is finished.
     */
    public final void justExit() {
        logger().log(".justExit()", true);
        Activity activity = activity();
        if (activity != null) {
            BaseTwsPlatform platform = ((PaperAccountHost) activity).service();
            activity.finish();
            platform.exit(true);
        } else {
            logger().err(".justExit failed. Activity is null");
        }
    }

    /**
     * The listener is cleared only when an API existed, so a second call does nothing.
     */
    public final void destroyDhRestIfNeeded() {
        if (dhRestApi != null) {
            logger().log("destroyDhRestIfNeeded", true);
            dhRestApi = null;
            DhRestAuthListener listener = dhRestListener;
            if (listener != null) {
                listener.clear();
            }
        }
    }

    @Override
    public UserDemoMailConfirmation.State getDemoMailState(String flowId) {
        return authManager.getConfirmationState(flowId);
    }

    @Override
    public void onActivityHidden(Activity activity) {
    }

    /**
     * Runs on the worker. The auth code is stored in the listener before dhRestApi.start so that
     * onAuthorizationStarted can tell whether the code came from a deeplink.
     */
    public final void handleAuthCode(AuthCodeHolder authCode) {
        createDhRestApiIfNeeded();
        if (dhRestApi != null) {
            DhRestAuthListener listener = dhRestListener;
            if (listener != null) {
                DhRestAuthListener.setAuthCodeOf(listener, authCode);
                dhRestApi.start(authCode);
                logger().log(String.format("OauthDhRestAPI: came auth-code%s, auth is NOT started. Starting DHRest",
                        authCode), true);
            }
        }
    }

    @Override
    public void onLoginRestored(UserCredentials credentials) {
        loginInfo = credentials;
        Environment2 type = connectionType = Environment2.DEMO;
        Client.getInstance().login(credentials, type);
    }

    @Override
    public boolean hasPendingRequests() {
        return session.hasPendingRequests();
    }

    /**
     * The migration-pending flag is cleared before the migration runs, so a later finishLoginImpl
     * takes the branch that calls this directly. The migration runs only while the progress state
     * is current.
     */
    public final void onLoginStartedCallback() {
        AppConfig.instance.setMigrationPending(false);
        ProgressDialogState.runMigrationOf(progressState, new LoginStepTask(this));
    }

    /**
     * Used by preloadHomepage as the preload callback. The result string is ignored; preload
     * timing is ended and the login flow finishes.
     */
    public final void onWebLogoutDone(String result) {
        LoginPerfTracker.getInstance().homepagePreloadFinished();
        finishLoginFlow();
    }

    @Override
    public void onAuthResult(BasePlatinumProcessor processor) {
        // The platinum processor is recorded with auth type 4. TwoFactorState.execute inspects the
        // challenge only for that type.
        handleAuthState(processor, 4);
    }

    @Override
    public LoadedTokenDataList readTokens(LoadedTokenDataList.ReadTokensMode mode) {
        return Client.getInstance().readTokens(mode);
    }

    /**
     * The page is loaded in a fresh WebView that is never attached to the screen. The client is
     * exposed to the page's JavaScript as "$app" and finishes through preloadCallback. Any
     * Throwable while the view is built ends the preload timing.
     */
    public final void loadPreloadWebView(Activity activity, PreloadWebViewClient.PreloadCallback preloadCallback,
                                         String url) {
        try {
            LoginPerfTracker.getInstance().homepagePreloadStarted();
            WebView webView = new WebView(activity);
            PreloadWebViewClient client = new PreloadWebViewClient(preloadCallback);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.addJavascriptInterface(client, "$app");
            webView.setWebViewClient(client);
            // -1 is WebSettings.LOAD_DEFAULT, the normal cache behaviour.
            webView.getSettings().setCacheMode(-1);
            client.startPreload();
            webView.loadUrl(url);
            logger().log(".preLoadHomepage using URL " + url, true);
        } catch (Throwable e) {
            logger().err(".preLoadHomepage. Error occured: " + e.getMessage());
            LoginPerfTracker.getInstance().homepagePreloadFinished();
        }
    }

    @Override
    public void onAuthError(BaseAuthProcessor processor) {
        handleAuthState(processor, 2);
    }

    /**
     * Starts DH REST with a holder built from the current auth region instead of a received code,
     * after making sure the API exists.
     */
    public final void sendAuthCodeToDhRest() {
        createDhRestApiIfNeeded();
        AuthRegion region = AuthRegion.getInstance();
        dhRestApi.start(new AuthCodeHolder(region.region()));
    }

    @Override
    public void startLogin(AccountInfo loginResponse, MobileAuthParams params) {
        webViewManager.onLogin();
        getAppControl().setLoginStateListener(loginListener);
        Thread.yield();
        StringBuilder stringBuilder = new StringBuilder(100);
        String upgradeType = loginResponse.upgradeType();
        stringBuilder.append("onLogin: ").append(loginResponse.loginResult()).append("; HeartbeatInterval: ")
                .append(loginResponse.heartbeatInterval()).append("; HeartbeatTimeout: ")
                .append(loginResponse.heartbeatTimeout()).append("; ReConnect: ").append(loginResponse.reconnect())
                .append("; ServerName: ").append(loginResponse.serverName()).append("; WaterMark: ")
                .append(loginResponse.waterMark()).append("; UpgradeType: ").append(upgradeType)
                .append("; UpgradeMessage: ").append(loginResponse.upgradeMessage()).append("; UpgradeUrl: ")
                .append(loginResponse.upgradeUrl()).append("; RO: ").append(loginResponse.readOnly())
                .append("; snapshotRefreshTimeout: ").append(loginResponse.snapshotRefreshTimeout())
                .append("; refreshTimeout: ").append(loginResponse.refreshTimeout()).append("; whiteLabeledUser: ")
                .append(loginResponse.whiteLabeledUser());
        // White-labelled builds also log the brand name, short name and logo URL from the reply.
        if (Control.isWhiteLabeled()) {
            stringBuilder.append("; ShortName: ").append(loginResponse.shortName()).append("; Name: ")
                    .append(loginResponse.name()).append("; LogoUrl: ").append(loginResponse.logoUrl());
        }
        logger().log(stringBuilder.toString(), true);
        session.setFeatures(loginResponse.features());
        // the user is logged in: the user's own storage (watchlists, settings) is opened under the login name
        new UserStorageInitializer(session, TwsApp.instance()).requestInitialization();
        // the FYI engine of this session (no push id: "-1"); the log out's getFyiManager().destroy() (BaseClient.logout) ends it
        if (Control.getInstance().getCacheManager().supportsFyi()) Client.getInstance().getFyiManager().start("-1");
        SessionRegistry.getInstance().current().onLogin(loginResponse);
        // the server's timeout for the connection-drop / auto-logout timer
        AutoLogoutMgr.getInstance().onLoggedIn(loginResponse);
        // Upgrade type "n" goes to storeLoginInfo and ReconnectState, which shows the notice at
        // most daily. "f" shows the upgrade dialog. "sn" and unknown types finish the login at
        // once. No type clears the stored upgrade URL and finishes.
        if (CoreUtils.isNotEmpty(upgradeType)) {
            String upgradeUrl = loginResponse.upgradeUrl();
            // The upgrade URL is stored only for the types listed in UpgradeTypes.WITH_URL.
            if (UpgradeTypes.WITH_URL.contains(upgradeType)) {
                session.setUpgradeUrl(upgradeUrl);
            }
            if ("n".equals(upgradeType)) {
                storeLoginInfo(loginResponse);
            } else if ("f".equals(upgradeType)) {
                upgradeState.showUpgradeMessage(loginResponse.upgradeMessage(), loginResponse);
            } else if ("sn".equals(upgradeType)) {
                finishLoginImpl();
            } else {
                logger().err("Unknown upgrade type: " + upgradeType);
                finishLoginImpl();
            }
        } else {
            session.setUpgradeUrl(null);
            finishLoginImpl();
        }
        ChartPrefsSync.sync();
        clearLoginResponseState();
        // A paper user is identified by display name and any other user by user name, hashed with
        // the Firebase project id's bytes as the key. Any exception leaves the name empty, and the
        // LOGIN event is still logged.
        if (Control.getInstance().isAnalyticsEnabled()) {
            String loginName = "";
            try {
                UserCredentials userCredentials = Client.getInstance().getCurrentSession().getUser();
                if (Client.getInstance().isPaperUser()) {
                    loginName = userCredentials.displayName();
                } else {
                    loginName = userCredentials.userName();
                }
                if (CoreUtils.isNotEmpty(loginName)) {
                    loginName = StringUtils.hash(loginName,
                            FirebaseApp.getInstance().getOptions().getProjectId().getBytes());
                }
            } catch (Exception e) {
                logger().err(".onLogin: exception when extracting login name: " + e.getMessage());
            }
            Analytics.logEvent(Analytics.Event.LOGIN, CoreUtils.nullToEmpty(loginName));
        }
        if (AllowedFeatures.isLorvaViaDirectDebitAllowed(LorvaViaModel.isDebugMode(), new LorvaViaPlatformAccessor(TwsApp.instance()))) {
            DirectDebitUtils.invalidateLorvaviaPages();
        }
        authManager.applyAuthParams(params);
    }

    @Override
    public boolean isLoginProgressActive() {
        return sessionActive.get();
    }

    /** Login work runs on the worker thread. */
    @Override
    public void runOnLoginThread(Runnable r) {
        WorkerThreadManager.post(r);
    }

    @Override
    public boolean isAuthRequired() {
        return session.getAuthState().isAuthRequired();
    }

    @Override
    public void onAuthStateChanged(BaseBingoProcessor processor) {
        handleAuthState(processor, 1);
    }

    /**
     * The cancel flag is set before the logoff so code reacting to the logoff sees a user cancel.
     * The progress state is finished only if it is the current state.
     */
    public final void exitForFullAuth(Activity activity) {
        LoginCancelTracker.setCancelled(true);
        ActivityStateHost.AbstractState currentState = currentState();
        if (currentState instanceof ProgressDialogState) {
            currentState.finish();
        }
        LogoutHelper.logoffWithError(LogoffReason.USER_CANCEL, true, ConnectionErrorReason.NONE);
        LoginPerfTracker.getInstance().loginCancelled();
    }

    @Override
    public void clearSession() {
    }

    /**
     * Keeps the reply until notifyWebViewsReconnect so that getToken can report a restore in
     * progress, then starts ReconnectState on the worker.
     */
    public final void storeLoginInfo(AccountInfo loginResponse) {
        pendingReconnectInfo = loginResponse;
        reconnectState.startReconnect(loginResponse);
    }

    /**
     * The login info of a connection restore under way: set when the login reply is stored for the
     * reconnect, cleared once the web views are told the connection is restored. Web apps wait for
     * that broadcast while it is set (Gen2WebViewSubscription).
     */
    public AccountInfo getToken() {
        return pendingReconnectInfo;
    }

    /** Whether this session counts as an ordinary one (see SessionCounters). */
    public SessionCounters getCounters() {
        return counters;
    }

    /**
     * The pending info is cleared before the broadcast. The listener is swapped out before it
     * runs, so each listener that is set runs at most once.
     */
    public final void notifyWebViewsReconnect() {
        pendingReconnectInfo = null;
        LocalBroadcastManager.getInstance(TwsApp.instance().getApplicationContext())
                .sendBroadcast(new Intent("sab.gt.ISERVER_CONNECTION_RESTORED_WEBVIEW_ACTION"));
        logger().debug(".notifyWebViews. Reconnect to iServer notification has been sent");
        Runnable listener = reconnectListener;
        reconnectListener = null;
        if (listener != null) {
            listener.run();
        }
    }

    /** Told once when the session is reconnected; null drops a waiting one (screen off). */
    public void setReconnectListener(Runnable listener) {
        reconnectListener = listener;
    }

    @Override
    public void showMessage(String hostPort) {
        logger().log("redirect: hostPort: " + hostPort);
        session.redirectTo(hostPort);
    }

    public void completeAuthResponse(String responseBody) {
        // Without a processor there is nothing to answer, so only an error is logged and no
        // progress is shown.
        BaseAuthProcessor processor = getAuthProcessor();
        if (processor != null) {
            setProgressVisible(true);
            // the auth screen's state ends with its processor: a check before the progress shows would find none;
            // both go before the response, whose answer (a challenge again) may bring the next processor at once
            launchAuthState.clearCurrentState();
            setAuthProcessor(null);
            processor.process(responseBody);
            LoginPerfTracker.getInstance().authResponseSent();
        } else {
            logger().err("Auth processor is null. Can't send authentication response");
        }
    }

    /**
     * The watchdog is paused and the processor stored before twoFactorState.setAuthType starts the
     * state, so TwoFactorState.execute finds the new processor. Only auth types that
     * AuthTypes.isTracked accepts are reported to the perf tracker.
     */
    public final void handleAuthState(BaseAuthProcessor processor, int authType) {
        Control.getInstance().getConnection().getTimeoutWatchdog().pause();
        authManager.setAuthProcessor(processor);
        if (AuthTypes.isTracked(authType)) {
            LoginPerfTracker.getInstance().authRequested(processor.getProcessorName());
        }
        twoFactorState.setAuthType(authType);
    }

    @Override
    public void reportError(String errorMessage) {
        Control.getInstance().getConnection().getTimeoutWatchdog().pause();
        competitionState.showCompetitionMessage(L10n.get(sab.gt.app.R.string.COMPETITION));
    }

    @Override
    public void sendMobileAuth(String errorMessage, MobileAuthParams params) {
        logger().err("authError: " + errorMessage);
        LogoutHelper.logoffWithParams(LogoffReason.AUTH_ERROR, true, ConnectionErrorReason.NONE, params);
        pendingRedirect = Messages.text(session.isReadOnly() ? Messages.READ_ONLY_AUTH_ERROR : Messages.LOGIN_NOT_ALLOWED);
    }

    public void onConnectionUpdate(CommunicationFailure connectionError) {
        // A failure that allows a reconnect starts one through the login-error route.
        if (connectionError.allowReconnect()) {
            reconnect();
            // A failure to be shown keeps its text for the screen after the reconnect.
            if (connectionError.isShowError() && CoreUtils.isNotEmpty(connectionError.getDisplayText())) {
                pendingRedirect = connectionError.getDisplayText();
            }
        }
        // Error code 2 hands the stored user name to MaintenanceManager. The progress state's
        // login-progress flag then follows whether maintenance checks are enabled or it is the
        // weekend.
        if (2 == connectionError.getErrorCode()) {
            String userName = AppConfig.instance.getUname();
            MaintenanceManager.getInstance().setUserId(userName);
            setLoginProgressActive(AllowedFeatures.isMaintenanceCheckEnabled() || WeekendCalendar.isWeekend());
        }
    }

    @Override
    public String loggerName() {
        return "LoginSubscription";
    }

    @Override
    public boolean isLoginSuccess() {
        // Reports the auth manager's finished flag. TwoFactorState passes it to the challenge
        // screen.
        return authManager.isAuthFinished();
    }

    public void startLandingState() {
        landingState.startLanding();
    }

    /**
     * Marks the session as ordinary, broadcasts LOGGED_IN, posts portfolio totals and the account
     * refresh, ends any DH login and queues the DH API's teardown on the worker.
     */
    public void onLoggedInFinish() {
        // A finished login is an ordinary session again (see SessionCounters).
        counters.setActive(true);
        TwsLocalBroadcastObserver.send("sab.gt.LOGGED_IN");
        post(SubscriptionManager::reinitPortfolioTotals);
        setLoginStarted(true);
        post(AccountRefresher.Companion::refresh);
        dhLoginInProgress.set(false);
        destroyDhRestLater();
    }

    @Override
    public void finishLogin() {
        clearLoginResponseState();
        // The REST web app descriptors were built from this session's links.
        RestWebAppDescriptor.clearDescriptors();
        RestWebAppSsoParamsMgr.clear();
        QuoteCache.getInstance().clear();
        SessionStore.getInstance().clear();
        LensStatesManager.getInstance().reset();
        PromoManager.INSTANCE.reset();
        WebCache.getInstance().clear();
        if (GuardedWebView.isAvailableOrOld()) {
            CookieManager.getInstance().removeSessionCookies(null);
        } else {
            logger().err("Can't clean up cookies on logout. No WebView available");
        }
    }

    /**
     * Needs the worker. Calls on other threads are logged but still go ahead, while a disallowed
     * login stops here. With updated descriptors and no pending migration, the startup callback
     * runs now and the columns download gets no follow-up. Otherwise the callback waits until the
     * columns are downloaded.
     */
    public final void finishLoginImpl() {
        WorkerThreadBase worker = WorkerThreadManager.getWorker();
        if (worker == null) {
            return;
        }
        if (!worker.isCurrentThread()) {
            logger().err(".onLoginImp called outside WorkerThread");
        }
        if (isLoginNotAllowed()) {
            return;
        }
        Runnable startupRunnable = () -> onLoginStartedCallback();
        WebAppDescriptorsMetaData.Companion metaData = WebAppDescriptorsMetaData.Companion;
        boolean updated = metaData.isUpdated();
        boolean migrationPending = AppConfig.instance.isMigrationPending();
        // For example, updated=true and migrationPending=false marks the metadata as handled and
        // starts the migration immediately. Any other combination defers it to
        // ProgressDialogState.runPendingAction.
        if (updated && !migrationPending) {
            metaData.markHandled();
            startupRunnable.run();
        }
        progressState.downloadColumnsDescriptor(updated && !migrationPending ? null : startupRunnable);
    }

    @Override
    public void onB2fRoClick() {
        // Sends the read-only choice with the current processor, then clears the auth-screen state
        // and the processor.
        BaseAuthProcessor processor = getAuthProcessor();
        if (processor != null) {
            setProgressVisible(true);
            Client.getInstance().sendB2fRo(processor);
            launchAuthState.clearCurrentState();
            setAuthProcessor(null);
        } else {
            logger().err("Auth processor is null. Can't send onB2fRo authentication response");
        }
    }

    public final void startFinishLogin() {
        // The show request is posted to the worker before the finish work, so on the worker the
        // progress state becomes current before finishLoginImpl runs.
        progressState.setVisible(true);
        WorkerThreadManager.post(() -> finishLoginImpl());
    }

    @Override
    public void cancelLogin() {
        ADsaManager.cancel();
    }

    public void showLoginProgress(boolean withRedirect, boolean somethingWithRedirect) {
        showLoginProgressMessage(withRedirect, somethingWithRedirect, false);
    }

    /**
     * The text is chosen in this order: REDIRECTING when somethingWithRedirect is set, then
     * CONNECTING when withRedirect is set, then the read-only text for a read-only session outside
     * QK, otherwise LOGGING_IN. Progress rises to at least 50 with a redirect and to at least 10
     * without one.
     */
    public void showLoginProgressMessage(boolean withRedirect, boolean somethingWithRedirect, boolean isQK) {
        progressState.setVisible(true);
        progressState.addProgress(withRedirect ? 50 : 10, 0);
        int str = somethingWithRedirect ? sab.gt.app.R.string.REDIRECTING
                : withRedirect ? sab.gt.app.R.string.CONNECTING
                : session.isReadOnly() && !isQK ? sab.gt.app.R.string.CONNECTING_READ_ONLY_ACCESS
                : sab.gt.app.R.string.LOGGING_IN;
        progressState.setMessage(L10n.get(str));
    }

    @Override
    public void setTimeout(long timeoutValue) {
        if (logger().extLogEnabled()) {
            logger().log(".passwordExpiry: " + Long.toString(timeoutValue));
        }
        // -1 means the password has already expired: an auth error with the reset page's URL is
        // shown. Any other value is formatted into the will-expire notice.
        if (timeoutValue == -1L) {
            String txt = L10n.get(sab.gt.app.R.string.YOUR_PWD_IS_EXPIED_2);
            // The error offers the password reset page (the reason's redirect url).
            String passResetUrl = MiscUrlStorage.getPassResetUrl();
            showAuthError(new ConnectionErrorReason(100, txt, txt, true, passResetUrl));
        } else {
            String txt = L10n.format(sab.gt.app.R.string.YOUR_PWD_WILL_EXPIRE, String.valueOf(timeoutValue));
            errorDialogState.showMessageText(txt);
        }
    }

    public void onTwoFactorClicked() {
        // Valid only while LandingState is bound. The landing result becomes the auth type of the
        // auth-screen state, which then starts.
        ActivityStateHost.AbstractState currentState = getBoundState();
        LandingState landing = landingState;
        if (currentState == landing) {
            launchAuthState.setAuthType(LandingState.getLandingResultOf(landing));
        } else {
            logger().err("onTwoFactorClicked has been called in LoginSubscription, while state is not LandingState. Something is not good.");
        }
    }

    @Override
    public void onServerNotice(WebAppParams link) {
        // The link is only stored here. WebAppLaunchState.onAction takes it when that state runs.
        WebAppLaunchState state = webAppLaunchState;
        if (state != null) {
            state.setPendingWebApp(link);
        }
    }

    /**
     * The links are requested only when the stored news base URL differs from the configured one.
     * A missing or empty BASE_URL link is logged and leaves NewsUrls unchanged.
     */
    public final void loadNewsBaseUrl() {
        PersistentSettingsApi settings = UserPersistentStorage.getInstance();
        if (settings != null && !CoreUtils.areEqual(NewsLoginConfig.baseUrl(), settings.newsBaseUrl())) {
            LinksCacheManager.getInstance().requestLinks(LinkType.BASE_URL, new LinksListener() {
                @Override
                public void onFailure(String message) {
                    LoginSubscription.this.logger().err("News2 base url request failed: " + message);
                }

                @Override
                public void onLinksLoaded(Map links) {
                    LinkType linkType = LinkType.BASE_URL;
                    LinkItem link = LinksCacheManager.findLinkForDescriptorType(linkType, links);
                    String newsBaseUrl = link != null ? link.url : null;
                    if (CoreUtils.isNotEmpty(newsBaseUrl)) {
                        NewsUrls.setBaseUrl(newsBaseUrl);
                    } else {
                        LoginSubscription.this.logger()
                                .err("News2 base url request failed, the provided link does not contain " + linkType.getCode());
                    }
                }
            });
        }
    }

    @Override
    public void onSessionUpdate(BaseAuthTokenSelectProcessor processor) {
        handleAuthState(processor, 6);
    }

    @Override
    public void setAutoReconnect(boolean value) {
        BaseClient client = Client.getInstance();
        LogoutHelper.logoff(value ? LogoffReason.AUTO_RECONNECT_ON : LogoffReason.AUTO_RECONNECT_OFF);
        if (!value) {
            // The soft token is kept only while auto reconnect is on; the session's FYI state goes with the logoff.
            client.getTaskRunner().reset();
            client.getAuthState().reset();
            client.getFyiManager().destroy();
        }
        sessionActive.set(value);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // After the base bookkeeping, each started activity is attached to the web-view manager.
        super.onActivityStarted(activity);
        webViewManager.attach(activity);
    }

    /**
     * Skips straight to finishLoginFlow when the user opted out or no WebView is available.
     * Otherwise it preloads the HOMEPAGE web app. Unless SSO is skipped, it also requests SSO
     * parameters, creating the DAM_SSO descriptor from fetched links or the client default if none
     * exists. The preload does not wait for SSO.
     */
    public final void preloadHomepage() {
        PersistentSettingsApi settings = UserPersistentStorage.getInstance();
        // Precedence is (settings present and skip set) OR no WebView. So missing storage alone
        // does not skip the preload.
        if (settings != null && settings.skipHomepagePreload() || !GuardedWebView.isAvailable()) {
            finishLoginFlow();
            return;
        }
        RestWebAppDescriptor descriptor = RestWebAppDescriptor.byType(RestWebAppType.HOMEPAGE);
        Activity activity = activity();
        if (descriptor != null && activity != null) {
            try {
                String url = descriptor.getUrlSpec().getBaseUrl();
                if (!descriptor.getUrlSpec().isSkipSsoAuthentication()) {
                    RestWebAppType type = RestWebAppType.DAM_SSO;
                    if (RestWebAppDescriptor.byType(type) != null) {
                        startSsoParamsListenerImpl(activity);
                    } else {
                        LoginPerfTracker.getInstance().ssoStarted();
                        LinksCacheManager.getInstance().requestLinksForAppType(type, new LinksListener() {
                            @Override
                            public void onFailure(String message) {
                                LoginPerfTracker.getInstance().ssoFinished();
                                LoginSubscription.this.logger()
                                        .err(".preLoadHomepage can't receive link for SSO URL. Reason: " + message);
                            }

                            @Override
                            public void onLinksLoaded(Map links) {
                                LoginPerfTracker.getInstance().ssoFinished();
                                String defaultUrl = BaseClient.current().defaultSsoUrl();
                                RestWebAppType ssoType = RestWebAppType.DAM_SSO;
                                LinkItem link = LinksCacheManager.findLinkForAppType(ssoType, links);
                                // The client's default SSO URL is used when the links hold no
                                // DAM_SSO entry.
                                String ssoUrl = link != null ? link.url : defaultUrl;
                                RestWebAppDescriptor.createDescriptor(ssoType, new WebAppParams().setBaseUrl(ssoUrl));
                                LoginSubscription.startSsoParamsListener(LoginSubscription.this, activity);
                            }
                        });
                    }
                }
                PreloadWebViewClient.PreloadCallback preloadCallback = result -> onWebLogoutDone(result);
                // The WebView must be built on the UI thread, hence runOnUiThread with the same
                // activity.
                activity.runOnUiThread(() -> loadPreloadWebView(activity, preloadCallback, url));
            } catch (Exception e) {
                logger().err("Preload Homepage webapp failed ", e);
                LoginPerfTracker.getInstance().homepagePreloadFinished();
                finishLoginFlow();
            }
        } else {
            logger().err("Preload Homepage webapp failed. descriptor = " + descriptor + " activity = " + activity);
            LoginPerfTracker.getInstance().homepagePreloadFinished();
            finishLoginFlow();
        }
    }

    @Override
    public void handleAuthMessage(BaseAuthProcessor authProcessor,
                                  AuthenticationMessageSWTK.SwtkTokenDescriptor authMessage) {
        // A QR-code token maps to auth type 8, a push token to 7, and any other token to 3.
        handleAuthState(authProcessor, authMessage.isQrCode() ? 8 : authMessage.isPush() ? 7 : 3);
    }

    public final void baseLogicNext() {
        // Only a BaseActivity on top continues its base logic. Any other screen is left alone.
        Activity activity = DialogFactory.topActivity();
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).baseLogic().continueFlow();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        super.onActivityStopped(activity);
        ScreenTracker.detach(activity);
    }

    /**
     * Shows the login-not-allowed message as a side effect whenever it returns true.
     */
    public final boolean isLoginNotAllowed() {
        if (!getAppControl().isLoginAllowed()) {
            errorDialogState.showMessageText(Messages.text(Messages.LOGIN_NOT_ALLOWED));
            return true;
        }
        return false;
    }

    /**
     * Once the tour video has been shown, the icon link request is skipped. Otherwise the
     * WHITE_LABEL_ICON links are fetched and the preload follows on success or failure alike,
     * without using the returned links here.
     */
    public final void startWhiteLabelCheck() {
        if (FeatureIntro.MOBILE_TOUR_VIDEO.state().isShown()) {
            preloadHomepage();
            return;
        }
        LinksCacheManager.getInstance().requestLinks(LinkType.WHITE_LABEL_ICON, new LinksListener() {
            @Override
            public void onFailure(String message) {
                LoginSubscription.startPreloadHomepage(LoginSubscription.this);
                LoginSubscription.this.logger()
                        .err("WhiteLabelIconDownloadState: failed to get " + LinkType.WHITE_LABEL_ICON.getCode());
            }

            @Override
            public void onLinksLoaded(Map links) {
                LoginSubscription.startPreloadHomepage(LoginSubscription.this);
            }
        });
    }

    @Override
    public void onSubscribe() {
    }

    /**
     * True when no state is bound or the bound state is none of the five login-flow states listed.
     */
    public boolean isLoginStateActive() {
        ActivityStateHost.AbstractState state = getBoundState();
        return state == null || state != finishLoginState && state != twoFactorState && state != launchAuthState
                && state != landingState && state != progressState;
    }

    /**
     * Only for impact users in impact builds. After the BASE_URL link arrives, any old request is
     * dropped and a new user-info request is built on "tws.proxy/impact/user/info". It is
     * registered as the REUTERS2 SSO listener, and its answer goes to ImpactUserInfoCallback.
     */
    public final void loadImpactUserInfo() {
        if (AllowedFeatures.isImpact() && session.isImpactUser()) {
            LinksCacheManager.getInstance().requestLinks(LinkType.BASE_URL, new LinksListener() {
                @Override
                public void onFailure(String message) {
                    LoginSubscription.this.logger().err("Impact User Information base url request failed: " + message);
                }

                @Override
                public void onLinksLoaded(Map links) {
                    LinkType linkType = LinkType.BASE_URL;
                    LinkItem link = LinksCacheManager.findLinkForDescriptorType(linkType, links);
                    String impactUserInfoBaseUrl = link != null ? link.url : null;
                    if (CoreUtils.isNotEmpty(impactUserInfoBaseUrl)) {
                        LoginSubscription.clearImpactRequest(LoginSubscription.this);
                        LoginSubscription.setImpactUserInfoRequest(LoginSubscription.this,
                                new ServiceRequestBase("ImpactUserInformationRequest",
                                impactUserInfoBaseUrl + "tws.proxy/impact/user/info", null, null,
                                new DelegatingCallback(new ImpactUserInfoCallback()),
                                HttpRequestExecutorProvider.RequestType.LOGIN) {
                            @Override
                            public String getTag() {
                                return "ImpactUserInformationSSOCallback";
                            }
                        });
                        RestWebAppSsoParamsMgr.requestParams(TwsApp.instance(),
                                RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2,
                                LoginSubscription.getImpactUserInfoRequestOf(LoginSubscription.this));
                    } else {
                        LoginSubscription.this.logger()
                                .err("Impact User Information base url request failed, the provided link does not contain "
                                + linkType.getCode());
                    }
                }
            });
        }
    }

    @Override
    public void runOnUi(Runnable runnable) {
        // Runs inline when already on the UI thread, otherwise through the platform's UI runner.
        if (BaseUIUtil.isUiThread()) {
            runnable.run();
        } else {
            BaseTwsPlatform.runOnUi(runnable);
        }
    }

    @Override
    public void showContactUsPin() {
        // Opens the challenge screen with the contact-us PIN flag. Nothing happens when no
        // activity is on top.
        Activity activity = DialogFactory.topActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, LorvaViaChallengeActivity.class);
            intent.putExtra("sab.gt.auth.contact.us.pin", true);
            activity.startActivity(intent);
        }
    }

    @Override
    public void onUnsubscribe() {
    }

    /**
     * Clears the web-view manager and, unless the login screen shows, marks the login as started.
     * An auto start also records the logoff reason, drops web-app descriptors and tabs, and starts
     * WebAppLaunchState. The progress is always hidden.
     */
    public void onStartupDone(boolean isAutoStart, LogoffReason logoffReason) {
        webViewManager.clear();
        if (!isLoginActivityShown()) {
            setLoginStarted(true);
        }
        if (isAutoStart) {
            LoginPerfTracker.getInstance().startupDone();
            AppStartupParamsMgr.setLogoffReason(logoffReason);
            RestWebAppDescriptor.clearDescriptors();
            WebAppWidgetDescriptor.clearTabs();
            WebAppLaunchState.runStartOf(webAppLaunchState);
        }
        progressState.setVisible(false);
        destroyDhRestLater();
    }

    public final void clearPersistentLogin() {
        PersistentSettingsApi settings = UserPersistentStorage.getInstance();
        if (settings != null) {
            settings.setPersistentLogin(false);
        }
    }

    /**
     * Started from onStartupDone, its action restarts the app through AutoLogoutMgr, optionally
     * with a pending web app as the intent.
     */
    public class WebAppLaunchState extends ActivityStateHost.ActivityActionState {
        public final AtomicReference<WebAppParams> pendingWebApp = new AtomicReference<>();

        public WebAppLaunchState() {
            super();
        }

        public static void runStartOf(WebAppLaunchState state) {
            state.runStart();
        }

        @Override
        public void onAction() {
            // Marks the logout as OTHER_LOGOUT only when no auto logout is already running.
            if (!AutoLogoutMgr.isAutoLogoutInProgress()) {
                AutoLogoutMgr.setState(AutoLogoutMgr.STATE.OTHER_LOGOUT);
            }
            Intent intent = null;
            // getAndSet(null) consumes the link, so a second action restarts without it.
            WebAppParams params = pendingWebApp.getAndSet(null);
            if (params != null) {
                // A link that must stay in the app opens the login activity with the link's
                // parameters. Otherwise an external URI intent is built, flagged for no auth when
                // the link's SSO action is NO_AUTH.
                if (!params.isAllowNavigateInExtBrowser()) {
                    intent = LoginSubscription.buildLoginIntent(TwsApp.instance(),
                            LoginSubscription.getLoginActivityClassOf(LoginSubscription.this), params);
                } else {
                    intent = LoginSubscription.buildUriIntent(Uri.parse(params.getBaseUrl()));
                    if (CoreUtils.areEqual(SsoAction.NO_AUTH, params.getSsoAction())) {
                        intent.putExtra("sab.gt.activity.login.no_auth", true);
                    }
                }
            }
            // The restart happens even without a link, in which case the intent is null.
            AutoLogoutMgr.restart(TwsApp.instance(), intent);
        }

        @Override
        public void onActivity(Activity activity) {
            Control.setPendingAccount(Control.getInstance(), null);
        }

        public final void runStart() {
            start();
        }

        public void setPendingWebApp(WebAppParams params) {
            pendingWebApp.set(params);
        }
    }

    /**
     * Shows the optional upgrade notice at most once a day, otherwise continues the login.
     */
    public class ReconnectState extends ActivityStateHost.ActivityActionState {
        public AccountInfo info;

        public ReconnectState() {
            super();
        }

        @Override
        public void onComplete() {
        }

        @Override
        public void onActivity(Activity activity) {
            AppConfig config = LoginSubscription.getStorage();
            long lastNoticeTime = config.getUpgradeReminderTime();
            long currentTime = System.currentTimeMillis();
            // Shows the notice only when more than 86,400,000 ms (24 h) have passed since the last
            // one. For example, 25 h after the last notice it is shown and the time is stored,
            // while 23 h after it the login finishes instead.
            if (currentTime - lastNoticeTime > 24L * 60L * 60L * 1000L) {
                config.setUpgradeReminderTime(currentTime);
                LoginSubscription.getUpgradeStateOf(LoginSubscription.this).showUpgradeMessage(info.upgradeMessage(), info);
            } else {
                LoginSubscription.startFinishLoginOf(LoginSubscription.this);
            }
        }

        /**
         * Runs on the worker via startReconnect. The reply is stored first because onActivity
         * reads its upgrade message.
         */
        public final void reconnectWithInfo(AccountInfo loginResponse) {
            info = loginResponse;
            activate();
            execute();
            LoginSubscription.this.refresh();
        }

        public void startReconnect(AccountInfo loginResponse) {
            WorkerThreadManager.post(() -> reconnectWithInfo(loginResponse));
        }
    }

    /**
     * Receives DH REST results. It keeps the URL callback from startIbrokerDhLogin and the auth
     * code from handleAuthCode until clear.
     */
    public class DhRestAuthListener implements OauthDhRestAPI.Callback {
        public StringCallback authUrlListener;
        public AuthCodeHolder authCode;

        public DhRestAuthListener() {
        }

        public static AuthCodeHolder getAuthCodeOf(DhRestAuthListener listener) {
            return listener.authCode;
        }

        public static void setAuthCodeOf(DhRestAuthListener listener, AuthCodeHolder authCode) {
            listener.setAuthCode(authCode);
        }

        public static void setAuthUrlListenerOf(DhRestAuthListener listener, StringCallback callback) {
            listener.setAuthUrlListener(callback);
        }

        @Override
        public void onFailed(String message) {
            LoginSubscription.this.logger().err("BaseStartupActivity.checkRestOauthDhAndStartLogin failed:" + message);
            LoginSubscription.this.showErrorMessage(L10n.get(sab.gt.app.R.string.SERVICE_LOGIN_FAILED));
            LoginSubscription.getDhLoginInProgressOf(LoginSubscription.this).set(false);
            LoginSubscription.this.destroyDhRestLater();
        }

        @Override
        public void onSucceeded(String token, String tokenType) {
            BaseUIUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean doingIbkLogin = LoginSubscription.this.currentState()
                            == LoginSubscription.getProgressStateOf(LoginSubscription.this);
                    if (doingIbkLogin) {
                        String region = getAuthCodeOf(DhRestAuthListener.this) != null
                                ? getAuthCodeOf(DhRestAuthListener.this).region() : null;
                        if (CoreUtils.isEmpty(region)) {
                            region = AuthRegion.getInstance().region();
                        }
                        LoginSubscription.this.logger().log(String.format("doIbrokerDhLogin succeeded @region=%s", region),
                                true);
                        // The parameters are the encrypted session key and user name (OauthDhRestAPI's onSucceeded):
                        // credentials of one ZENITH_KEY token from the DH key, as the DH login builds them.
                        UserCredentials dhCredentials = BaseLoginLogic.buildLoginRequest(tokenType, token, XYZSessionTokenType.ZENITH_KEY, false, null);
                        dhCredentials.setRegion(region);
                        LoginSubscription.this.onLoginSucceeded(dhCredentials);
                    } else {
                        MessageUtils.logWarning("LoginSubscription->OauthDhRestAPI succeeded, stopping due login was stopped");
                    }
                    LoginSubscription.getDhLoginInProgressOf(LoginSubscription.this).set(doingIbkLogin);
                }
            });
        }

        @Override
        public void onRequestStarted(OauthDhRestAPI.RequestType requestType) {
            if (requestType == OauthDhRestAPI.RequestType.Authentication) {
                LoginSubscription.getProgressStateOf(LoginSubscription.this).addProgress(2, 10);
            } else if (requestType == OauthDhRestAPI.RequestType.Userinfo) {
                LoginSubscription.getProgressStateOf(LoginSubscription.this).addProgress(5, 10);
            } else if (requestType == OauthDhRestAPI.RequestType.Sessions) {
                LoginSubscription.getProgressStateOf(LoginSubscription.this).addProgress(10, 10);
            }
        }

        @Override
        public void onAuthorizationStarted(String authUrl, String code) throws JSONException {
            AuthCodeHolder holder = authCode;
            boolean fromDeeplink = true;
            if (holder != null && holder.isFromDeeplink() && LoginSubscription.getDhRestApiOf(LoginSubscription.this) != null) {
                LoginSubscription.this.logger().log("OauthDhRestAPI: authCode came from deeplink", true);
                LoginSubscription.getDhRestApiOf(LoginSubscription.this).continueWithCode(authCode, code);
            } else {
                if (authUrlListener != null) {
                    LoginSubscription.this.logger().log("OauthDhRestAPI: open deeplink " + authUrl, true);
                    authUrlListener.accept(authUrl);
                } else {
                    LoginSubscription.this.logger().err("onAuthorizationStarted failed to continue due missing auth URL listener");
                }
                fromDeeplink = false;
            }
            LoginSubscription.this.setProgressVisible(fromDeeplink);
        }

        public final void setAuthCode(AuthCodeHolder holder) {
            authCode = holder;
        }

        /**
         * Called by destroyDhRestIfNeeded, so a later DH login needs a new URL callback and auth
         * code.
         */
        public void clear() {
            authUrlListener = null;
            authCode = null;
        }

        public final void setAuthUrlListener(StringCallback callback) {
            authUrlListener = callback;
        }
    }

    /**
     * Started by finishLoginFlow through runFinishLogin. Its onActivity opens the post-login UI,
     * and its completion notifies the web views of a restored connection.
     */
    public class FinishLoginState extends ActivityStateHost.ActivityActionState {
        public final Logger logger = new PrefixedLogger(LoginSubscription.this.logger(), "FinishLoginState");

        public FinishLoginState() {
            super();
        }

        public static void runFinishLoginOf(FinishLoginState state) {
            state.runFinishLogin();
        }

        public static void updateTradeAccount(DefaultTradeAccountManager manager) {
            manager.refresh();
        }

        @Override
        public void onComplete() {
            // Completion is where a pending reconnect ends, so getToken returns null afterwards.
            super.onComplete();
            LoginSubscription.notifyWebViewsReconnected(LoginSubscription.this);
        }

        @Override
        public void onActivity(Activity activity) {
            AppStartupParamsMgr.StartupMode startupMode = AppStartupParamsMgr.getStartupMode();
            logger.log(".showImpl activity: " + activity + " StartupMode : " + startupMode);
            // Progress is hidden first. A disallowed login stops before the user-change check.
            LoginSubscription.this.setLoginProgressActive(false);
            LoginSubscription.this.setProgressVisible(false);
            if (LoginSubscription.isLoginNotAllowedOf(LoginSubscription.this)) {
                return;
            }
            String prevLogin = AppConfig.instance.getUname();
            String curLogin = LoginSubscription.getSessionOf(LoginSubscription.this).getLoginName();
            // A different login name than the one stored clears all cookies when a WebView is
            // usable. The new name is then stored either way.
            if (!CoreUtils.areEqual(prevLogin, curLogin)) {
                if (GuardedWebView.isAvailableOrOld()) {
                    CookieManager.getInstance().removeAllCookies(done -> onCookiesReset(prevLogin, curLogin, done));
                } else {
                    logger.err(".showImpl WebView is not available. Cookie were not reset");
                }
            }
            AppConfig.instance.setUname(curLogin);
            BaseUIUtil.hideKeyboard(activity);
            // Each flag excludes only the one before it. For example, fromWelcome is true for a
            // WelcomeActivity whenever fromNavMenu is false.
            boolean fromLoginScreen = activity instanceof LoginAuthCallback;
            boolean fromNavMenu = !fromLoginScreen && activity instanceof NavMenuBlankActivity;
            boolean fromWelcome = !fromNavMenu && activity instanceof WelcomeActivity;
            boolean fromImpactHelp = !fromWelcome && activity instanceof ImpactLoginHelpActivity;
            // break leaves this block only. The steps after it run in every case.
            showLoginUi:
            {
                // A LOGIN_REQUIRED startup opens the nav menu at once.
                if (startupMode != null && startupMode.loginMode() == AppStartupParamsMgr.LoginMode.LOGIN_REQUIRED) {
                    LoginSubscription.launchLoginUi(LoginSubscription.this, activity);
                } else if (CollapseController.isActivityOfClass(activity, LoginSubscription.getLoginActivityClass())
                        || fromLoginScreen || fromNavMenu || fromWelcome || fromImpactHelp) {
                    // An authenticated login-screen callback is told the login worked. Unless it
                    // came from the login activity, the UI launch is skipped. A pending navigation
                    // also skips it.
                    if (LoginSubscription.getSessionOf(LoginSubscription.this).isAuthenticated() && fromLoginScreen) {
                        LoginAuthCallback callback = (LoginAuthCallback) activity;
                        callback.onAuthenticationOk();
                        if (!callback.fromLoginActivity()) {
                            break showLoginUi;
                        }
                    } else if (LoginSubscription.getControl().isNavigationPending()) {
                        break showLoginUi;
                    }
                    // Outside PDF-contract mode, the nav menu opens, except from the nav menu
                    // itself, which opens its destination only if the session has one.
                    if (!Control.isPdfContractMode()) {
                        if (!fromNavMenu) {
                            LoginSubscription.launchLoginUi(LoginSubscription.this, activity);
                        } else if (LoginSubscription.getSessionOf(LoginSubscription.this).hasDestination()) {
                            NavMenuBlankActivity.openDestinationActivity((AppCompatActivity) activity);
                        }
                    }
                }
            }
            // Runs for every path that got past the login-allowed check: full auth, quotes,
            // default trade account, lens states, application state, promos, startup action,
            // recurring investments and the launchpad.
            LoginSubscription.runFullAuthAction(LoginSubscription.this, activity);
            QuoteCache.attach(activity);
            DefaultTradeAccountManager.getDefaultAccount()
                    .ifPresent((Consumer<DefaultTradeAccountManager>) manager -> updateTradeAccount(manager));
            LensStatesManager.getInstance().start();
            UserApplicationStateManager.Companion.getInstance().checkUserState(activity);
            PromoManager.INSTANCE.onLogin(activity);
            LoginSubscription.runStartupAction(LoginSubscription.this, activity);
            RecurringInvestmentManager.getInstance().onLogin(activity);
            // a new session: the trade launchpad's counters are asked for again (the old subscription went with it)
            TradeLaunchpadManager.getInstance().clearSubscribed();
            TradeLaunchpadManager.getInstance().subscribe();
            LoginSubscription.setMainScreenShown(LoginSubscription.this, true);
        }

        public final void runFinishLogin() {
            // Clearing the flag before start keeps isMainScreenShown false until onActivity
            // completes again.
            LoginSubscription.setMainScreenShown(LoginSubscription.this, false);
            start();
        }

        /**
         * The callback only logs, with both login names masked.
         */
        public final void onCookiesReset(String prevLogin, String curLogin, Boolean done) {
            logger.log(".showImpl All cookies has been reset due user change. Prev user: " + StringHelper.mask(prevLogin)
                    + " Current user: " + StringHelper.mask(curLogin));
        }
    }

    /**
     * execute picks a result from the processor's challenge: 0 opens the challenge screen, 1 the
     * auth screen and 2 the landing screen. onShow then acts on that value and setAuthType starts
     * the state.
     */
    public class TwoFactorState extends ActivityStateHost.AbstractState {
        public volatile int authType;
        public volatile String challenge;
        public volatile String verifier;
        public volatile boolean hasMultipleTokens;
        public final int resultUnspecified;
        public final int resultChallenge;
        public final int resultAuthActivity;
        public final int resultLanding;
        public volatile int result;

        public TwoFactorState() {
            super();
            resultUnspecified = -1;
            resultChallenge = 0;
            resultAuthActivity = 1;
            resultLanding = 2;
            result = -1;
        }

        @Override
        public void execute() {
            // Only auth type 4 checks the processor. Every other type ends with result 1.
            if (authType == 4) {
                BasePlatinumProcessor processor = (BasePlatinumProcessor) LoginSubscription.this.getAuthProcessor();
                if (processor == null) {
                    Logger logger = LoginSubscription.this.logger();
                    logger.warning("TwoFactorState::auth processor is missing");
                    // A missing processor returns here only if the state could be cleared. Otherwise
                    // execution falls through with a null processor.
                    if (clearCurrentState()) {
                        logger.err("TwoFactorState::clear state and move to login screen");
                        LoginSubscription.this.reconnect();
                        return;
                    }
                }
                // A MERGED DSA processor keeps the challenge, verifier and token count for the
                // challenge screen. An unverified challenge with fallback enabled leads to
                // landing. Anything else goes to the auth screen.
                if (ADsaManager.supports(processor)) {
                    String processorVerifier = processor.getPlatinumKey();
                    String processorChallenge = processor.getPlatinumString();
                    ADsaManager.DsaChallengeProcessor dsaProcessor =
                            ADsaManager.challengeProcessor(processorChallenge, processorVerifier);
                    LoginSubscription.this.logger().log(".TwoFactorState - sdsaAvailable=" + dsaProcessor, true);
                    if (dsaProcessor == ADsaManager.DsaChallengeProcessor.MERGED) {
                        challenge = processorChallenge;
                        verifier = processorVerifier;
                        List tokens = processor.getSteps();
                        // More than one step counts as multiple tokens. A null or empty list
                        // counts as none.
                        hasMultipleTokens = !MessageUtils.isEmpty(tokens) && tokens.size() > 1;
                        if (AuthenticationHandler.isDebugLogging()) {
                            int tokenSubType = processor.getPlatinumInt();
                            LoginSubscription.this.logger()
                                    .log(new StringBuilder().append("LoginSubscription.TwoFactorState - verifier=")
                                    .append(verifier).append(" tokenSubType=").append(tokenSubType)
                                    .append(hasMultipleTokens ? ";tokens list=" + tokens : "").toString(), true);
                        }
                        result = 0;
                        return;
                    }
                    if (!dsaProcessor.challengeVerified() && AppConfig.instance.isSdsaFallbackEnabled()) {
                        result = 2;
                        return;
                    }
                }
            }
            result = 1;
        }

        @Override
        public void onHide() {
        }

        @Override
        public String getStateName() {
            return "TwoFactorState";
        }

        @Override
        public void onShow() {
            // Result 0 opens the challenge screen and then clears the challenge data and finishes
            // the state. Result 2 from a main login screen ends that login and starts landing.
            // Results 1 and 2 from other screens start the auth-screen state. Any other value only
            // logs.
            Activity activity = LoginSubscription.this.activity();
            if (activity != null) {
                BaseUIUtil.hideKeyboard(activity);
                int currentResult = result;
                if (currentResult != 0) {
                    if (currentResult != 1) {
                        if (currentResult != 2) {
                            LoginSubscription.this.logger()
                                    .err("Result is unspecified. It should not happen. Don't you start a state from another state's doAction() background method?");
                            return;
                        }
                        if (activity instanceof BaseMainLoginActivity) {
                            LorvaViaLauncher.finishLogin(activity);
                            LoginSubscription.getLandingStateOf(LoginSubscription.this).setLandingResult(authType);
                            return;
                        }
                    }
                    LoginSubscription.getLaunchAuthStateOf(LoginSubscription.this).setAuthType(authType);
                } else {
                    boolean loginSuccess = LoginSubscription.this.isLoginSuccess();
                    activity.startActivity(LorvaViaLauncher.createChallengeIntent(challenge, hasMultipleTokens, verifier,
                            loginSuccess, activity));
                    challenge = null;
                    verifier = null;
                    hasMultipleTokens = false;
                    finish();
                }
            } else {
                LoginSubscription.this.logger().err(".show Error: activity is absent");
            }
        }

        public void setAuthType(int type) {
            authType = type;
            start();
        }
    }

    /**
     * Shows the second-factor UI for authType: a selection dialog, a reused AuthActivity or a
     * newly launched one.
     */
    public class LaunchAuthActivityState extends ActivityStateHost.AbstractState {
        public int authType;

        public LaunchAuthActivityState() {
            super();
        }

        @Override
        public void execute() {
        }

        @Override
        public void onHide() {
        }

        @Override
        public String getStateName() {
            return "LaunchAuthActivityState";
        }

        /**
         * Always reports stale.
         */
        @Override
        public boolean isStale() {
            return true;
        }

        @Override
        public void onShow() {
            // Without a processor the auth screen cannot work, so an AUTH_ERROR is raised through
            // the login-error route.
            BaseAuthProcessor authProcessor = LoginSubscription.this.getAuthProcessor();
            if (authProcessor == null) {
                LoginSubscription.this.logger()
                        .err("Auth processor is null. Can't process authentication with type=" + authType);
                LoginSubscription.this.showAuthError(
                        new HttpError(L10n.get(sab.gt.app.R.string.AUTH_ERROR), "auth:internal error"));
                return;
            }
            Activity activity = LoginSubscription.this.activity();
            if (activity instanceof LoginOptionsActivity) {
                return;
            }
            // Type 6 shows dialog 126 with the processor's steps. An AuthActivity already showing
            // the same type is reinitialised. A different type closes it and launches a new one.
            if (authType == 6) {
                Bundle args = new Bundle();
                args.putSerializable("sab.gt.auth.second_factor.list", new ArrayList<>(authProcessor.getSteps()));
                activity.showDialog(126, args);
            } else if (activity instanceof AuthActivity) {
                Intent intent = activity.getIntent();
                int intentAuthType = 0;
                if (intent != null) {
                    intentAuthType = intent.getIntExtra("sab.gt.form.login.authenticationType", 0);
                }
                if (intent != null && intentAuthType == authType) {
                    ((AuthActivity) activity).initChallenge();
                } else {
                    LoginSubscription.this.logger()
                            .log("LaunchAuthActivityState#show() current auth type - " + authType + ", old auth type - "
                            + intentAuthType);
                    activity.finish();
                    launchAuthActivity(activity, authProcessor);
                }
            } else {
                launchAuthActivity(activity, authProcessor);
            }
        }

        public void setAuthType(int type) {
            authType = type;
            start();
        }

        public final void launchAuthActivity(Activity activity, BaseAuthProcessor processor) {
            try {
                // The counter only grows while it is at most 3, so it stops at 4. The description
                // is reduced once it exceeds 3. From 0, the first three launches are full and the
                // fourth and later are reduced.
                if (authType == 1 && AppConfig.instance.getBingoShownCounter() <= 3) {
                    AppConfig config = AppConfig.instance;
                    config.setBingoShownCounter(config.getBingoShownCounter() + 1);
                }
                // Only a landing screen keeps the auth on back, and it then counts as coming from
                // login, as a main login screen does.
                boolean cancelAuthOnBack = !(activity instanceof LorvaViaLandingActivity);
                boolean fromLogin = !cancelAuthOnBack || activity instanceof BaseMainLoginActivity;
                Intent intent = new Intent(activity.createPackageContext(BaseUIUtil.PACKAGE_NAME, 0), AuthActivity.class);
                intent.putExtra("sab.gt.form.login.authenticationType", authType);
                intent.putExtra("sab.gt.form.login.fromLogin", fromLogin);
                intent.putExtra("sab.gt.form.login.cancelAuthOnBack", cancelAuthOnBack);
                intent.putExtra("show.dsa.ads", ADsaManager.showAds());
                List subTypes = processor.getSteps();
                // More than one step lets the screen offer a change of device.
                if (!MessageUtils.isEmpty(subTypes) && subTypes.size() > 1) {
                    intent.putExtra("sab.gt.auth.second_factor.change_device", true);
                }
                if (authType == 1) {
                    intent.putExtra("reduce.bingo.description", AppConfig.instance.getBingoShownCounter() > 3);
                }
                activity.startActivity(intent);
            } catch (PackageManager.NameNotFoundException e) {
                LoginSubscription.this.logger().err(e);
            }
        }
    }

    /**
     * Holds the auth type chosen for landing. onTwoFactorClicked reads it to start the auth-screen
     * state.
     */
    public class LandingState extends ActivityStateHost.AbstractState {
        public volatile int landingResult;

        public LandingState() {
            super();
        }

        public static int getLandingResultOf(LandingState state) {
            return state.landingResult;
        }

        @Override
        public void execute() {
        }

        @Override
        public void onHide() {
        }

        @Override
        public String getStateName() {
            return "LandingState";
        }

        @Override
        public void onShow() {
        }

        public void startLanding() {
            start();
        }

        public void setLandingResult(int result) {
            landingResult = result;
            start();
        }
    }

    /**
     * The login progress, shown as an in-layout bar or a dialog. It tracks a 0–100 value, a
     * message with an optional countdown and alternative text, and an action to run after the
     * columns descriptor arrives.
     */
    public class ProgressDialogState extends ActivityStateHost.AbstractState {
        public ProgressView progressView;
        public int progress;
        public String message;
        public String altMessage;
        public Timer timer;
        public boolean loginProgressActive;
        public boolean maintenanceMode;
        public boolean needsRedraw;
        public Runnable pendingAction;
        /**
         * -1 means no countdown. messageTime records when the text was set, for the
         * alternative-text window.
         */
        public long deadline = -1L;
        public long messageTime = -1L;
        public final Runnable updateRunnable;

        public ProgressDialogState() {
            super();
            updateRunnable = () -> updateView();
        }

        public static boolean isMaintenanceModeOf(ProgressDialogState state) {
            return state.maintenanceMode;
        }

        public static String getMessageOf(ProgressDialogState state) {
            return state.message;
        }

        public static void setMaintenanceModeOf(ProgressDialogState state, boolean value) {
            state.maintenanceMode = value;
        }

        public static void downloadIconOf(ProgressDialogState state) {
            state.downloadIcon();
        }

        public static void runMigrationOf(ProgressDialogState state, Runnable runnable) {
            state.migratePaperSettings(runnable);
        }

        public static void runPendingActionOf(ProgressDialogState state) {
            state.runPendingAction();
        }

        public static void setupAndShowLoadingOf(ProgressDialogState state) {
            state.setupAndShowLoading();
        }

        public static void postUpdateOf(ProgressDialogState state) {
            state.postUpdate();
        }

        /**
         * Forces a rebuild through isStale only while this state is bound.
         */
        public final void redrawIfBound() {
            if (this == LoginSubscription.getBoundStateOf(LoginSubscription.this)) {
                needsRedraw = true;
                LoginSubscription.this.refresh();
            }
        }

        /**
         * Runs on the worker. On show, the message is reset only if this state was not already
         * current, so a running progress keeps its text. On hide, the message is reset first when
         * asked and then the state finishes.
         */
        public final void applyVisibility(boolean visible, boolean resetMessage) {
            if (visible) {
                if (resetMessage && LoginSubscription.this.currentState() != this) {
                    resetMessage();
                }
                // made current here on the worker, not by another post: a logon reply queued meanwhile (the worker was
                // busy as the code was sent) would find no current state, skip the columns download and so the
                // login's end, and leave this dialog up for good
                stateTask.run();
            } else {
                if (resetMessage) {
                    resetMessage();
                }
                finish();
            }
            LoginSubscription.this.refresh();
        }

        /**
         * Runs the migration only while this state is current, so an out-of-turn call is just
         * logged and the runnable never runs.
         */
        public final void migratePaperSettings(Runnable runnable) {
            if (LoginSubscription.this.currentState() == this) {
                new ConfigMigrationState(runnable);
            } else {
                LoginSubscription.this.logger()
                        .err("ProgressDialogState.migrateApplicantPaperSettingsIfNeeded stopped since called outside of ProgressDialogState");
            }
        }

        /**
         * With no pending action, nothing happens and the columns timing is not ended. Otherwise
         * the action is posted to the worker.
         */
        public final void runPendingAction() {
            if (pendingAction == null) {
                return;
            }
            LoginPerfTracker.getInstance().columnsFinished();
            WorkerThreadManager.post(pendingAction);
        }

        /**
         * The next show starts from CONNECTING, no countdown and zero progress.
         */
        public final void resetMessage() {
            message = L10n.get(sab.gt.app.R.string.CONNECTING);
            altMessage = null;
            deadline = -1L;
            progress = 0;
        }

        public void setMessage(String text) {
            setCountdownMessage(text, null, -1L);
        }

        /**
         * An unchanged value does nothing and clears needsRedraw. With maintenance checks, the
         * redraw waits for the notices: a message turns maintenance mode on, while finished or
         * error turns it off.
         */
        public void setLoginProgressActive(boolean active) {
            boolean changed = loginProgressActive != active;
            needsRedraw = changed;
            if (changed) {
                loginProgressActive = active;
                Runnable redraw = () -> redrawIfBound();
                if (AllowedFeatures.isMaintenanceCheckEnabled()) {
                    needsRedraw = false;
                    MaintenanceManager.getInstance().requestNotices(new LoginListener() {
                        @Override
                        public void onError(String message) {
                            ProgressDialogState.setMaintenanceModeOf(ProgressDialogState.this, false);
                            redraw.run();
                        }

                        @Override
                        public void onFinished() {
                            ProgressDialogState.setMaintenanceModeOf(ProgressDialogState.this, false);
                            redraw.run();
                        }

                        @Override
                        public void onResult(Object result) {
                            onMaintenanceMessage((String) result);
                        }

                        public void onMaintenanceMessage(String message) {
                            ProgressDialogState.setMaintenanceModeOf(ProgressDialogState.this, true);
                            redraw.run();
                        }
                    });
                } else {
                    redraw.run();
                }
            }
        }

        /**
         * Makes this state active first if another is current, then shows it through the worker.
         */
        public final void setupAndShowLoading() {
            ActivityStateHost.AbstractState current = LoginSubscription.this.currentState();
            if (current != this) {
                LoginSubscription.this.logger().warning("ProgressDialogState.setupAndShowLoading since current=" + current);
                activate();
            }
            setVisible(true);
        }

        public final void showProgress(boolean update) {
            if (progressView != null) {
                if (update) {
                    updateView();
                }
                progressView.show();
            }
            LoginSubscription.this.logger().log("Show login progress dialog");
        }

        public void setVisible(boolean visible) {
            setVisible(visible, true);
        }

        public void setVisible(boolean visible, boolean resetMessage) {
            // Always posted to the worker, where applyVisibility makes the state current or
            // finishes it.
            WorkerThreadManager.post(() -> applyVisibility(visible, resetMessage));
        }

        public final void postUpdate() {
            LoginSubscription.this.post(updateRunnable);
        }

        @Override
        public void onDestroy() {
            progressView = null;
        }

        @Override
        public void execute() {
        }

        @Override
        public void onHide() {
            progressView.hide();
        }

        @Override
        public String getStateName() {
            return "LoginSubscription.ProgressDialogState";
        }

        /**
         * A changed login-progress flag makes the state stale, so onPrepare builds a new view with
         * the right dialog type.
         */
        @Override
        public boolean isStale() {
            return needsRedraw;
        }

        @Override
        public void onPrepare() {
            needsRedraw = false;
            // Builds a new view each time the state is prepared, using the current login-progress
            // flag.
            progressView = new ProgressView(loginProgressActive);
        }

        @Override
        public void onShow() {
            showProgress(true);
        }

        /**
         * Skipped unless current. A value of 0 adds step, and any other value never lowers the
         * progress. The result is capped at 100. For example, progress 30: (0,10) gives 40, (20,…)
         * keeps 30, and (150,…) gives 100.
         */
        public void addProgress(int value, int step) {
            ActivityStateHost.AbstractState current = LoginSubscription.this.currentState();
            if (current != this) {
                LoginSubscription.this.logger().warning("ProgressDialogState.addLoginProgress skipped, curent=" + current);
                return;
            }
            if (value == 0) {
                value = progress + step;
            } else {
                int currentProgress = progress;
                if (currentProgress > value) {
                    value = currentProgress;
                }
            }
            progress = value > 100 ? 100 : value;
            postUpdate();
        }

        /**
         * Any running timer is stopped. With a deadline, progress restarts at 0 and a timer posts
         * an update every second, starting one second after the call.
         */
        public void setCountdownMessage(String text, String alternativeText, long deadlineTime) {
            Timer currentTimer = timer;
            if (currentTimer != null) {
                currentTimer.cancel();
            }
            message = text;
            altMessage = alternativeText;
            deadline = deadlineTime;
            messageTime = System.currentTimeMillis();
            postUpdate();
            if (deadlineTime != -1L) {
                progress = 0;
                (timer = new Timer()).schedule(new TimerTask() {
                    @Override
                    public void run() {
                        ProgressDialogState.postUpdateOf(ProgressDialogState.this);
                    }
                }, 1000L, 1000L);
            }
        }

        public final void updateView() {
            // The timer stops once no deadline is set or the deadline has passed.
            if (deadline == -1L || System.currentTimeMillis() > deadline) {
                Timer expiredTimer = timer;
                if (expiredTimer != null) {
                    expiredTimer.cancel();
                }
            }
            if (progressView != null) {
                String text = message;
                if (deadline != -1L) {
                    long currentTimeMillis = System.currentTimeMillis();
                    // Seconds left use integer division. For example, with a deadline 10 s after
                    // the message, the alternative text shows for 3 s, and at 4.5 s the message
                    // gets "5". A past deadline shows 0.
                    long secondsLeft = (deadline - currentTimeMillis) / 1000L;
                    String alternativeText;
                    // the alternative text is shown during the first 3 seconds after the message was set
                    if (currentTimeMillis - messageTime < 3000L && (alternativeText = altMessage) != null) {
                        text = alternativeText;
                    } else {
                        if (secondsLeft < 0L) {
                            Timer currentTimer = timer;
                            if (currentTimer != null) {
                                currentTimer.cancel();
                            }
                            secondsLeft = 0L;
                        }
                        text = Messages.format(text, String.valueOf(secondsLeft));
                    }
                }
                progressView.update(text, progress);
            }
        }

        /**
         * Runs only while this state is current. Error, success and a parse failure all go on to
         * the pending action, so a bad descriptor does not stall the login. A null action skips
         * the columns timing.
         */
        public void downloadColumnsDescriptor(Runnable action) {
            Logger logger = LoginSubscription.this.logger();
            if (LoginSubscription.this.currentState() == this) {
                pendingAction = action;
                LoginSubscription.this.refresh();
                WebDrivenRequest request = WebDrivenRequest.create(null, new ColumnsDescriptor().toString(),
                        WebDrivenCommand.Type.COLUMN.type(), false);
                if (pendingAction != null) {
                    LoginPerfTracker.getInstance().columnsStarted();
                }
                Control.getInstance().sendWebDrivenRequest(request, new JsonCallback() {
                    @Override
                    public void onError(String message) {
                        logger.err("ProgressDialogState.downloadColumnsDescriptor failed:" + message);
                        ProgressDialogState.runPendingActionOf(ProgressDialogState.this);
                    }

                    @Override
                    public void onJson(JSONObject object, ResponseHeaders headers) {
                        logger.log("ProgressDialogState.downloadColumnsDescriptor.processJson: " + object);
                        try {
                            ColumnsDescriptor.parse(object);
                        } catch (Exception e) {
                            logger.err("ProgressDialogState.downloadColumnsDescriptor.processJson: failed to parse" + object,
                                    e);
                        }
                        ProgressDialogState.runPendingActionOf(ProgressDialogState.this);
                    }
                });
            } else {
                logger.err("ProgressDialogState.downloadColumnsDescriptorIfNeeded stopped since called outside of ProgressDialogState");
            }
        }

        /**
         * Works only while this state is current. LoadMigrateIcon starts the logo download in its
         * constructor.
         */
        public final void downloadIcon() {
            if (LoginSubscription.this.currentState() == this) {
                new LoadMigrateIcon();
            } else {
                LoginSubscription.this.logger()
                        .err("ProgressDialogState.downloadIconForWhiteLabeledBuildIfNeeded stopped since called outside of ProgressDialogState");
            }
        }

        /**
         * Prefers the activity's own glass progress bar. Only without one, or without an activity,
         * does it try a dialog, which stays null when no activity exists.
         */
        public class ProgressView {
            public TextProgressBar progressBar;
            public ProgressDialog dialog;

            public ProgressView(boolean loginProgressActive) {
                Activity activity = LoginSubscription.this.activity();
                if ((progressBar = (TextProgressBar) (activity == null ? null
                        : activity.findViewById(sab.gt.app.R.id.glass_progress_bar))) == null) {
                    dialog = createDialog(loginProgressActive);
                }
            }

            public final ProgressDialog createDialog(boolean loginProgressActive) {
                Activity activity = LoginSubscription.this.activity();
                ProgressDialog result;
                if (activity != null) {
                    LinkProgressDialog.Listener listener = new LinkProgressDialog.Listener() {
                        @Override
                        public void onLinkClicked(DialogInterface dialogInterface, String url) {
                            LoginSubscription.getWebAppLaunchStateOf(LoginSubscription.this)
                                    .setPendingWebApp(new WebAppParams().setBaseUrl(url).setNeedsAuth(false));
                            dialogInterface.cancel();
                        }

                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            LoginSubscription.runCancelAction(LoginSubscription.this, activity);
                        }
                    };
                    // A plain progress dialog is used when not in maintenance mode and either
                    // maintenance checks are on or login progress is inactive. Otherwise a link
                    // dialog is used. For example, maintenance mode always gets the link dialog.
                    result = !ProgressDialogState.isMaintenanceModeOf(ProgressDialogState.this)
                            && (AllowedFeatures.isMaintenanceCheckEnabled() || !loginProgressActive)
                            ? new ProgressDialog(activity, ProgressDialogState.getMessageOf(ProgressDialogState.this), true,
                            true, sab.gt.app.R.string.CANCEL, listener)
                            : new LinkProgressDialog(activity, ProgressDialogState.getMessageOf(ProgressDialogState.this),
                            true, true, sab.gt.app.R.string.CANCEL, listener);
                } else {
                    result = null;
                }
                return result;
            }

            /**
             * Hides whichever view exists, the dialog first, and drops it.
             */
            public void hide() {
                ProgressDialog currentDialog = dialog;
                if (currentDialog != null) {
                    currentDialog.dismiss();
                    dialog = null;
                    LoginSubscription.this.logger().log("Hide login progress dialog");
                } else {
                    View bar = progressBar;
                    if (bar != null) {
                        bar.setVisibility(View.GONE);
                        progressBar = null;
                        LoginSubscription.this.logger().log("Hide login progress bar");
                    }
                }
            }

            public void update(String text, int value) {
                AlertDialog currentDialog = dialog;
                if (currentDialog != null) {
                    currentDialog.setMessage(text);
                    dialog.setProgressValue(value);
                } else {
                    TextProgressBar bar = progressBar;
                    if (bar != null) {
                        bar.setText(text);
                        progressBar.setProgress(value);
                    }
                }
            }

            public void show() {
                ProgressDialog currentDialog = dialog;
                if (currentDialog != null) {
                    currentDialog.show();
                } else {
                    View bar = progressBar;
                    if (bar != null) {
                        bar.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Shown by reportError. Confirming resumes the watchdog and confirms with the client.
     * Declining logs off with COMPETITION.
     */
    public class CompetitionState extends ActivityStateHost.ConfirmDialogState {
        public CompetitionState() {
            super();
        }

        @Override
        public void onDeclined() {
            LogoutHelper.logoff(LogoffReason.COMPETITION);
        }

        @Override
        public void onConfirmed() {
            Control.getInstance().getConnection().getTimeoutWatchdog().resume();
            Client.getInstance().confirmCompetition();
        }

        public void showCompetitionMessage(String message) {
            show(message);
        }

        @Override
        public String getStateName() {
            return "CompetitionState";
        }
    }

    /**
     * Shows the unsupported-account sheet for reason, both on show and as an immediate action.
     */
    public class BottomSheetErrorState extends ActivityStateHost.ImmediateState {
        public LoginError reason;
        public final DialogInterface.OnDismissListener dismissListener;

        public BottomSheetErrorState() {
            super(false);
            dismissListener = dialog -> onDismissed(dialog);
        }

        @Override
        public String getStateName() {
            return "BottomSheetErrorState";
        }

        @Override
        public boolean isStale() {
            return true;
        }

        @Override
        public void onShow() {
            showErrorDialog();
        }

        @Override
        public void runAction() {
            showErrorDialog();
        }

        /**
         * The state is cleared only if the owner activity still lives. A destroyed owner leaves it
         * in place.
         */
        public final void onDismissed(DialogInterface dialog) {
            Activity ownerActivity = ((BottomSheetDialog) dialog).getOwnerActivity();
            if (ownerActivity != null && !ownerActivity.isDestroyed()) {
                LoginSubscription.this.clearStateAndNotify(this);
            }
        }

        public final void showErrorDialog() {
            // Without a reason nothing is shown. A non-fragment activity gets a toast with the
            // action label instead of the sheet.
            if (reason == null) {
                LoginSubscription.this.logger().err("BottomSheetState.actionImpl failed: NO reason defined.");
                return;
            }
            Activity activity = LoginSubscription.this.activity();
            if (activity instanceof FragmentActivity) {
                UnsupportedAccountBottomSheetDialog.showDialog(((FragmentActivity) activity).getSupportFragmentManager(),
                        reason.getActionUrl(), reason.getActionLabel()).setDismissListener(dismissListener);
            } else if (activity != null) {
                LoginSubscription.this.logger().err("BottomSheetState_2_null_activity");
                Toast.makeText(activity, reason.getActionLabel(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Holds the last auth error and whether it is marked as shown. setAuthError makes it active on
     * the worker and then runs it.
     */
    public class AuthErrorState extends ActivityStateHost.ActivityActionState {
        public boolean authErrorShown;
        public HttpError error;

        public AuthErrorState() {
            super();
        }

        public static boolean isAuthErrorShownOf(AuthErrorState state) {
            return state.authErrorShown;
        }

        @Override
        public void onShow() {
            HttpError currentError = error;
            if (currentError != null && currentError.isShowable()) {
                super.onShow();
            }
        }

        @Override
        public void onAction() {
            HttpError currentError = error;
            if (currentError != null && currentError.isShowable()) {
                // Errors whose message contains "Locked Out" use the LOGIN_FAILED_1 text.
                // SSL_REQUIRED asks to use SSL, and RETRY_LOGIN logs off and logs in again against
                // PROD. Any other error goes to the error dialog, whose close tells an
                // AuthActivity.
                String sError = !error.message().contains("Locked Out") ? error.message()
                        : L10n.get(sab.gt.app.R.string.LOGIN_FAILED_1);
                HttpError shownError = error;
                if (shownError == LoginError.SSL_REQUIRED) {
                    LoginSubscription.getUseSslStateOf(LoginSubscription.this).showUseSslMessage();
                } else if (shownError == LoginError.RETRY_LOGIN) {
                    LogoutHelper.logoff(LogoffReason.RETRY_LOGIN);
                    Client.getInstance().login(LoginSubscription.getLoginInfoOf(LoginSubscription.this), Environment2.PROD);
                } else {
                    LoginSubscription.getErrorDialogStateOf(LoginSubscription.this).setError(error);
                    LoginSubscription.getErrorDialogStateOf(LoginSubscription.this).showError(sError, new Runnable() {
                        @Override
                        public void run() {
                            AuthActivity activity;
                            if (LoginSubscription.this.activity() instanceof AuthActivity) {
                                activity = (AuthActivity) LoginSubscription.this.activity();
                            } else {
                                activity = null;
                            }
                            if (activity != null) {
                                activity.authenticationError(AuthErrorState.isAuthErrorShownOf(AuthErrorState.this));
                            }
                        }
                    });
                }
            }
            // Dialog 126 is removed from the top activity in every case, showable error or not.
            LoginSubscription.this.post(new Runnable() {
                @Override
                public void run() {
                    Activity activity = DialogFactory.topActivity();
                    if (activity != null) {
                        activity.removeDialog(126);
                    }
                }
            });
        }

        @Override
        public void onActivity(Activity activity) {
            AuthActivity authActivity;
            if (activity instanceof AuthActivity) {
                authActivity = (AuthActivity) LoginSubscription.this.activity();
            } else {
                authActivity = null;
            }
            if (authActivity != null) {
                authActivity.authenticationError(authErrorShown);
            }
        }

        public final void setAuthError(boolean shown, HttpError authError) {
            authErrorShown = shown;
            error = authError;
            activate();
            execute();
            LoginSubscription.this.refresh();
        }

        public void showAuthErrorAsync(HttpError authError, boolean shown) {
            WorkerThreadManager.post(() -> setAuthError(shown, authError));
        }
    }

    /**
     * Holds the login reply behind an upgrade notice. Its later button continues or exits
     * depending on the upgrade type.
     */
    public class UpgradeState extends ActivityStateHost.MessageDialogState {
        public AccountInfo info;
        /**
         * Dismisses first, then opens the upgrade URL and exits the app.
         */
        public Runnable upgradeRunnable = new Runnable() {
            @Override
            public void run() {
                UpgradeState.upgradeDismissActionOf(UpgradeState.this).run();
                LoginSubscription.upgradeAndExitOf(LoginSubscription.this, UpgradeState.this.getUpgradeInfo().upgradeUrl());
            }
        };
        /**
         * "n" continues the login and "f" exits the app. Other types only dismiss.
         */
        public Runnable laterRunnable = new Runnable() {
            @Override
            public void run() {
                UpgradeState.laterDismissActionOf(UpgradeState.this).run();
                String upgradeType = UpgradeState.this.getUpgradeInfo().upgradeType();
                if ("n".equals(upgradeType)) {
                    LoginSubscription.startFinishLoginOf(LoginSubscription.this);
                } else if ("f".equals(upgradeType)) {
                    LoginSubscription.this.logger().log("forced upgrade", true);
                    LoginSubscription.runForcedUpgradeExit(LoginSubscription.this);
                }
            }
        };

        public UpgradeState() {
            super();
        }

        public static Runnable upgradeDismissActionOf(UpgradeState state) {
            return state.getDismissRunnable();
        }

        public static Runnable laterDismissActionOf(UpgradeState state) {
            return state.getDismissRunnable();
        }

        public void showUpgradeMessage(String message, AccountInfo loginResponse) {
            setUpgradeInfo(loginResponse);
            show(message);
        }

        @Override
        public String getStateName() {
            return "UpgradeState";
        }

        /**
         * A notice without a URL offers only the later action. With a URL there are upgrade and
         * later buttons, the later one labelled REMIND_LATER for "n" and QUIT otherwise.
         */
        @Override
        public Dialog createDialog() {
            Activity activity = LoginSubscription.this.activity();
            Dialog dialog;
            if (activity != null) {
                if (CoreUtils.isEmpty(getUpgradeInfo().upgradeUrl())) {
                    dialog = BaseUIUtil.createMessageDialog(activity, getMessage(), laterRunnable);
                } else {
                    int negativeText = "n".equals(getUpgradeInfo().upgradeType()) ? sab.gt.app.R.string.REMIND_LATER
                            : sab.gt.app.R.string.QUIT;
                    dialog = BaseUIUtil.createConfirmDialog(activity, getMessage(), sab.gt.app.R.string.UPGRADE, negativeText,
                            upgradeRunnable, laterRunnable);
                }
            } else {
                dialog = null;
            }
            return dialog;
        }

        public AccountInfo getUpgradeInfo() {
            return info;
        }

        public void setUpgradeInfo(AccountInfo loginResponse) {
            info = loginResponse;
        }
    }

    public class ReadTokensState extends ActivityStateHost.ActivityActionState {
        public TokenProvider tokenRequest;

        public ReadTokensState() {
            super();
        }

        @Override
        public void onActivity(Activity activity) {
            LoginSubscription.getSessionOf(LoginSubscription.this)
                    .loadTokens((Consumer<LoadedTokenDataList>) list -> readTokensInto(list));
        }

        /**
         * Without prompt info, the token prompt gets no title or message and is disabled.
         */
        public final void readTokensInto(LoadedTokenDataList tokensCache) {
            TokenPromptInfo promptInfo = tokenRequest.promptInfo();
            LoginSubscription.getPermanentTokenStateOf(LoginSubscription.this).request(tokenRequest, tokensCache,
                    promptInfo != null ? promptInfo.title() : null, promptInfo != null ? promptInfo.message() : null,
                    promptInfo != null && promptInfo.isEnabled());
        }

        public void setTokenRequest(TokenProvider request) {
            tokenRequest = request;
            start();
        }
    }

    /**
     * Shows login errors as a tooltip or inline on the main login screens. Error dialogs use the
     * bottom-sheet login error dialog.
     */
    public class InvalidLoginState extends ActivityStateHost.TooltipDialogState {
        public InvalidLoginState() {
            super();
        }

        @Override
        public Tooltip createTooltip() {
            Activity activity = LoginSubscription.this.activity();
            if (activity instanceof BaseMainLoginActivity) {
                return ((BaseMainLoginActivity) activity).createProdPaperInvalidLoginTooltip(this::finish);
            }
            return null;
        }

        /**
         * Only the impact login screen shows the error inline. The false return leaves other
         * screens to the default handling.
         */
        @Override
        public boolean showLoginErrorInStartup(AppStartupParamsMgr.StartupMode startupMode) {
            Activity activity = LoginSubscription.this.activity();
            if (activity instanceof ImpactLoginActivity) {
                // The screen shows the error of the link info under the startup mode's text, then
                // this state finishes (as the tooltip's dismiss does).
                ((ImpactLoginActivity) activity).showLoginErrorInAppStartupMode(this::finish, linkInfo(), startupMode);
                return true;
            }
            return false;
        }

        @Override
        public void showTooltip(Tooltip tooltip) {
            Activity activity = LoginSubscription.this.activity();
            if (activity instanceof BaseMainLoginActivity) {
                ((BaseMainLoginActivity) activity).showProdPaperInvalidLoginTooltip(tooltip);
            }
        }

        @Override
        public Dialog createErrorDialog(Activity activity) {
            return new LoginErrorBottomSheetDialog(activity);
        }
    }

    public final class UseSslState extends ActivityStateHost.ConfirmDialogState {
        public UseSslState() {
            super(sab.gt.app.R.string.YES, sab.gt.app.R.string.NO, Integer.MAX_VALUE);
        }

        @Override
        public void onDeclined() {
        }

        @Override
        public void onConfirmed() {
            LoginSubscription.this.logger().log("useSsl confirmed");
            AppConfig.instance.setUseSsl(true);
            Client client = Client.getInstance();
            ConnectionParams params = client.getConnectionParams(LoginSubscription.getConnectionTypeOf(LoginSubscription.this));
            Control.getInstance().setForceRelogin(AppConfig.instance.shouldUseSsl(params.getHost()));
            Activity activity = LoginSubscription.this.activity();
            if (activity instanceof AuthActivity) {
                activity.finish();
            }
            LogoutHelper.logoff(LogoffReason.USE_SSL);
            client.login(LoginSubscription.getLoginInfoOf(LoginSubscription.this),
                    LoginSubscription.getConnectionTypeOf(LoginSubscription.this));
        }

        public void showUseSslMessage() {
            show(L10n.get(sab.gt.app.R.string.USE_SSL_CONFIRM));
        }
    }

    /**
     * Holds the token request and tokens between request and the screen's prompt. The result is
     * accepted through the request.
     */
    public class AuthWithPermanentTokenState extends ActivityStateHost.ActivityActionState {
        public TokenProvider tokenRequest;
        public LoadedTokenDataList tokens;
        public String titleText;
        public String messageText;
        public boolean enabled;

        public AuthWithPermanentTokenState() {
            super();
        }

        public static TokenProvider getTokenRequestOf(AuthWithPermanentTokenState state) {
            return state.tokenRequest;
        }

        public static void finishTokenSelectionOf(AuthWithPermanentTokenState state, boolean tokenSelected) {
            state.finishTokenSelection(tokenSelected);
        }

        @Override
        public void execute() {
        }

        @Override
        public void onHide() {
        }

        @Override
        public String getStateName() {
            return "AuthWithPermanentTokenState";
        }

        @Override
        public void onActivity(Activity activity) {
            Logger logger = LoginSubscription.this.logger();
            logger.log("AuthWithPermanentTokenState.showImpl() activity=" + activity);
            // Without a fragment manager no prompt can show, so only tokens other than TST are
            // accepted and the selection ends.
            if ((activity instanceof AppCompatActivity ? ((AppCompatActivity) activity).getSupportFragmentManager()
                    : null) == null) {
                logger.err("TST auth requested while activity is wrong or missing! Attempt to fallback to RO:" + activity);
                LoadedTokenDataList roTokens = new LoadedTokenDataList();
                TstAccessController.copyNonTstTokens(tokens, roTokens);
                finishTokenSelection(this.tokenRequest.accept(roTokens));
                return;
            }
            // The prompt works on a new list built from the stored tokens.
            LoadedTokenDataList tokenList = tokens = new LoadedTokenDataList(tokens);
            AuthResultHandler authResultHandler = new AuthResultHandler(tokenList, (FragmentActivity) activity) {
                @Override
                public void deliver(UserCredentials userCredentials) {
                    Control.getInstance().getConnection().getTimeoutWatchdog().resume();
                    LoadedTokenDataList fallbackTokens;
                    // Empty or missing credentials fall back to an empty token list, which is
                    // logged and still accepted.
                    if (!UserCredentials.isEmpty(userCredentials) && !userCredentials.tokens().isEmpty()) {
                        fallbackTokens = userCredentials.tokens();
                    } else {
                        fallbackTokens = new LoadedTokenDataList();
                    }
                    if (fallbackTokens.isEmpty()) {
                        logger.err("User failed to provide fingerprint and no fallbacks to PST available! TST:");
                    }
                    AuthWithPermanentTokenState state = AuthWithPermanentTokenState.this;
                    AuthWithPermanentTokenState.finishTokenSelectionOf(state,
                            AuthWithPermanentTokenState.getTokenRequestOf(state).accept(fallbackTokens));
                }
            };
            authResultHandler.setTitleText(titleText);
            authResultHandler.setMessageText(messageText);
            authResultHandler.setEnabled(enabled);
            LoginSubscription.getSessionOf(LoginSubscription.this).showAuthPrompt(authResultHandler);
        }

        /**
         * The watchdog is resumed and the state finished. A selected token shows the loading
         * progress again.
         */
        public final void finishTokenSelection(boolean tokenSelected) {
            Control.getInstance().getConnection().getTimeoutWatchdog().resume();
            finish();
            LoginSubscription.this.logger().log("AuthWithPermanentTokenState.done->tokenSelected=" + tokenSelected);
            if (tokenSelected) {
                ProgressDialogState.setupAndShowLoadingOf(LoginSubscription.getProgressStateOf(LoginSubscription.this));
            }
        }

        public void request(TokenProvider request, LoadedTokenDataList tokenList, String title, String message,
                            boolean isEnabled) {
            tokenRequest = request;
            tokens = tokenList;
            titleText = title;
            messageText = message;
            enabled = isEnabled;
            start();
        }
    }

    /**
     * Receives the impact user-info response, stores the parsed profile in Control and refreshes a
     * resumed screen on the UI thread.
     */
    public class ImpactUserInfoCallback implements utils.StringCallback {
        public ImpactUserInfoCallback() {
        }

        @Override
        public void onFailure(String errorMessage) {
            LoginSubscription.this.logger().err("Impact User Information request failed: " + errorMessage);
        }

        @Override
        public void onResult(Object result) {
            processImpactUserInfo((String) result);
        }

        public void processImpactUserInfo(String userInfoJsonData) {
            try {
                UserProfile userProfile = new UserProfile(userInfoJsonData);
                Control.getInstance().setUserProfile(userProfile);
                // The full JSON is logged only with debug auth logging. Otherwise just two profile
                // fields are logged.
                if (AuthenticationHandler.isDebugLogging()) {
                    LoginSubscription.this.logger().log("Impact user information response: " + userInfoJsonData);
                } else {
                    LoginSubscription.this.logger()
                            .log("Impact user information response: canFinishApplication = "
                            + userProfile.canFinishApplication() + ", region = " + userProfile.region());
                }
                BaseTwsPlatform.runOnUi(() -> finishImpactUserInfo());
            } catch (JSONException e) {
                LoginSubscription.this.logger()
                        .err("Impact user information parsing failed, unparsed json: " + userInfoJsonData, e);
            }
        }

        /**
         * Only a resumed BaseActivity refreshes its UI.
         */
        public final void finishImpactUserInfo() {
            Activity activity = LoginSubscription.this.activity();
            if (activity instanceof BaseActivity) {
                BaseActivity baseActivity = (BaseActivity) activity;
                if (baseActivity.states().isResumed()) {
                    baseActivity.baseLogic().refreshUi();
                }
            }
        }
    }

    /**
     * The constructor itself starts the logo load, so creating an instance is enough.
     */
    public class LoadMigrateIcon {
        public LoadMigrateIcon() {
            loadWhiteLabelLogo();
        }

        public void loadWhiteLabelLogo() {
            String url;
            // Only white-labelled builds with the logo enabled load a logo. An empty URL loads
            // nothing and starts no timing.
            if (Control.isWhiteLabeled() && !Control.isWhiteLabelLogoDisabled()) {
                url = Control.getInstance().whiteLabelLogoUrl();
            } else {
                url = null;
            }
            if (CoreUtils.isNotEmpty(url)) {
                LoginPerfTracker.getInstance().logoStarted();
                String logoUrl = url;
                new BaseWorkerThread("Whitelabeled logo loader") {
                    @Override
                    public void runTask() {
                        LoginSubscription.this.logger().log("Loading white labeled logo...", true);
                        ChartImage.loadImage(null, logoUrl, new FileFetcher.FetchCallback() {
                            @Override
                            public void onData(byte[] icon, String iconUrl, String fileName) {
                                // Empty data skips decoding, and a decode failure is logged. The
                                // logo timing ends in either case.
                                if (icon != null && icon.length > 0) {
                                    try {
                                        Bitmap bitmap = BitmapFactory.decodeByteArray(icon, 0, icon.length);
                                        Client.getInstance().setWhiteLabelLogo(bitmap);
                                    } catch (Exception e) {
                                        LoginSubscription.this.logger().err("Can't create Logo Icon", e);
                                    }
                                }
                                LoginPerfTracker.getInstance().logoFinished();
                            }
                        });
                    }
                }.start();
            }
        }
    }
}
