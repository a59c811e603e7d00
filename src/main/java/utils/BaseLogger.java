/*
 * Routes each logging level to the matching MessageUtils call, after putting the instance's prefix
 * and a space in front of the message with the static prefixed helper, which subclasses reuse when
 * they pass messages on. The prefix and the rate limiter are fixed at construction. logAll and
 * extLogEnabled only report global state read from Control and MessageUtils.
 */
package utils;

import control.Control;
import text.Logger;

// Logger that prefixes every message and writes it to the application log.
public class BaseLogger implements Logger
{
    public final String prefix;
    public final OrderSymbolRules rateLimiter;
    
    public BaseLogger(final String prefix) {
        // Defaults maxCount to 200 and windowMillis to 10000, which is ten seconds.
        this(prefix, 200, 10000L);
    }
    
    public BaseLogger(final String prefix, final int maxCount, final long windowMillis) {
        this.prefix = prefix;
        this.rateLimiter = new OrderSymbolRules(maxCount, windowMillis);
    }
    
    @Override
    public void log(final String message) {
        MessageUtils.logInfo(prefixed(message, this.prefix));
    }
    
    @Override
    public void log(final String message, final boolean flag) {
        MessageUtils.logWithFlag(prefixed(message, this.prefix), flag);
    }
    
    @Override
    public void err(final String message) {
        MessageUtils.logError(prefixed(message, this.prefix));
    }
    
    @Override
    public void err(final String message, final Throwable t) {
        MessageUtils.logErrorWithCause(prefixed(message, this.prefix), t);
    }
    
    @Override
    public void err(final Exception ex) {
        // Only the exception's message is logged, not its stack trace; a null message becomes the
        // text "null" through string concatenation, for example "[Net] null".
        MessageUtils.logError(prefixed(ex.getMessage(), this.prefix));
    }
    
    @Override
    public void warning(final String message) {
        MessageUtils.logWarning(prefixed(message, this.prefix));
    }
    
    @Override
    public boolean logAll() {
        return Control.isGlobalPaused();
    }
    
    @Override
    public boolean extLogEnabled() {
        return MessageUtils.hasExtLog();
    }
    
    @Override
    public void debug(final String message) {
        MessageUtils.logDebug(prefixed(message, this.prefix));
    }
    
    @Override
    public String getErrorDetails(final Throwable t) {
        return AsyncLogger.describe(t);
    }
    
    /**
     * Joins the two with one space: prefixed("started", "[Net]") gives "[Net] started"; a null
     * prefix or message is written as "null".
     */
    public static String prefixed(final String message, final String prefix) {
        return prefix + " " + message;
    }
}
