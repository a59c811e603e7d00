package lorvavia.impl;

import AlvoVik.KeyCallbackError;
import text.AppLog;

/**
 * The result of one authenticator operation: onSuccess with the server's answer, or a failure
 * with its error. The client reports failures through onFail; implementers override whichever of
 * onFail / onError / onFailure suits them (each passes on to the next).
 */
public interface ActionCallback {
    void onSuccess(boolean result);

    default void onFail(KeyCallbackError error) {
        onError(error);
    }

    default void onError(KeyCallbackError error) {
        onFailure(error);
    }

    default void onFailure(KeyCallbackError error) {
        AppLog.error("authenticator operation failed: " + error);
    }
}
