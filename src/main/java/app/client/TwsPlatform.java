/*
 * Owns the app platform lifecycle. init creates the single instance, and startPlatform registers a
 * network receiver and runs initPlatform on a background thread. When that finishes, the thread
 * installs a screen-state receiver, sets the initialized flag and sends a PLATFORM_READY local
 * broadcast. Screen, time-tick and foreground/background events pause or resume the subscription
 * manager and scheduler and drive the lifecycle service and auto-logout timer. destroyApp
 * unregisters receivers and, only when init completed, calls teardown to disconnect, stop the
 * worker, logs and storage, and clear the flag.
 */
package app.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import chart.ChartImage;

import colors.ColorPalette;

import com.connection.connect.BaseConnectLogic;

import app.config.DialogFactory;

import control.AllowedFeatures;
import control.DisconnectParams;

import app.lorvavia.RecoveryGate;

import app.layouts.ColumnFactory;

import lifecycle.AppLifecycleConfig;
import lifecycle.AppLifecycleService;
import shared.app.AutoLogoutMgr;

import app.listeners.ListenerBridge;

import login.UserCredentials;

import app.promotion.PromotionPush;

import resources.ResourceChecker;

import app.activity.base.DebugMenu;
import sab.gt.app.TwsApp;
import shared.app.BaseClient;
import shared.app.BaseTwsPlatform;
import shared.app.CrashReporter;
import shared.app.DeviceInfo;
import shared.app.MiscUrlChecker;
import shared.app.NetworkStateReciever;
import shared.app.ServerConnectionHelper;
import shared.app.WorkerThreadManager;
import app.shared.persistent.AndroidPersistentStorage;
import app.shared.persistent.AppConfig;
import app.shared.persistent.FileUtils;
import app.shared.persistent.SharedPersistentStorage;
import app.shared.ui.component.GuardedWebView;
import sab.gt.shared.ui.tooltip.TooltipFactory;
import app.shared.util.BaseUIUtil;
import app.shared.util.PipUtils;

import text.CoreUtils;

import utils.AsyncLogger;
import utils.DebugSettings;
import utils.MessageUtils;

import java.util.Objects;

public class TwsPlatform extends BaseTwsPlatform {
    /**
     * Set by the init thread after initPlatform and cleared by teardown; volatile because other
     * threads read it.
     */
    public volatile ScreenStateReceiver screenReceiver;
    /**
     * True only after the init thread has finished initPlatform; teardown sets it back to false.
     */
    public static volatile boolean initialized = false;
    /**
     * Assigned only inside the synchronized init; teardown does not reset it.
     */
    public static TwsPlatform instance = null;
    /**
     * Registered in startPlatform and unregistered in destroyApp.
     */
    public final NetworkStateReciever networkReceiver = new NetworkStateReciever();

    public static void setInitialized(boolean initialized) {
        TwsPlatform.initialized = initialized;
    }

    public static TwsApp getApp() {
        return getTwsApp();
    }

    public static TwsApp getTwsApp() {
        return TwsApp.getInstance();
    }

    public static Context getAppContext() {
        return getTwsApp().getApplicationContext();
    }

