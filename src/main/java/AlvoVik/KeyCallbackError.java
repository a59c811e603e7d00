package AlvoVik;

/**
 * The errors the authenticator client reports to its callbacks (onError). Their ordinal indexes
 * the message tables of app.alvonor.lorvavia.LorvaViaErrorDescriber; code() is the number shown
 * to the user and logged.
 */
public enum KeyCallbackError {
    ACTIVATION_FAILED,
    ACTIVATION_FAILED_OCRA,
    APP_ALREADY_ACTIVE,
    APP_NOT_ACTIVATED,
    APP_NOT_ACTIVE,
    CHECK_SCAN_ERROR,
    CLIENT_SERVER_M2_MISMATCH,
    CONNECTION_TIMED_OUT,
    COULD_NOT_VERIFY_CHALLENGE,
    CV_100_SERVER_EXCEPTION,
    CV_101_INVALID_IB_KEY,
    CV_103_HMAC_FAILED,
    DC_01_INSUFFCIENT_FUNDS,
    DC_100_SYSTEM_ERROR,
    DC_101_INVALID_IB_KEY,
    DC_102_INVALID_PRN,
    DC_103_INVALID_HMAC,
    DC_99_UNABLE_TO_CREDIT_CHECK,
    DIRECT_DEBIT_INVALID_REQUEST_ID,
    DIRECT_DEBIT_NO_EXISTING_SESSION,
    DIRECT_DEBIT_REQUEST_EXPIRED,
    ERROR,
    FAILED_TO_READ_DATA,
    FAILED_TO_SAVE_DATA,
    HTTP_CONNECTION_FAILED,
    INCOMPLETE_SERVER_RESPONSE,
    INIT_RECOVER_DATA_AUTH_LOSS_FALSE,
    INVALID_CHALLENGE_RESPONSE,
    INVALID_COUNTRY_CODE,
    INVALID_JSON_RESPONSE,
    INVALID_SEAMLESS_AUTH_URL,
    INVALID_USER_TOKEN,
    M1_REJECTED,
    MAX_LOGINS_REACHED,
    MISSING_MODULUS_OR_EXPONENT,
    NO_DATA_DELIVERY_MSG_FOUND,
    NO_INPUT_PIN,
    NO_NETWORK_CONNECTIVITY,
    NO_SERVER_ENVIRONMENT,
    PHONE_DATA_NOT_SET,
    PIN_CHANGE_FAILED,
    QR_CODE_SESSION_ID_INVALID,
    QR_CODE_SESSION_ID_MALFORMED,
    QR_CODE_SESSION_ID_NOT_ELIGIBLE,
    SEAMLESS_AUTH_EXPIRED,
    SEAMLESS_FROM_TWS_INCOMPLETE,
    SEAMLESS_FROM_TWS_INVALID_CALLBACK,
    SEAMLESS_FROM_TWS_NO_VERIFIER,
    SECOND_FACTOR_AUTH_FAILED,
    SERVER_ERROR,
    SERVER_INVALID_VERSION,
    SE_SMS_NOT_VALIDATED,
    SE_UNKNOWN_USER,
    SE_USER_LOCKED_OUT,
    SE_WEB_SERVER_ERROR,
    SRPINIT_LOOP_SAFEGUARD,
    UNKNOWN_SECOND_FACTOR_TYPE,
    USER_NOT_ALLOWED,
    UUID_CHANGED,
    /** The authenticator service is not part of this build (LorvaViaClient's server calls). */
    SERVICE_NOT_AVAILABLE {
        @Override
        public String getDescription() {
            return "the authenticator service isn't available in this build";
        }

        @Override
        public String toString() {
            return getDescription();
        }
    };

    /** The error number: its position, counted from 1. */
    public int getCode() {
        return ordinal() + 1;
    }

    public int code() {
        return getCode();
    }

    /** The constant's name as its description in logs. */
    public String getDescription() {
        return name().toLowerCase().replace('_', ' ');
    }
}
