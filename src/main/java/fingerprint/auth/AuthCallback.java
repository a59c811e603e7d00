package fingerprint.auth;

/**
 * Fingerprint (Biometric) Authentication Callback
 *
 */
public interface AuthCallback {
    /**
     * Id of the flow the fingerprint auth is coming from
     *
     * @return the uid of the calling flow
     */
    long callUid();

    /**
     * Callback for successful fingerprint authentication
     */
    void authSucceedWithFingerprint(long uid);

    /**
     * Callback for successful pattern/pin authentication
     */
    void authSucceedWithPin(long uid);

    /**
     * Callback for failed fingerprint/pattern/pin authentication
     */
    void authFailed(String keyName, long uid, boolean onBackPressed);

    /**
     * The status is dropped by default; implementers that need it must override this overload.
     */
    default void authFailed(final int status, String keyName, long uid, boolean onBackPressed) {
        authFailed(keyName, uid, onBackPressed);
    }
}