    /**
     * Synchronized, so concurrent calls create at most one instance; any later call logs an error
     * and keeps the first instance. Because teardown does not clear instance, init after
     * destroyApp is rejected as well.
     */
    public static synchronized void init(PlatformContext platformContext) {
        if (instance != null) {
            Log.e("aTws", "Duplicate platform init call!");
            MessageUtils.logError("Duplicate platform init call!");
            return;
        }
        instance = new TwsPlatform(platformContext);
        // startPlatform returns once the init thread has started, so isInitialized can still be
        // false when init returns.
        instance.startPlatform();
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static TwsPlatform getInstance() {
        return instance;
    }

    public static TwsPlatform requireInstance() {
        // Throws NullPointerException if called before init.
        return Objects.requireNonNull(instance);
    }

    public TwsPlatform(PlatformContext platformContext) {
        super(platformContext);
    }

    private volatile boolean finishing;

    /** The app is being left (the login screen's back press finished it), not sent to an earlier screen. */
    public boolean isFinishing() {
        return finishing;
    }

    public void setFinishing(boolean finishing) {
        this.finishing = finishing;
    }

    public final SubscriptionManager subscriptionManager = new SubscriptionManager();

    /**
     * Before initPlatform has stored a state, the state is computed on the fly from the config's
     * build id and the current version name.
     */
    public static UpgradeState getUpgradeState() {
        if (getStoredUpgradeState() == null) {
            return computeUpgradeState(AppConfig.instance.getBuildId(), DebugSettings.getInstance().getVersionName());
        }
        return getStoredUpgradeState();
    }

    /**
     * Worked cases: empty or null previous gives NEW_USER; "A" and "A" give NORMAL; "A" and "B"
     * give UPGRADE.
     */
    public static UpgradeState computeUpgradeState(String previousVersionName, String currentVersionName) {
        // Check if this is a new user
        if (CoreUtils.isEmpty(previousVersionName)) {
            return UpgradeState.NEW_USER;
        } else if (CoreUtils.stringsEqual(previousVersionName, currentVersionName)) {
            return UpgradeState.NORMAL;
        } else {
            return UpgradeState.UPGRADE;
        }
    }

    public final void teardown(boolean sendClientLogout) {
        // Unregistered once and then nulled, so a repeated teardown skips it.
        if (screenReceiver != null) {
            screenReceiver.unregister();
            screenReceiver = null;
        }

        BaseConnectLogic.getDefaultLogic().disconnect();
        ChartImage.reset();

        // Only when requested is the logout message sent and the client cleaned up; otherwise only
        // the default connection logic above is disconnected.
        if (sendClientLogout) {
            Client client = Client.getInstance();
            // Logout is sent with a logout message; the client is cleaned only after it has
            // disconnected.
            client.disconnect(new DisconnectParams().setSendLogoutMsg(true).setCleanCompetitionFlag(true));
            client.cleanup();
        }

        // The worker stops first, then the logs are rotated and the logger shut down, and storage
        // is destroyed. initialized is cleared last, so isPlatformInitialized stays true while
        // teardown runs.
        WorkerThreadManager.shutdownWorker();

        AsyncLogger.getInstance().rotateAll();
        AsyncLogger.shutdown();
        SharedPersistentStorage.destroyInstance();

        initialized = false;
    }

    public final void startPlatform() {
        Log.i("aTws", "******* PLATFORM INIT**********");

        CrashReporter.setPlatform(this);

        // Init network listener
        getTwsApp().registerReceiverCompat(
                networkReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), true);
        // Heavy init runs off the calling thread. Any exception is logged and rethrown, ending
        // this thread; initialized then stays false and PLATFORM_READY is never sent.
        new Thread("Platform init") {
            @Override
            public void run() {
                try {
                    initPlatform();
                    // The ScreenStateReceiver constructor registers itself, so screen and tick
                    // events arrive only after initPlatform has succeeded.
                    setScreenReceiver(TwsPlatform.this, new ScreenStateReceiver());
                    setInitialized(true);
                    MessageUtils.logWithFlag("******* PLATFORM DONE**********", true);
                    LocalBroadcastManager.getInstance(getApp())
                            .sendBroadcast(new Intent("sab.gt.app.service.PLATFORM_READY"));
                } catch (Exception e) {
                    MessageUtils.logErrorWithCause("Platform init error: " + e, e);
                    throw new RuntimeException(e);
                }
            }
        }.start();
    }

    public void onScreenOff() {
        LoginSubscription loginSubscription = Client.getInstance().getConnection();
        // On screen off the connection is marked inactive and its reconnect listener cleared,
        // subscriptions are unbound, and then the normal background handling runs.
        loginSubscription.setActive(false);

        loginSubscription.setReconnectListener(null);

        SubscriptionManager.setAllSuspended(false);
        SubscriptionManager.unbindAllSubscriptions(null);

        onAppBackground();
    }

