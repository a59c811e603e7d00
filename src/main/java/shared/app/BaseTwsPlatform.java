package shared.app;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.misc.Dispatcher;
import app.shared.log.LogBundler;
import utils.FeaturesHelper;
import utils.MessageUtils;

/**
 * Base of the process-wide platform (TwsPlatform): the UI-thread and platform-thread posting
 * helpers that the whole app uses, the upgrade state of this run, the background/foreground
 * state and the scheduler of minute ticks.
 */
public abstract class BaseTwsPlatform {

    /** Who created the platform: the app itself or the push service. */
    public enum PlatformContext {
        TwsApp,
        PushService
    }

    /** How this run relates to the previous one (see TwsPlatform.computeUpgradeState). */
    public enum UpgradeState {
        NEW_USER,
        NORMAL,
        UPGRADE;

        public String codeName() {
            return name();
        }

        public boolean isNewUser() {
            return this == NEW_USER;
        }

        /** Null for an empty or unknown name. */
        public static UpgradeState getByCodeName(String codeName) {
            for (UpgradeState state : values()) {
                if (state.codeName().equals(codeName)) {
                    return state;
                }
            }
            return null;
        }
    }

    /** Minute-tick tasks; paused while the app is in the background. */
    public static class Scheduler {
        private final List<Runnable> m_tickTasks = new CopyOnWriteArrayList<>();
        private volatile boolean m_paused;

        public void addTickTask(Runnable task) {
            m_tickTasks.add(task);
        }

        public void removeTickTask(Runnable task) {
            m_tickTasks.remove(task);
        }

        public void pause() {
            m_paused = true;
        }

        public void resume() {
            m_paused = false;
        }

        public boolean isPaused() {
            return m_paused;
        }

        public void onTimeTick() {
            if (m_paused) {
                return;
            }
            for (Runnable task : m_tickTasks) {
                runOnPlatform(task);
            }
        }
    }

    private static final Handler s_uiHandler = new Handler(Looper.getMainLooper());
    private static final ExecutorService s_executor = Executors.newCachedThreadPool();
    private static Handler s_platformHandler;
    private static volatile BaseTwsPlatform s_instance;
    private static UpgradeState s_upgradeState;
    private static volatile boolean s_background = true;

    private PlatformContext m_platformContext;
    private final Scheduler m_scheduler = new Scheduler();

    protected BaseTwsPlatform(PlatformContext platformContext) {
        m_platformContext = platformContext;
        s_instance = this;
    }

    public static BaseTwsPlatform getInstance() {
        return s_instance;
    }

    public static BaseTwsPlatform instance() {
        return s_instance;
    }

    public static boolean isReady() {
        BaseTwsPlatform platform = s_instance;
        return platform != null && platform.isPlatformInitialized();
    }

    public PlatformContext platformContext() {
        return m_platformContext;
    }

    public void applyContext(PlatformContext platformContext) {
        m_platformContext = platformContext;
    }

    public Scheduler getScheduler() {
        return m_scheduler;
    }

    /** The user's platform settings. */
    public static class PlatformSettings {
        /** The auto reconnect option of the settings screen. */
        public boolean isReconnectEnabled() {
            return app.shared.persistent.AppConfig.instance.getAutoReconnect();
        }

        /** The system's permission to post the app's notifications (FYI vs. bulletin mode of the notification screen). */
        public NotificationPermission getNotificationPermission() {
            return NOTIFICATION_PERMISSION;
        }
    }

    /** The notification permission as the system holds it now. */
    public static class NotificationPermission {
        public boolean isGranted() {
            return app.shared.util.PermissionsManager.hasNotificationPermission(sab.gt.app.TwsApp.getInstance());
        }
    }

    private static final NotificationPermission NOTIFICATION_PERMISSION = new NotificationPermission();

    private final PlatformSettings m_settings = new PlatformSettings();

    public PlatformSettings getSettings() {
        return m_settings;
    }

    public android.content.Context getContext() {
        return sab.gt.app.TwsApp.getInstance();
    }

    /** The session's FYI dialog control (the one the login subscription's NotifyManager holds); null without a session host. */
    public FyiCounterHandler getFyiHandler() {
        app.notify.NotifyManager handlers = BaseClient.getInstance().handlers();
        return handlers != null ? handlers.fyiHandler : null;
    }

    // ---- upgrade state

    public static UpgradeState getStoredUpgradeState() {
        return s_upgradeState;
    }

    public static UpgradeState getUpgradeState() {
        return s_upgradeState;
    }

    public static void setUpgradeState(UpgradeState upgradeState) {
        s_upgradeState = upgradeState;
    }

