package app.shared.activity.base;

/**
 * Implemented by an object holding the activity state
 */
public interface ActivityStateHolder {
    /**
     * Returns the lifecycle flag mask of the holder.
     */
    ActivityStateMask states();
}
