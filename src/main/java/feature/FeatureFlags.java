package feature;

/**
 * Client-side feature switches of the login.
 */
public final class FeatureFlags {
    /** The logon carries the hashes of every session token type the server accepts (LoginSessionHandler.sendLoginRequest). */
    private static volatile boolean multiXyzSupported = true;

    private FeatureFlags() {
    }

    public static boolean isMultiXyzSupported() {
        return multiXyzSupported;
    }

    public static void setMultiXyzSupported(boolean supported) {
        multiXyzSupported = supported;
    }
}
