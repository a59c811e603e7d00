package events;

import response.ResponseCallback;
import text.AppLog;

/**
 * A listener of an FYI engine request (it is registered as the request's ResponseCallback): the
 * reply status arrives as progress, a failure as onError (logged unless overridden).
 */
public interface Listener extends ResponseCallback {

    /** The reply status of the request; listeners that only want their message ignore it. */
    default void onProgress(int status) {
    }

    @Override
    default void onSuccess(int status) {
        onProgress(status);
    }

    @Override
    default void onError(String error) {
        AppLog.error(error);
    }
}
