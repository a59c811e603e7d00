/*
 * Supplies a logger name; implementors inherit a placeholder string unless they override
 * loggerName.
 */
package app.logging;

public interface LoggerNameProvider {
    default String loggerName() {
        return "Default logger name. Should be overridden";
    }
}
