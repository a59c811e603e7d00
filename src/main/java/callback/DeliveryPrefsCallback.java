package callback;

import feature.fyi.lib.model.DeliveryPrefsMessage;
import response.ResponseCallback;

/**
 * Callback of the FYI delivery preferences query (FYIEngine.queryDeliveryPrefs): the reply status
 * (onOK), the preferences (onDeliveryPrefs) or a failure text (error).
 */
public interface DeliveryPrefsCallback extends ResponseCallback {

    void onOK(int status);

    void onDeliveryPrefs(DeliveryPrefsMessage.DeliveryPrefsResponse response);

    void error(String message);

    @Override
    default void onSuccess(int status) {
        onOK(status);
    }

    @Override
    default void onError(String message) {
        error(message);
    }
}
