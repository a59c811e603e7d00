package app.net;

import utils.StringCallback;

/**
 * Base of the HTTP callbacks of CQE and SSO requests: failures go to the caller's callback.
 */
public abstract class CqeCallbackBase {
    public final StringCallback callback;

    public CqeCallbackBase(StringCallback callback) {
        this.callback = callback;
    }

    public void onFailure(String reason) {
        if (callback != null) {
            callback.onFailure(reason);
        }
    }

    /**
     * The server answered 401 for the url. Returns whether the request should be retried after
     * authentication; by default the request fails.
     */
    public boolean onAuthRequired(String url) {
        onFailure("Authentication required for " + url);
        return false;
    }

    /** The same 401 hook under the name HttpCallback gives it (the requester calls accepts(url)). */
    public boolean accepts(String url) {
        return onAuthRequired(url);
    }
}
