package AlvoVik;

/**
 * What the authenticator client needs from the device: its small private store (activation
 * state, ids, stored features), its log, and whether the app is running.
 */
public interface IPlatformAccessor {
    /** The app is up, so network exchanges may run. */
    boolean isActive();

    /** Logs a line of the authenticator; level 1 debug, 2 info, 4 error. */
    void saveActivation(String tag, int level, String message);

    void logError(String tag, String message, Throwable error);

    String readPreference(String key);

    String getValue(String key);

    /** Stores a value; null removes it. */
    void setValue(String key, String value);

    /** Stores the value under the key; returns whether it was stored already. */
    boolean isEqualPair(String key, String value);

    /** The device's push registration id (the endpoint the server reports to). */
    String getSerialNumber();

    /** The id of this installation, created on first use. */
    String getDeviceId();

    /** A stored secret in the form it may be logged in. */
    String decryptData(String data);

    /** Forgets the web session of the authenticator server. */
    void clearSession();
}
