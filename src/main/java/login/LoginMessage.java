package login;

import com.connection.auth2.MobileAuthParams;

import fix.message.ApiMessage;
import fix.tag.FieldTags;
import text.CoreUtils;

/**
 * The logon request (type "A") the client sends once the connection is up. The login name and
 * the password travel in the authentication frames that follow (com.connection.auth2); this
 * message says what kind of login is asked for.
 */
public final class LoginMessage {

    /** Tag of the mobile auth parameters (see protocol.PushRegistrationMessage). */
    public static final int MOBILE_AUTH_PARAMS_TAG = 8285;

    private LoginMessage() {
    }

    /**
     * The wire text of the logon: READ_FLAG = read-only requested, AUTH_MODE = the auth method
     * code, tag 8285 = the requested options as a bit mask (0 read-only, 1 TST, 2 publish soft
     * token, 3 regenerate, 4 pin login, 5 soft token ok, 6 password), AUTH_TOKEN_NAMES = the
     * token type name, TOKENS = the session token hashes (xyzToken) when there are some.
     */
    public static String buildAuthMessage(MobileAuthParams params, String xyzToken) {
        ApiMessage message = new ApiMessage("A");
        message.init();
        if (params != null) {
            message.add(FieldTags.READ_FLAG.of(params.isReadOnlyRequested()));
            message.add(FieldTags.AUTH_MODE.of(params.getAuthMethod().getCode()));
            message.add(FieldTags.keyFor(MOBILE_AUTH_PARAMS_TAG).of(requestMask(params)));
            if (CoreUtils.isNotEmpty(params.getTokenTypeName())) {
                message.add(FieldTags.AUTH_TOKEN_NAMES.of(params.getTokenTypeName()));
            }
        }
        if (CoreUtils.isNotEmpty(xyzToken)) {
            message.add(FieldTags.TOKENS.of(xyzToken));
        }
        return message.getBody();
    }

    private static String requestMask(MobileAuthParams params) {
        long mask = 0L;
        if (params.isReadOnlyRequested()) mask |= 1L;
        if (params.isTstRequested()) mask |= 1L << 1;
        if (params.isPublishRequested()) mask |= 1L << 2;
        if (params.isRegenerateRequested()) mask |= 1L << 3;
        if (params.isPinLogin()) mask |= 1L << 4;
        if (params.isSoftTokenOk()) mask |= 1L << 5;
        if (params.hasPassword()) mask |= 1L << 6;
        return Long.toString(mask);
    }
}
