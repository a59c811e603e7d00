package lifecycle;

import utils.MessageUtils;

/**
 * The app's lifecycle as the platform reports it: started with the app's config after its init, stopped when the
 * app is destroyed, and told when the app goes to the background and comes back. Readers ask isRunning /
 * isInForeground / getConfig.
 */
public final class AppLifecycleService {

    private static volatile AppLifecycleConfig s_config;
    private static volatile boolean s_foreground = true;

    private AppLifecycleService() {
    }

    public static void start(AppLifecycleConfig config) {
        s_config = config;
        s_foreground = true;
        if (config.isDebugEnabled()) {
            MessageUtils.logWithFlag("AppLifecycleService started (pinning=" + config.isPinningEnabled() + ")", true);
        }
    }

    public static void stop() {
        s_config = null;
    }

    public static void onBackground() {
        s_foreground = false;
    }

    public static void onForeground() {
        s_foreground = true;
    }

    public static boolean isRunning() {
        return s_config != null;
    }

    public static boolean isInForeground() {
        return s_foreground;
    }

    /** The config of the running service; null while it is stopped. */
    public static AppLifecycleConfig getConfig() {
        return s_config;
    }
}
