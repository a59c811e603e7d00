package utils;

import control.Control;
import text.Logger;

// Logger that prefixes every message and writes it to the application log.
public class BaseLogger implements Logger
{
    public final String prefix;
    /**
     * Built with the limit and window values but never consulted by these logging methods.
     */
    public final OrderSymbolRules rateLimiter;
    
    /**
     * The defaults are 200 and 10000 ms, passed through to the rate limiter.
     */
    public BaseLogger(final String s) {
        this(s, 200, 10000L);
    }
    
    public BaseLogger(final String prefix, final int n, final long n2) {
        this.prefix = prefix;
        this.rateLimiter = new OrderSymbolRules(n, n2);
    }
    
    @Override
    public void log(final String s) {
        MessageUtils.logInfo(prefixed(s, this.prefix));
    }
    
    @Override
    public void log(final String s, final boolean b) {
        MessageUtils.logWithFlag(prefixed(s, this.prefix), b);
    }
    
    @Override
    public void err(final String s) {
        MessageUtils.logError(prefixed(s, this.prefix));
    }
    
    @Override
    public void err(final String s, final Throwable t) {
        MessageUtils.logErrorWithCause(prefixed(s, this.prefix), t);
    }
    
    /**
     * A null exception message is logged as the text "null" after the prefix.
     */
    @Override
    public void err(final Exception ex) {
        MessageUtils.logError(prefixed(ex.getMessage(), this.prefix));
    }
    
    @Override
    public void warning(final String s) {
        MessageUtils.logWarning(prefixed(s, this.prefix));
    }
    
    /**
     * This is tied to the global pause state, not to a separate logging setting.
     */
    @Override
    public boolean logAll() {
        return Control.isGlobalPaused();
    }
    
    @Override
    public boolean extLogEnabled() {
        return MessageUtils.hasExtLog();
    }
    
    @Override
    public void debug(final String s) {
        MessageUtils.logDebug(prefixed(s, this.prefix));
    }
    
    @Override
    public String getErrorDetails(final Throwable t) {
        return AsyncLogger.describe(t);
    }
    
    /**
     * The prefix comes first, followed by a single space. A null prefix is printed as "null".
     */
    public static String prefixed(final String message, final String prefix) {
        return prefix + " " + message;
    }
}
