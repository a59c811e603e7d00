package lorvavia.impl;

import AlvoVik.KeyCallbackError;
import text.AppLog;

/**
 * The error side shared by the authenticator client's callbacks. The client reports an error with
 * onError; implementers override onError or onFail.
 */
public interface AllowedFeatures {
    default void onError(KeyCallbackError error) {
        onFail(error);
    }

    default void onFail(KeyCallbackError error) {
        AppLog.error("authenticator call failed: " + error);
    }
}
