package dsa.shared.auth;

/**
 * The kinds of second-factor step the login goes through (LoginSubscription.handleAuthState).
 */
public final class AuthTypes {
    public static final int CODE_CARD = 1;
    public static final int CHALLENGE = 2;
    public static final int TOKEN = 3;
    public static final int RESULT = 4;
    public static final int SELECT_FACTOR = 6;
    public static final int PUSH = 7;
    public static final int QR_CODE = 8;

    private AuthTypes() {
    }

    /** The steps that ask the user for a second factor are timed by the login tracker. */
    public static boolean isTracked(int authType) {
        return authType == CODE_CARD || authType == CHALLENGE || authType == TOKEN || authType == PUSH
                || authType == QR_CODE;
    }
}
