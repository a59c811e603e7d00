/*
 * Adapts the Logger interface to a LogAppender. Every log, error, warning and debug call ends in
 * target.appendToLog with the single color fixed at construction, so one instance paints all its
 * output in that color. err(String, Throwable) drops the throwable, log(String, boolean) ignores
 * the flag, and err(Exception) writes only the exception's message. Both extended logging and
 * logAll report enabled, and getErrorDetails defers to AsyncLogger.describe.
 */
package app.activity.debug;

import text.Logger;

import utils.AsyncLogger;

public class TextViewLogger implements Logger {

    public final int color;

    public final LogAppender target;

    public TextViewLogger(final LogAppender target, final int color) {
        this.color = color;
        this.target = target;
    }

    @Override
    public void err(String string, Throwable e) {
        err(string);
    }

    @Override
    public void log(String log) {
        target.appendToLog(log, color);
    }

    @Override
    public void err(String error) {
        log(error);
    }

    @Override
    public void log(String message, boolean extended) {
        log(message);
    }

    @Override
    public void err(Exception exception) {
        err(exception.getMessage());
    }

    @Override
    public void debug(String message) {
        log(message);
    }

    @Override
    public boolean extLogEnabled() {
        return true;
    }

    @Override
    public String getErrorDetails(Throwable t) {
        return AsyncLogger.describe(t);
    }

    @Override
    public boolean logAll() {
        return true;
    }

    @Override
    public void warning(String message) {
        log(message);
    }

}
