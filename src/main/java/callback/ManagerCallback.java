package callback;

import response.ResponseCallback;

/**
 * A notification-settings request callback that is told the transaction id when the request is
 * done.
 */
public interface ManagerCallback extends ResponseCallback {

    void onDone(int transactionId);

    @Override
    default void onSuccess(int code) {
        onDone(code);
    }
}
