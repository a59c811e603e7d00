package settings;

import java.util.List;

import utils.StringCallback.Forwarding;

/**
 * Callback of the FYI notification (meta configuration) request of feature.fyi.lib.model.FYIEngine:
 * the status, the configurations with their version, or a failure text. The failure arrives through
 * onFailure or onError: an implementation overrides one of them and the other forwards to it
 * (app.fyi callbacks are ResponseCallbacks and override onError). The engine keeps it among the
 * ResponseCallbacks of its request, so it is one.
 */
public interface NotificationCallback extends response.ResponseCallback {

    @Override
    void onSuccess(int status);

    void onResult(int version, List configs);

    default void onFailure(String message) {
        Forwarding.forward(this, () -> onError(message));
    }

    @Override
    default void onError(String message) {
        Forwarding.forward(this, () -> onFailure(message));
    }
}
