/*
 * Static logging entry point: each call goes to the Logger installed with setLogger, or to
 * android.util.Log at the matching level when none is installed. A second Logger, set once with
 * setPushLogger, is returned only by getActiveLogger, which prefers it. Both setters throw
 * IllegalStateException rather than replace a logger already set.
 */
package text;

import android.util.Log;

public abstract class AppLog {
    /**
     * While null, every level falls back to android.util.Log under one fixed tag. The field is
     * public, so a direct assignment skips the once-only check in setLogger.
     */
    public static Logger logger;
    /**
     * Read only by getActiveLogger, which returns it ahead of logger.
     */
    public static Logger pushLogger;

    public static void debug(String message) {
        // Read once into a local, so the null check and the call see the same logger even if the
        // field changes between them.
        Logger target = logger;
        if (target != null) {
            target.debug(message);
        } else {
            Log.d("aTws", message);
        }
    }

    public static void logWithFlag(String message, boolean forceLog) {
        Logger target = logger;
        if (target != null) {
            target.log(message, forceLog);
        } else {
            // Without a logger the flag is ignored and the message goes out at debug level.
            Log.d("aTws", message);
        }
    }

    public static void warning(String message) {
        Logger target = logger;
        if (target != null) {
            target.warning(message);
        } else {
            Log.w("aTws", message);
        }
    }

    public static void log(String message) {
        Logger target = logger;
        if (target != null) {
            target.log(message);
        } else {
            Log.d("aTws", message);
        }
    }

    public static void error(String message) {
        Logger target = logger;
        if (target != null) {
            target.err(message);
        } else {
            Log.e("aTws", message);
        }
    }

    public static void error(Exception e) {
        Logger target = logger;
        if (target != null) {
            target.err(e);
        } else {
            // Without a logger the exception's own message is the log text and the exception goes
            // along for its stack trace.
            Log.e("aTws", e.getMessage(), e);
        }
    }

    public static void errorWithCause(String message, Throwable e) {
        Logger target = logger;
        if (target != null) {
            target.err(message, e);
        } else {
            Log.e("aTws", message, e);
        }
    }

    public static String describeError(Throwable e) {
        Logger target = logger;
        if (target != null) {
            return target.getErrorDetails(e);
        }
        // Fallback format is the sanitized message, then ";class=" and the class name, e.g. an
        // IOException gives "<sanitized message>;class=java.io.IOException".
        return CoreUtils.sanitize(e.getMessage()) + ";class=" + e.getClass().getName();
    }

    public static Logger getActiveLogger() {
        Logger activeLogger = pushLogger;
        if (activeLogger != null) {
            return activeLogger;
        }
        return logger;
    }

    public static boolean isLogAll() {
        Logger target = logger;
        // With no logger installed this reports false, while isExtLogEnabled reports true.
        return target != null && target.logAll();
    }

    public static boolean isExtLogEnabled() {
        Logger target = logger;
        return target == null || target.extLogEnabled();
    }

    public static Logger getLogger() {
        return logger;
    }

    public static void setLogger(Logger newLogger) {
        if (logger != null) {
            // Only a non-null logger blocks later calls; passing null while unset leaves the slot
            // open for another call.
            throw new IllegalStateException("BaseLog Already initialized");
        }
        logger = newLogger;
    }

    public static void setPushLogger(Logger newLogger) {
        if (pushLogger != null) {
            throw new IllegalStateException("BaseLog.RaltaRaLog Already initialized");
        }
        pushLogger = newLogger;
    }

    /** Logged even when extended logging is off. */
    public static void logForced(String message) {
        logWithFlag(message, true);
    }

    public static void logBookmarked(String message, boolean forceLog) {
        // The flag goes to logWithFlag unchanged.
        logWithFlag(message, forceLog);
    }

    public static void logError(String message) {
        error(message);
    }

    public static void logException(Exception e) {
        error(e);
    }
}
