package app.config;

import java.lang.ref.WeakReference;

import app.alerts.SubscriptionCallbacks;

/**
 * Keeps the subscription of the screen that registered last (an order ticket's logic, the alerts
 * subscription ...), weakly, so a closed screen's subscription is not held.
 */
public class SubscriptionTracker {

    private WeakReference<Object> m_current = new WeakReference<>(null);

    /** The subscription becomes the current one. */
    public synchronized void register(Object subscription) {
        m_current = new WeakReference<>(subscription);
    }

    /** Drops the subscription when it is still the current one. */
    public synchronized void unregister(Object subscription) {
        if (m_current.get() == subscription) {
            m_current = new WeakReference<>(null);
        }
    }

    /** The current subscription when it takes the alert scheduling callbacks, else null. */
    public synchronized SubscriptionCallbacks current() {
        Object current = m_current.get();
        return (current instanceof SubscriptionCallbacks) ? (SubscriptionCallbacks) current : null;
    }
}
