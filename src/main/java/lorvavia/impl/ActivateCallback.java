package lorvavia.impl;

import AlvoVik.KeyCallbackError;
import text.AppLog;

/**
 * The result of an activation step. The client reports failures through onError; implementers
 * override onError or onFailure.
 */
public interface ActivateCallback {
    void onSuccess();

    default void onError(KeyCallbackError error) {
        onFailure(error);
    }

    default void onFailure(KeyCallbackError error) {
        AppLog.error("activation failed: " + error);
    }
}
