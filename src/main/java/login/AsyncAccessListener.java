package login;

/**
 * callback for asynchronous RO access.
 */
public interface AsyncAccessListener {
    void onError(String error);

    void onUnrecognized(String error);

    /**
     * Timeout for the request; the adapter returns -1.
     */
    long getTimeout();

    void reset();
}
