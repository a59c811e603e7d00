/*
 * Extends BaseLogger so that each message is written to the application log first and then handed
 * to every Logger registered in the listener list. Each override calls the superclass, rebuilds
 * the prefixed text and passes notifyListeners a lambda that calls one of the static forward
 * methods. Listeners therefore receive text that is already prefixed, except for an HttpError,
 * where they receive the error object itself.
 */
package utils;

import text.HttpError;
import text.Logger;

// Logs like BaseLogger and forwards every message to the registered listeners.
public class ListeningLogger extends BaseLogger
{
    /**
     * Holds the loggers that messages are passed on to; addListener and removeListener are the
     * only methods here that change it.
     */
    public final ListenerList<Logger> listeners = new ListenerList<>();
    
    public ListeningLogger(final String s) {
        super(s);
    }
    
    @Override
    public void log(final String s) {
        super.log(s);
        // Listeners get the prefixed text, so a listener that is itself a BaseLogger adds its own
        // prefix as well, giving "[B] [A] msg".
        final String prefixed = prefixed(s, this.prefix);
        this.listeners.notifyListeners(listener -> forwardLog(prefixed, listener));
    }
    
    @Override
    public void log(final String s, final boolean b) {
        super.log(s, b);
        final String prefixed = prefixed(s, this.prefix);
        this.listeners.notifyListeners(listener -> forwardLogWithFlag(prefixed, b, listener));
    }
    
    @Override
    public void err(final String s) {
        super.err(s);
        final String prefixed = prefixed(s, this.prefix);
        this.listeners.notifyListeners(listener -> forwardError(prefixed, listener));
    }
    
    @Override
    public void err(final String s, final Throwable t) {
        super.err(s, t);
        final String prefixed = prefixed(s, this.prefix);
        this.listeners.notifyListeners(listener -> forwardErrorAndThrowable(prefixed, t, listener));
    }
    
    @Override
    public void err(final Exception ex) {
        super.err(ex);
        // Uses the exception's message, so a null message reaches listeners as the prefix followed
        // by " null".
        final String prefixed = prefixed(ex.getMessage(), this.prefix);
        this.listeners.notifyListeners(listener -> forwardErrorText(prefixed, listener));
    }
    
    @Override
    public void err(final HttpError ex) {
        // Listeners get the HttpError object rather than text, so each one formats it through its
        // own err(HttpError).
        super.err(ex);
        this.listeners.notifyListeners(listener -> forwardErrorDetail(ex, listener));
    }
    
    @Override
    public void debug(final String s) {
        super.debug(s);
        final String prefixed = prefixed(s, this.prefix);
        this.listeners.notifyListeners(listener -> forwardDebug(prefixed, listener));
    }
    
    @Override
    public void warning(final String s) {
        super.warning(s);
        final String prefixed = prefixed(s, this.prefix);
        this.listeners.notifyListeners(listener -> forwardWarning(prefixed, listener));
    }
    
    public void addListener(final Logger logger) {
        this.listeners.addIfAbsent(logger);
    }
    
    public void removeListener(final Logger logger) {
        this.listeners.remove(logger);
    }
    
    public static void forwardLog(final String s, final Logger logger) {
        logger.log(s);
    }
    
    public static void forwardLogWithFlag(final String s, final boolean b, final Logger logger) {
        logger.log(s, b);
    }
    
    public static void forwardError(final String s, final Logger logger) {
        logger.err(s);
    }
    
    public static void forwardErrorAndThrowable(final String s, final Throwable t, final Logger logger) {
        logger.err(s, t);
    }
    
    /**
     * Makes the same call as forwardError; it is the target used when the message comes from an
     * exception.
     */
    public static void forwardErrorText(final String s, final Logger logger) {
        logger.err(s);
    }
    
    public static void forwardErrorDetail(final HttpError httpError, final Logger logger) {
        logger.err(httpError);
    }
    
    public static void forwardDebug(final String s, final Logger logger) {
        logger.debug(s);
    }
    
    public static void forwardWarning(final String s, final Logger logger) {
        logger.warning(s);
    }
}
