package settings;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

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
        Guard.forward(this, () -> onError(message));
    }

    @Override
    default void onError(String message) {
        Guard.forward(this, () -> onFailure(message));
    }

    /** Stops the two failure methods from calling each other round when neither is overridden. */
    final class Guard {
        private static final ThreadLocal<Set<Object>> ACTIVE =
                ThreadLocal.withInitial(() -> Collections.newSetFromMap(new IdentityHashMap<>()));

        private Guard() {
        }

        static void forward(Object callback, Runnable call) {
            Set<Object> active = ACTIVE.get();
            if (!active.add(callback)) {
                return;
            }
            try {
                call.run();
            } finally {
                active.remove(callback);
            }
        }
    }
}
