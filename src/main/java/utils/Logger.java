package utils;

/**
 * Static logging through the primary application logger (see MessageUtils).
 */
public final class Logger {

    private Logger() {
    }

    public static void err(String message) {
        MessageUtils.logError(message);
    }

    public static void logError(String message) {
        MessageUtils.logError(message);
    }

    public static void log(String message, boolean forceLog) {
        MessageUtils.logWithFlag(message, forceLog);
    }

    public static void warning(String message) {
        MessageUtils.logWarning(message);
    }

    public static boolean extLogEnabled() {
        return MessageUtils.hasExtLog();
    }
}
