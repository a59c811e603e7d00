package authkey;

import AlvoVik.KeyCallbackError;
import AlvoVik.SecondFactorType;

/**
 * The debug menu's requests to the authenticator service (reset a user's password, assign a user a
 * second factor token). The authenticator service is not in this build: each request fails with
 * an exception saying so (the debug menu shows it).
 */
public final class KeyRequests {
    /** The second factor types a user can be assigned (the choice the debug menu offers). */
    public static final String[] TOKEN_TYPES = typeCodes();

    private KeyRequests() {
    }

    private static String[] typeCodes() {
        SecondFactorType[] types = SecondFactorType.values();
        String[] codes = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            codes[i] = types[i].getType();
        }
        return codes;
    }

    /** Resets the user's password; the reply is the new password. */
    public static String setPasswordRequest(String userName) throws java.io.IOException {
        throw new java.io.IOException("setPassword: " + KeyCallbackError.SERVICE_NOT_AVAILABLE.getDescription());
    }

    /** Assigns the user a token of the given second factor type; the reply is "true" when applied. */
    public static String assignTokenRequest(String userName, String tokenType) throws java.io.IOException {
        throw new java.io.IOException("assignToken: " + KeyCallbackError.SERVICE_NOT_AVAILABLE.getDescription());
    }
}
