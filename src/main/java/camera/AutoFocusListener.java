package camera;

/**
 * Receives the camera's auto-focus result.
 */
public interface AutoFocusListener {
    void onAutoFocus(boolean success);
}
