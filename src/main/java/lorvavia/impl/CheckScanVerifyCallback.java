package lorvavia.impl;

/**
 * Result of the cheque scan verify request: verified (the request key is kept for the details
 * request), or an error through onError.
 */
public interface CheckScanVerifyCallback extends AllowedFeatures {

    void onVerified();
}
