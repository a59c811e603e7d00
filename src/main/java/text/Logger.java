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
}
