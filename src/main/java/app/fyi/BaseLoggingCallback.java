/*
 * Logging response callback that also takes config lists; subclasses supply onConfigs.
 */
package app.fyi;

import config.ConfigListHandler;

import text.Logger;

public abstract class BaseLoggingCallback extends LoggingCallback implements ConfigListHandler {
    public BaseLoggingCallback( Logger logger) {
        super(logger);
    }
}
