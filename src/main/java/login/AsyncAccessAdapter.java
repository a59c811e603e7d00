/*
 * Supplies AsyncAccessListener defaults: error handlers that only log, and a timeout of -1.
 * Subclasses must still implement reset(), which is why the class is abstract.
 */
package login;

import utils.MessageUtils;

/**
 * base adapter.
 * inheritors implement reset().
 */
public abstract class AsyncAccessAdapter implements AsyncAccessListener {
    /**
     * error handler.
     */
    @Override
    public void onError(String error) {
        MessageUtils.logError("Async RO Access error:" + error);
    }

    /**
     * unrecognized message handler.
     */
    @Override
    public void onUnrecognized(String error) {
        MessageUtils.logError("Async RO Access error: message not recoginzed");
    }

    @Override
    public long getTimeout() {
        return -1;
    }
}
