package login;

/**
 * listener interface for login state changes.
 */
public interface LoginStateListener {
    /**
     * on state changed.
     */
    void onStateChanged(boolean connected, boolean loggedIn);
}
