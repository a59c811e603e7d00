package utils;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import app.shared.util.ResultCallback;

/**
 * Callback of a request that gives a result or a failure text. The result arrives through
 * onResult or onSuccess and the failure through onFailure or onFail: an implementation overrides
 * one of each pair, and the other one forwards to it.
 */
public interface StringCallback<T> extends ResultCallback<T>
{
    @Override
    default void onResult(T result) {
        Forwarding.forward(this, () -> onSuccess(result));
    }

    @SuppressWarnings("unchecked")
    default void onSuccess(Object result) {
        Forwarding.forward(this, () -> onResult((T) result));
    }

    /**
     * Failure is reported as plain text in addition to the ResultCallback contract.
     */
    default void onFailure(final String message) {
        Forwarding.forward(this, () -> onFail(message));
    }

    default void onFail(String message) {
        Forwarding.forward(this, () -> onFailure(message));
    }

    /**
     * Keeps the forwarding between the two methods of a pair from going round: when neither is
     * overridden, the second call finds the callback already forwarding and stops.
     */
    final class Forwarding {
        private static final ThreadLocal<Set<Object>> ACTIVE =
                ThreadLocal.withInitial(() -> Collections.newSetFromMap(new IdentityHashMap<>()));

        private Forwarding() {
        }

        public static void forward(Object callback, Runnable call) {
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
