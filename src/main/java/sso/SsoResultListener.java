package sso;

import com.connection.auth2.XYZSessionToken;

import java.util.Properties;

/**
 * Listener for sso responses
 */
public interface SsoResultListener {

    /**
     * Performed action when SSO result received
     */
    void onResult(SsoRequest request, Properties p);

    /**
     * Forwards to onResult, ignoring the session token
     */
    default void onResultWithToken(SsoRequest request, Properties p, XYZSessionToken unused) {
        // Default for listeners that have no use for the session token; overriding only onResult
        // is enough.
        onResult(request, p);
    }
}