    public void onScreenOn() {
        LoginSubscription loginSubscription = Client.getInstance().getConnection();

        loginSubscription.setActive(true);

        SubscriptionManager.setAllSuspended(true);

        // Subscriptions and the scheduler resume only if an activity is in front; otherwise they
        // stay paused until onAppForeground.
        if (DialogFactory.getCurrentActivity() != null) {
            subscriptionManager.resume();
            getScheduler().resume();
        } else {
            MessageUtils.logInfo("Screen is turned on but aTws is in background");
        }
    }

    /**
     * Driven by ACTION_TIME_TICK through ScreenStateReceiver, which Android sends once a minute.
     */
    public final void onTimeTick() {
        subscriptionManager.onTimeTick();
        getScheduler().onTimeTick();
    }

    public void postInit() {
        MessageUtils.logWithFlag("platformPostInit()", true);

        // UUID recovery checks run only on non-Impact platforms.
        if (AllowedFeatures.isNotImpactPlatform()) {
            RecoveryGate.refreshUuidState();
            RecoveryGate.checkRecoveryIfNeeded();
        }

        getTwsApp().startOrStopPushService(null);
        PromotionPush.registerIfNeeded();

        // The lifecycle service always runs with debug and pinning enabled and posts its work
        // through runOnPlatform.
        AppLifecycleService.start(new AppLifecycleConfig() {
            @Override
            public boolean isDebugEnabled() {
                return true;
            }

            @Override
            public boolean isPinningEnabled() {
                return true;
            }

            @Override
            public void post(Runnable runnable) {
                BaseTwsPlatform.runOnPlatform(runnable);
            }
        });

        MessageUtils.logWithFlag("platformPostInit() FINISHED", true);
    }

    @Override
    public void destroyApp(boolean unconditional, boolean killVM, boolean sendClientLogout) {
        // The start-of-destroy log line is skipped when no primary logger exists.
        if (AsyncLogger.getPrimaryLogger() != null) {
            MessageUtils.logWithFlag(String.format("TwsPlatform.destroyApp(unconditional=%s, killVM=%s, sendClientLogout=%s, initialized=%s) called",
                    unconditional,
                    killVM,
                    sendClientLogout,
                    initialized), true);
        }

        final TwsApp app = getTwsApp();
        app.unregisterReceiver(networkReceiver);
        app.disconnectPush();
        AppLifecycleService.stop();


        // teardown runs only if init finished. If destroyApp comes during init, only the steps
        // above run.
        if (initialized) {
            MessageUtils.logWithFlag("TwsPlatform.onDestroy called on running app", true);
            teardown(sendClientLogout);
        }

        // The process is killed last, after receivers, push and teardown are handled.
        if (killVM) {
            killProcess();
        }
    }

    @Override
    public boolean isPlatformInitialized() {
        return initialized;
    }

    @Override
    public void onAppBackground() {
        super.onAppBackground();
        // In picture-in-picture mode subscriptions and the scheduler keep running, since the
        // window is still visible.
        if (!PipUtils.isInPipMode()) {
            subscriptionManager.pause();
            getScheduler().pause();
        }

        AppLifecycleService.onBackground();
        // The connection-drop / auto-logout timer runs while the app is away (AutoLogoutMgr.active:
        // "connection down while being in background"); onForeground is the name of its start.
        AutoLogoutMgr.getInstance().onForeground();
    }

    @Override
    public void onAppForeground() {
        super.onAppForeground();
        // Resumes unconditionally, including when onAppBackground skipped the pause because of PiP
        // mode.
        subscriptionManager.resume();
        getScheduler().resume();

        AppLifecycleService.onForeground();
        // back on screen: the timer stops; a connection it dropped is restored, else a ping checks it
        AutoLogoutMgr.getInstance().stop();
    }

