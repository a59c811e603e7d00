/*
 * Defines the reasons a connection can end as HttpError subclass instances that carry a numeric
 * code, two text values for the superclass, a recoverable flag and an optional second detail. Most
 * reasons are shared constants built when the class loads; callers can also build custom ones
 * through the constructors, which all funnel into the five-argument form. fromAuthenticationError
 * maps authentication protocol codes onto these constants or onto fresh code-100 instances.
 * getCount and getRedirectUrl expose the recoverable flag and detail2 through overrides of the
 * superclass.
 */
package control;

import com.connection.auth2.AuthenticationProtocol;

import app.strings.UiStrings;
import text.CoreUtils;
import text.HttpError;
import utils.MessageUtils;

public class ConnectionErrorReason extends HttpError
{
    /**
     * SILENT, NONE and RECONNECT pass recoverable false and empty text, so getCount is false for
     * all three.
     */
    public static final ConnectionErrorReason SILENT = new ConnectionErrorReason(90, "", "silent", false);
    /** No error (a plain logoff). */
    public static final ConnectionErrorReason NONE = new ConnectionErrorReason(0, "", "none", false);
    /** The session reconnects (mobile authentication asked again). */
    public static final ConnectionErrorReason RECONNECT = new ConnectionErrorReason(91, "", "reconnect", false);

    /**
     * From here on the text comes from UiStrings when the class loads, and the three-argument
     * constructor sets recoverable to true.
     */
    public static final ConnectionErrorReason UNKNOWN = new ConnectionErrorReason(100, UiStrings.getString(UiStrings.ERROR_UNKNOWN), "unknown");
    public static final ConnectionErrorReason READ_ONLY_FAILED = new ConnectionErrorReason(200, UiStrings.getString(UiStrings.ERROR_READ_ONLY_FAILED), "read-only failed");
    public static final ConnectionErrorReason TST_FAILED = new ConnectionErrorReason(201, UiStrings.getString(UiStrings.ERROR_TST_FAILED), "TST failed");
    public static final ConnectionErrorReason GENERAL_LOGIN_FAILED = new ConnectionErrorReason(301, UiStrings.getString(UiStrings.ERROR_GENERAL_LOGIN_FAILED), "General Login Failed");
    public static final ConnectionErrorReason INVALID_CREDENTIALS = new ConnectionErrorReason(300, UiStrings.getString(UiStrings.ERROR_INVALID_CREDENTIALS), "invalid username or pwd");
    public static final ConnectionErrorReason DISCONNECTED_BY_CONCURRENT = new ConnectionErrorReason(400, UiStrings.getString(UiStrings.ERROR_CONCURRENT_SESSION), "disconnected by concurrent session");
    public static final ConnectionErrorReason CONNECTION_LOST = new ConnectionErrorReason(500, UiStrings.getString(UiStrings.ERROR_CONNECTION_LOST), "connection lost");
    public static final ConnectionErrorReason SECURE_CONNECT_FAILED = new ConnectionErrorReason(510, UiStrings.getString(UiStrings.ERROR_SECURE_CONNECT_FAILED), "secure connect failed");
    public static final ConnectionErrorReason CERTIFICATE_INVALID = new ConnectionErrorReason(520, UiStrings.getString(UiStrings.ERROR_CERTIFICATE_INVALID), "certificate is not valid");
    public static final ConnectionErrorReason CERTIFICATE_EXPIRED = new ConnectionErrorReason(530, UiStrings.getString(UiStrings.ERROR_CERTIFICATE_EXPIRED), "certificate expired");

    /**
     * Set from the fourth constructor argument; every constructor except the four- and
     * five-argument forms passes true.
     */
    public final boolean recoverable;
    /**
     * Only the five-argument constructor sets this; every other path leaves it null, which
     * getRedirectUrl then returns.
     */
    public final String detail2;

    /**
     * Code comes from the wrapped error, text is detail followed by its message, and the log
     * detail is its getDetail(); for example detail "Login: " and message "timeout" give "Login:
     * timeout". A null httpError falls back to UNKNOWN's code and detail and appends nothing.
     */
    public ConnectionErrorReason(HttpError httpError, String detail) {
        this(httpError == null ? UNKNOWN.getCode() : httpError.getCode(), detail + (httpError == null ? "" : httpError.getMessage()), (httpError == null ? UNKNOWN : httpError).getDetail(), true);
    }

    /**
     * Uses code 100, the same as UNKNOWN, and the same string for both text positions.
     */
    public ConnectionErrorReason(String errorCode) {
        this(100, errorCode, errorCode, true);
    }

    public ConnectionErrorReason(String detail, String errorCode) {
        this(100, detail, errorCode, true);
    }

    public ConnectionErrorReason(int code, String errorCode, String logDetail) {
        this(code, errorCode, logDetail, true);
    }

    /**
     * restriction and path go to the superclass in the text and detail positions, and authToken
     * becomes recoverable.
     */
    public ConnectionErrorReason(int code, String restriction, String path, boolean authToken) {
        this(code, restriction, path, authToken, null);
    }

    public ConnectionErrorReason(int code, String restriction, String path, boolean authToken, String user) {
        super(code, restriction, path);
        this.recoverable = authToken;
        detail2 = user;
    }

    /**
     * TST_LOGIN_FAILED maps to SILENT, not to TST_FAILED. The four security-code cases each return
     * a new code-100 recoverable instance per call, so identity checks against the constants never
     * match them. A null errorCode makes the enum switch throw NullPointerException. Any value not
     * listed is logged and returns UNKNOWN.
     */
    public static ConnectionErrorReason fromAuthenticationError(AuthenticationProtocol.AuthenticationErrorCode errorCode) {
        switch (errorCode) {
            case DISCONNECTED_BY_CONCURRENT:
                return DISCONNECTED_BY_CONCURRENT;
            case READ_ONLY_LOGIN_FAILED:
                return READ_ONLY_FAILED;
            case TST_LOGIN_FAILED:
            case SILENT:
                return SILENT;
            case INCORRECT_SECURITY_CODE:
                return new ConnectionErrorReason(UiStrings.getString(UiStrings.ERROR_INCORRECT_SECURITY_CODE), "auth:incorrect security code");
            case INCORRECT_MOBILE_AUTH_APP_CODE:
                // Shares its detail with the case above, so only the UiStrings text tells the two
                // apart.
                return new ConnectionErrorReason(UiStrings.getString(UiStrings.ERROR_INCORRECT_MOBILE_AUTH_CODE), "auth:incorrect security code");
            case SECURE_CODE_CARD_HAS_EXPIRED:
                return new ConnectionErrorReason(UiStrings.getString(UiStrings.ERROR_SECURITY_CODE_CARD_EXPIRED), "auth:security code card hs expired");
            case INTERNAL_ERROR:
                return new ConnectionErrorReason(UiStrings.getString(UiStrings.ERROR_INTERNAL), "auth:internal error");
        }
        MessageUtils.logError("ErrorReason: unknown error code=" + errorCode);
        return UNKNOWN;
    }

    @Override
    public boolean getCount() {
        // True only when recoverable, the code is not SILENT's 90, and the message is non-empty.
        // For example, NONE gives false because recoverable is false, and a custom code-90 reason
        // with recoverable true also gives false.
        return recoverable && getCode() != SILENT.getCode() && !CoreUtils.isEmpty(getMessage());
    }

    @Override
    public String getRedirectUrl() {
        return detail2;
    }
}