    // ---- life cycle

    public abstract boolean isPlatformInitialized();

    public abstract void destroyApp(boolean unconditional, boolean killVM, boolean sendClientLogout);

    /** Common part of the start: the platform thread and the logging sub-system. TwsPlatform adds the rest. */
    public void initPlatform() {
        platformHandler();
        LogBundler.initialize();
    }

    public void onAppBackground() {
        s_background = true;
        MessageUtils.logDebug("BaseTwsPlatform: app in background");
    }

    public void onAppForeground() {
        s_background = false;
        MessageUtils.logDebug("BaseTwsPlatform: app in foreground");
    }

    public static boolean isAppInBackground() {
        return s_background;
    }

    public static boolean isBackgroundMode() {
        return s_background;
    }

    public static boolean isInBackgroundMode() {
        return s_background;
    }

    /** Tears the platform down before the process is restarted (LauncherActivity). */
    public void prepareRestart(boolean sendClientLogout) {
        destroyApp(true, false, sendClientLogout);
    }

    /** Leaves the app: tears it down and ends the process. */
    public void exit(boolean sendClientLogout) {
        destroyApp(true, true, sendClientLogout);
    }

    public void exitApp(boolean sendClientLogout) {
        exit(sendClientLogout);
    }

    public void shutdown(boolean unconditional, boolean killVM, boolean sendClientLogout) {
        destroyApp(unconditional, killVM, sendClientLogout);
    }

    public void killApplication(boolean unconditional, boolean killVM, boolean sendClientLogout) {
        shutdown(unconditional, killVM, sendClientLogout);
    }

    public void killProcess() {
        Process.killProcess(Process.myPid());
        System.exit(0);
    }

    /** Back from the launcher screen ends the app. */
    public static void onLauncherBack() {
        BaseTwsPlatform platform = s_instance;
        if (platform != null) {
            platform.destroyApp(true, false, true);
        }
    }

    /** Re-reads the logging settings changed on the login options screen. */
    public static void applySettings() {
        Dispatcher.debugEnabled = MessageUtils.hasExtLog();
    }

    public static void initDispatcher() {
        applySettings();
    }

    public static boolean isFeatureEnabled(String featureName) {
        String value = FeaturesHelper.getAllFeatures().get(featureName);
        return value != null && ("1".equals(value) || "true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value));
    }

    // ---- UI thread

    public static void runOnUiThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            s_uiHandler.post(r);
        }
    }

    public static void runOnMainThread(Runnable r) {
        runOnUiThread(r);
    }

    public static void runOnUi(Runnable r) {
        runOnUiThread(r);
    }

    public static void runInUiThread(Runnable r) {
        runOnUiThread(r);
    }

    public static void runOnMain(Runnable r) {
        runOnUiThread(r);
    }

    /** Queues r on the UI thread, even when called from it. */
    public static void post(Runnable r) {
        s_uiHandler.post(r);
    }

    public static void h(Runnable r) {
        post(r);
    }

    public static void postToUi(Runnable r) {
        post(r);
    }

    public static void postOnUiThread(Runnable r) {
        post(r);
    }

    public static void postToUiThread(Runnable r) {
        post(r);
    }

    public static void postToMainThread(Runnable r) {
        post(r);
    }

    public static void postRunnable(Runnable r) {
        post(r);
    }

    public static void invokeLater(Runnable r) {
        post(r);
    }

    public static void runLater(Runnable r) {
        post(r);
    }

    public static void postDelayed(Runnable r, long delayMillis) {
        s_uiHandler.postDelayed(r, delayMillis);
    }

    public static void runDelayed(Runnable r, long delayMillis) {
        postDelayed(r, delayMillis);
    }

    public static void postOnUiThreadDelayed(Runnable r, long delayMillis) {
        postDelayed(r, delayMillis);
    }

    public static void removeCallbacks(Runnable r) {
        s_uiHandler.removeCallbacks(r);
    }

    public static void removeCallback(Runnable r) {
        removeCallbacks(r);
    }

    // ---- platform thread and background work

    private static synchronized Handler platformHandler() {
        if (s_platformHandler == null) {
            HandlerThread thread = new HandlerThread("aTws platform");
            thread.start();
            s_platformHandler = new Handler(thread.getLooper());
        }
        return s_platformHandler;
    }

    public static void runOnPlatform(Runnable r) {
        platformHandler().post(r);
    }

    public static void runOnPlatformThread(Runnable r) {
        runOnPlatform(r);
    }

    /** Runs r on a background thread. */
    public static void execute(Runnable r) {
        s_executor.execute(r);
    }
}
