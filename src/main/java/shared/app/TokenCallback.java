package shared.app;

import com.connection.auth2.XYZSessionTokenType;

import text.BigNumber;

/**
 * Receives a token produced for the read-only / permanent-token flows (ReadOnlyAccessController).
 */
public interface TokenCallback {
    void onTokenReady(BigNumber token, BigNumber permToken, XYZSessionTokenType tokenType);
}
