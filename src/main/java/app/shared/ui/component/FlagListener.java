package app.shared.ui.component;

/**
 * Listener for boolean state changes.
 */
public interface FlagListener {
    /**
     * Callback invoked when a boolean flag changes state.
     *
     * @param newState the new boolean value
     */
    void onStateChanged(final boolean newState);
}
