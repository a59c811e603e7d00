package app.shared.ui.component;

/**
 * Listener for boolean state changes.
 */
public interface FlagListener {
    /**
     * Callback invoked when a boolean flag changes state.
     *
     * @param bool the new boolean value
     */
    void onStateChanged(final boolean bool);
}
