package utils;

/**
 * The app's version as reported to the back end services, and the logging helpers of this package.
 */
public final class BuildInfo {

    private static final BuildInfo s_instance = new BuildInfo();

    private BuildInfo() {
    }

    public static BuildInfo instance() {
        return s_instance;
    }

    // --- logging for the helpers of this package (see MessageUtils)

    public static void logError(String message) {
        MessageUtils.logError(message);
    }

    public static void logErrorWithCause(String message, Throwable cause) {
        MessageUtils.logErrorWithCause(message, cause);
    }

    public static void logWithFlag(String message, boolean forceLog) {
        MessageUtils.logWithFlag(message, forceLog);
    }

    public static void logException(Exception e) {
        MessageUtils.logException(e);
    }

    public static boolean isEmptyCollection(java.util.Collection values) {
        return MessageUtils.isEmptyCollection(values);
    }

    public String version() {
        return DebugSettings.getInstance().getAppVersion();
    }

    public String versionName() {
        return DebugSettings.getInstance().getAppVersion();
    }
}
