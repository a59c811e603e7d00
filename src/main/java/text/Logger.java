package text;

import control.ConnectionErrorReason;

public interface Logger {
    void err(String message);

    void err(Exception e);

    void err(String message, Throwable cause);

    default void err(HttpError httpError) {
        if (httpError != null) {
            err(httpError.getMessage());
        } else {
            err(ConnectionErrorReason.UNKNOWN.getMessage());
        }
    }

    void debug(String message);

    void log(String message);

    void log(String message, boolean forceLog);

    void warning(String message);

    boolean logAll();

    boolean extLogEnabled();

    String getErrorDetails(Throwable throwable);

    // The names other callers use for the same levels.

    default void error(String message) {
        err(message);
    }

    default void error(Exception e) {
        err(e);
    }

    default void error(String message, Throwable cause) {
        err(message, cause);
    }

    /** @param where the method the message comes from */
    default void error(String where, String message) {
        err(where + ": " + message);
    }

    /** @param forceLog true logs even when the logger is not verbose (as log(String, boolean)) */
    default void debug(String message, boolean forceLog) {
        log(message, forceLog);
    }

    default void logException(Exception e) {
        err(e);
    }

    default void info(String message) {
        log(message);
    }

    default void warn(String message) {
        warning(message);
    }

    /** @param where the method the message comes from */
    default void warn(String where, String message) {
        warning(where + ": " + message);
    }
}
