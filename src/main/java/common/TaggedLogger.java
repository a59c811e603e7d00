package common;

import utils.BaseLogger;

/**
 * A logger whose messages start with a tag, with the level names info/warn/error/verbose.
 */
public class TaggedLogger extends BaseLogger {

    public TaggedLogger(String tag) {
        super(tag);
    }

    /** A logger with its own rate window (ms). */
    public TaggedLogger(String tag, long windowMillis) {
        super(tag, 200, windowMillis);
    }

    public void info(String message) {
        log(message);
    }

    public void info(String message, boolean forceLog) {
        log(message, forceLog);
    }

    public void warn(String message) {
        warning(message);
    }

    public void error(String message) {
        err(message);
    }

    public void error(String message, Throwable cause) {
        err(message, cause);
    }

    public void error(Throwable cause) {
        err(String.valueOf(cause.getMessage()), cause);
    }

    public void verbose(String message) {
        debug(message);
    }

    public void d(String message) {
        debug(message);
    }
}
