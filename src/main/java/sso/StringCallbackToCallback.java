package sso;

import utils.StringCallback;

/**
 * Passes an SSO HTTP request's results on to the caller's callback: the reply (text or parsed value) to onSuccess, the
 * failure text to onFailure.
 */
public class StringCallbackToCallback implements StringCallback {
    private final StringCallback callback;

    public StringCallbackToCallback(StringCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(Object result) {
        if (callback != null) {
            callback.onSuccess(result);
        }
    }

    @Override
    public void onFailure(String message) {
        if (callback != null) {
            callback.onFailure(message);
        }
    }
}
