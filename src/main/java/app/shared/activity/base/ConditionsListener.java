package app.shared.activity.base;

/**
 * Listener that belongs to a screen: gives the host a delayed task opens its links through.
 */
public interface ConditionsListener {
    ActivityHost getActivityHost();

    static ActivityHost getActivityHost(ConditionsListener listener) {
        return listener.getActivityHost();
    }
}