    @Override
    public void initPlatform() {
        // The palette and worker thread are set up before the base platform init runs.
        ColorPalette.init();
        WorkerThreadManager.initWorker();

        super.initPlatform();

        ListenerBridge.registerDefaultListener();

        Context context = getAppContext();
        BaseUIUtil.setDensity(context.getResources().getDisplayMetrics().density);
        ColumnFactory.install();

        // Find out the present upgrade state
        String previousVersionName = AppConfig.instance.getBuildId();
        AppConfig.instance.setOsVersion(Build.VERSION.RELEASE);

        DebugSettings settings = DebugSettings.getInstance();
        AppConfig.instance.setBuildId(settings.getBuildId());
        // Version, build date and branch are literal values written to the config on every init.
        AppConfig.instance.setVersion("1.4.831");
        AppConfig.instance.setBuildDate("03/25/2025 17:27 PM");
        AppConfig.instance.setBuildBranch("1.1820.1831");
        UserCredentials.isNullCredentials(null);
        setUpgradeState(computeUpgradeState(
                previousVersionName,
                settings.getVersionName()));
        MessageUtils.logDebug("upgradeState=" + getStoredUpgradeState());
        // The last upgrade state is recorded only for NEW_USER and UPGRADE, never for NORMAL.
        if (getStoredUpgradeState() != UpgradeState.NORMAL) {
            AppConfig.instance.setLastUpgradeState(getStoredUpgradeState().codeName());
        }
        GuardedWebView.setAcceptFileSchemeCookies();
        DebugMenu.initInstance();

        AndroidPersistentStorage.init(context);
        ServerConnectionHelper.initConnection();

        AsyncLogger.getInstance().closeAll();

        AsyncLogger.getInstance().flushNamed();
        DeviceInfo.logStartupInfo();

        // Connection state is cleared before the SSL initializer is installed and the SSL path
        // probe runs.
        BaseConnectLogic.getDefaultLogic().clearState();

        LoginSslInitializer.installSslInitializer();

        MiscUrlChecker.checkSslWithPathProbe(null, true, null);

        BaseTwsPlatform.initDispatcher();

        if (DebugSettings.getInstance().isResourceCheckEnabled()) {
            ResourceChecker.checkResources();
        }

        FileUtils.deleteNewsFiles(context);

        // Cleanup client storage
        BaseClient baseClient = BaseClient.getInstance();
        // Storage cleanup is skipped when no BaseClient instance exists.
        if (baseClient != null) {
            baseClient.cleanupStorage(context);
        }

        // Apply upgrade handling based on upgrade state
        AppConfig.instance.applyUpgradeState(getStoredUpgradeState());

        TooltipFactory.getInstance();

        // Connection states are initialised as the last step of platform init.
        Client.getInstance().getConnection().initStates();
    }

    /**
     * Registers itself for screen on, screen off and time tick when constructed, and dispatches
     * each action to the matching platform handler.
     */
    public class ScreenStateReceiver extends BroadcastReceiver {

        public ScreenStateReceiver() {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_TIME_TICK);

            getApp().registerReceiverCompat(this, filter, true);
        }

        public void unregister() {
            getApp().unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Separate checks rather than else-if, but each intent carries one action, so at most
            // one handler runs.
            String action = intent.getAction();

            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                MessageUtils.logWithFlag("Screen is off", true);
                onScreenOff();
            }
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                MessageUtils.logWithFlag("Screen is on", true);
                onScreenOn();
            }
            if (action.equals(Intent.ACTION_TIME_TICK)) {
                MessageUtils.logInfo("Tick");
                onTimeTick();
            }
        }
    }

    /**
     * Static setter used by the init thread to store the receiver it created.
     */
    public static void setScreenReceiver(TwsPlatform twsPlatform, ScreenStateReceiver screenStateReceiver) {
        twsPlatform.screenReceiver = screenStateReceiver;
    }

    /**
     * Static entry point that runs the instance's tick handling.
     */
    public static void dispatchTimeTick(TwsPlatform twsPlatform) {
        twsPlatform.onTimeTick();
    }
}
