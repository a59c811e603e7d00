/*
 * ResponseCallback that only logs: errors at error level, and success status codes at debug level
 * through the given logger.
 */
package app.fyi;

import response.ResponseCallback;

import java.util.Locale;

import text.Logger;

public class LoggingCallback implements ResponseCallback {
    public final Logger logger;

    public LoggingCallback(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void onError(String error) {
        logger.err(error);
    }

    @Override
    public void onSuccess(int status) {
        // The English locale keeps the status digits formatted the same on every device locale.
        logger.debug(String.format(Locale.ENGLISH, "IFYICallbackResponse.onOK(version = %d )", status));
    }
}
