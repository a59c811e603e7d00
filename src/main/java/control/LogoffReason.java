/*
 * Named logoff reasons, each a StatusMessage built from an integer code and a lowercase message.
 * The class defines 26 of them as constants. toString returns only the message, so a reason can be
 * concatenated straight into log or payload text.
 */
package control;

import text.StatusMessage;

public class LogoffReason extends StatusMessage {


    /**
     * The constructor is public, so callers can build reasons beyond the constants below; nothing
     * here checks that a code is unused.
     */
    public LogoffReason(int code, String message) {
        super(code, message);
    }

    @Override
    public String toString() {
        // The code is dropped from the text: USER_CANCEL prints as user_cancel, not as 21.
        return getMessage();
    }

    /**
     * The codes run from 1 to 26 with no gaps or repeats. A new reason should take the next free
     * number so codes stay unique.
     */
    public static final LogoffReason REGULAR = new LogoffReason(1, "regular");
    public static final LogoffReason AUTO_LOGOUT = new LogoffReason(2, "auto_logout");
    public static final LogoffReason AUTH_ERROR = new LogoffReason(3, "auth_error");
    public static final LogoffReason ERROR = new LogoffReason(4, "error");
    /**
     * COMPETITION_CANCELL (code 5) and COMPETITION (code 24) are separate reasons with distinct
     * codes and messages.
     */
    public static final LogoffReason COMPETITION_CANCELL = new LogoffReason(5, "competition_cancell");
    public static final LogoffReason MESSAGE_TIMEOUT = new LogoffReason(6, "message_timeout");
    public static final LogoffReason INTERRUPTED = new LogoffReason(7, "interrupted");
    public static final LogoffReason SSL_SWITCH = new LogoffReason(8, "ssl_switch");
    public static final LogoffReason PDF_NOT_ALLOWED = new LogoffReason(9, "pdf_not_allowed");
    public static final LogoffReason TST_ST_EXPIRED = new LogoffReason(10, "tst_st_expired");

    public static final LogoffReason EMAIL_VERIFY_STARTUP_MODE = new LogoffReason(11, "email_verify_startup_mode");
    public static final LogoffReason WEBAPP_REQUESTED = new LogoffReason(12, "webapp_requested");
    public static final LogoffReason DEPOSIT_FUNDS_STARTUP_MODE = new LogoffReason(13, "deposit_funds_startup_mode");
    public static final LogoffReason FINISH_APPLICATION_STARTUP_MODE = new LogoffReason(14, "finish_application_startup_mode");
    public static final LogoffReason FINISH_OTHER_SSO_STARTUP_MODE = new LogoffReason(15, "finish_other_sso_startup_mode");
    public static final LogoffReason OPTION_EXPIRATION_STARTUP_MODE = new LogoffReason(16, "option_expiration_startup_mode");
    public static final LogoffReason PROMOTION_NOTIFICATION = new LogoffReason(17, "promotion_notofocation");
    public static final LogoffReason NO_LOGOFF_MESSAGE_TO_CCP = new LogoffReason(18, "no_logoff_message_to_ccp");
    public static final LogoffReason TRADES_STARTUP_MODE = new LogoffReason(19, "trades_startup_mode");
    public static final LogoffReason LOGIN_ERROR = new LogoffReason(20, "login_error");
    /**
     * Its message matches the user_cancel checkpoint string that LoginTelemetryBase.onUserCancel
     * uploads, but the two are separate literals, so changing one does not change the other.
     */
    public static final LogoffReason USER_CANCEL = new LogoffReason(21, "user_cancel");
    public static final LogoffReason AUTO_RECONNECT_ON = new LogoffReason(22, "auto_reconnect_on");
    public static final LogoffReason AUTO_RECONNECT_OFF = new LogoffReason(23, "auto_reconnect_off");
    public static final LogoffReason COMPETITION = new LogoffReason(24, "competition");
    public static final LogoffReason RETRY_LOGIN = new LogoffReason(25, "retry_login");
    public static final LogoffReason USE_SSL = new LogoffReason(26, "use_ssl");
}
