package app.shared.activity.login;

import utils.StringCallback;

/**
 * Callback for the login flow, adding a completion signal to StringCallback.
 */
public interface LoginListener extends StringCallback {

    /**
     * Notifies the listener about finishing user interaction processing.
     */
    public void onFinished();

    /** The request failed (GStatHttpRequester reports every failure here). */
    public void onError(String message);
}
