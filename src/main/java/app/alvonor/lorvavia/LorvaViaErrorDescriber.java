/*
 * Maps each KeyCallbackError constant to a dialog title, a message text and a recoverable flag,
 * using three parallel tables that a static block fills once and that are indexed by the
 * constant's ordinal. The three KeyErrorInfo overrides only read those tables: checkFinal returns
 * the flag, computeName resolves the title, and computeDescription resolves the message with three
 * placeholder arguments. The tables are sized from KeyCallbackError.values(), so every ordinal is
 * a valid index. A constant the static block never assigns keeps the defaults: the shared title, a
 * true flag and message id 0, which computeDescription replaces with the generic text.
 */
package app.alvonor.lorvavia;

import AlvoVik.KeyCallbackError;

import app.key.KeyErrorInfo;

import res.StringIds2;

import java.util.Arrays;

import utils.MessageUtils;

import app.compat.AndroidResources;

/**
 * Has no per-instance data of its own beyond what the base class keeps, so every instance gives
 * the same answer for the same constant.
 */
public class LorvaViaErrorDescriber extends KeyErrorInfo
{

    /**
     * Passes the error straight to KeyErrorInfo; the describing methods below take the error as an
     * argument instead of reading it from this instance.
     */
    public LorvaViaErrorDescriber(KeyCallbackError errorInfo)
    {
        super(errorInfo);
    }

    /**
     * Title resource ids, one slot per ordinal; every slot holds KEY_ERR_TITLE except the one for
     * CONNECTION_TIMED_OUT.
     */
    public static final int[] titleIds;
    /**
     * Message resource ids per ordinal; a slot the static block never sets stays 0, which
     * computeDescription treats as having no text.
     */
    public static final int[] messageIds;
    /**
     * Values returned by checkFinal per ordinal: true by default, and false only for the constants
     * set explicitly below, such as SRPINIT_LOOP_SAFEGUARD and NO_NETWORK_CONNECTIVITY.
     */
    public static final boolean[] recoverable;
    static
    {
        // Sizing all three arrays from the enum's constant count keeps any ordinal lookup in
        // range, including for constants that get no explicit entry below.
        int count = KeyCallbackError.values().length;
        titleIds = new int[count];
        messageIds = new int[count];
        recoverable = new boolean[count];
        // The defaults are filled before the per-constant assignments, so those assignments only
        // override; every title starts as the shared one and every flag starts as true.
        Arrays.fill(titleIds, StringIds2.KEY_ERR_TITLE);
        Arrays.fill(recoverable, true);

        // Each assignment is keyed by ordinal rather than by position in this list, so reordering
        // the enum does not misplace entries; if a constant were assigned twice, its last value
        // would win.
        messageIds[KeyCallbackError.ERROR.ordinal()] = StringIds2.KEY_ERR_GENERIC;
        messageIds[KeyCallbackError.SERVER_ERROR.ordinal()] = StringIds2.KEY_ERR_SERVER_ERROR;
        messageIds[KeyCallbackError.NO_SERVER_ENVIRONMENT.ordinal()] = StringIds2.KEY_ERR_NO_SERVER_ENVIRONMENT;
        messageIds[KeyCallbackError.SERVER_INVALID_VERSION.ordinal()] = StringIds2.KEY_ERR_SERVER_INVALID_VERSION;
        messageIds[KeyCallbackError.SRPINIT_LOOP_SAFEGUARD.ordinal()] = StringIds2.KEY_ERR_SRPINIT_LOOP_SAFEGUARD;
        // Flag lines follow the message line of the same constant; after this line checkFinal
        // returns false for SRPINIT_LOOP_SAFEGUARD, while constants with no such line return true.
        recoverable[KeyCallbackError.SRPINIT_LOOP_SAFEGUARD.ordinal()] = false;
        messageIds[KeyCallbackError.CLIENT_SERVER_M2_MISMATCH.ordinal()] = StringIds2.KEY_ERR_CLIENT_SERVER_M2_MISMATCH;
        recoverable[KeyCallbackError.CLIENT_SERVER_M2_MISMATCH.ordinal()] = false;
        messageIds[KeyCallbackError.UNKNOWN_SECOND_FACTOR_TYPE.ordinal()] = StringIds2.KEY_ERR_UNKNOWN_SECOND_FACTOR_TYPE;
        messageIds[KeyCallbackError.USER_NOT_ALLOWED.ordinal()] = StringIds2.KEY_ERR_USER_NOT_ALLOWED;
        messageIds[KeyCallbackError.INVALID_CHALLENGE_RESPONSE.ordinal()] = StringIds2.KEY_ERR_INVALID_CHALLENGE_RESPONSE;
        messageIds[KeyCallbackError.INVALID_COUNTRY_CODE.ordinal()] = StringIds2.KEY_ERR_INVALID_COUNTRY_CODE;
        messageIds[KeyCallbackError.PHONE_DATA_NOT_SET.ordinal()] = StringIds2.KEY_ERR_PHONE_DATA_NOT_SET;
        recoverable[KeyCallbackError.PHONE_DATA_NOT_SET.ordinal()] = false;
        messageIds[KeyCallbackError.MISSING_MODULUS_OR_EXPONENT.ordinal()] = StringIds2.KEY_ERR_MISSING_MODULUS_OR_EXPONENT;
        messageIds[KeyCallbackError.ACTIVATION_FAILED.ordinal()] = StringIds2.KEY_ERR_ACTIVATION_FAILED;
        messageIds[KeyCallbackError.ACTIVATION_FAILED_OCRA.ordinal()] = StringIds2.KEY_ERR_ACTIVATION_FAILED_OCRA;
        messageIds[KeyCallbackError.PIN_CHANGE_FAILED.ordinal()] = StringIds2.KEY_ERR_PIN_CHANGE_FAILED;
        messageIds[KeyCallbackError.MAX_LOGINS_REACHED.ordinal()] = StringIds2.KEY_ERR_MAX_LOGINS_REACHED;
        messageIds[KeyCallbackError.DC_01_INSUFFCIENT_FUNDS.ordinal()] = StringIds2.KEY_ERR_DC_01_INSUFFICIENT_FUNDS;
        messageIds[KeyCallbackError.CV_103_HMAC_FAILED.ordinal()] = StringIds2.KEY_ERR_CV_103_HMAC_FAILED;
        messageIds[KeyCallbackError.INIT_RECOVER_DATA_AUTH_LOSS_FALSE.ordinal()] = StringIds2.KEY_ERR_INIT_RECOVER_DATA_AUTH_LOSS_FALSE;
        messageIds[KeyCallbackError.FAILED_TO_SAVE_DATA.ordinal()] = StringIds2.KEY_ERR_FAILED_TO_SAVE_DATA;
        messageIds[KeyCallbackError.FAILED_TO_READ_DATA.ordinal()] = StringIds2.KEY_ERR_FAILED_TO_READ_DATA;
        messageIds[KeyCallbackError.APP_NOT_ACTIVATED.ordinal()] = StringIds2.KEY_ERR_APP_NOT_ACTIVATED;
        messageIds[KeyCallbackError.UUID_CHANGED.ordinal()] = StringIds2.KEY_ERR_UUID_CHANGED;
        messageIds[KeyCallbackError.COULD_NOT_VERIFY_CHALLENGE.ordinal()] = StringIds2.KEY_ERR_COULD_NOT_VERIFY_CHALLENGE;
        messageIds[KeyCallbackError.INCOMPLETE_SERVER_RESPONSE.ordinal()] = StringIds2.KEY_ERR_INCOMPLETE_SERVER_RESPONSE;
        messageIds[KeyCallbackError.INVALID_SEAMLESS_AUTH_URL.ordinal()] = StringIds2.KEY_ERR_INVALID_SEAMLESS_AUTH_URL;
        messageIds[KeyCallbackError.NO_DATA_DELIVERY_MSG_FOUND.ordinal()] = StringIds2.KEY_ERR_NO_DATA_DELIVERY_MSG_FOUND;
        messageIds[KeyCallbackError.M1_REJECTED.ordinal()] = StringIds2.KEY_ERR_M1_REJECTED;
        recoverable[KeyCallbackError.M1_REJECTED.ordinal()] = false;
        messageIds[KeyCallbackError.DC_99_UNABLE_TO_CREDIT_CHECK.ordinal()] = StringIds2.KEY_ERR_DC_99_UNABLE_TO_CREDIT_CHECK;
        messageIds[KeyCallbackError.DC_100_SYSTEM_ERROR.ordinal()] = StringIds2.KEY_ERR_DC_100_SYSTEM_ERROR;
        messageIds[KeyCallbackError.DC_101_INVALID_IB_KEY.ordinal()] = StringIds2.KEY_ERR_DC_101_INVALID_KEY;
        messageIds[KeyCallbackError.DC_102_INVALID_PRN.ordinal()] = StringIds2.KEY_ERR_DC_102_INVALID_PRN;
        messageIds[KeyCallbackError.DC_103_INVALID_HMAC.ordinal()] = StringIds2.KEY_ERR_DC_103_INVALID_HMAC;
        messageIds[KeyCallbackError.SE_WEB_SERVER_ERROR.ordinal()] = StringIds2.KEY_ERR_SE_WEB_SERVER_ERROR;
        messageIds[KeyCallbackError.CV_100_SERVER_EXCEPTION.ordinal()] = StringIds2.KEY_ERR_CV_100_SERVER_EXCEPTION;
        messageIds[KeyCallbackError.CV_101_INVALID_IB_KEY.ordinal()] = StringIds2.KEY_ERR_CV_101_INVALID_KEY;
        messageIds[KeyCallbackError.SEAMLESS_FROM_TWS_INCOMPLETE.ordinal()] = StringIds2.KEY_ERR_SEAMLESS_FROM_TWS_INCOMPLETE;
        messageIds[KeyCallbackError.SEAMLESS_FROM_TWS_NO_VERIFIER.ordinal()] = StringIds2.KEY_ERR_SEAMLESS_FROM_TWS_NO_VERIFIER;
        messageIds[KeyCallbackError.SEAMLESS_FROM_TWS_INVALID_CALLBACK.ordinal()] = StringIds2.KEY_ERR_SEAMLESS_FROM_TWS_INVALID_CALLBACK;
        messageIds[KeyCallbackError.NO_INPUT_PIN.ordinal()] = StringIds2.KEY_ERR_NO_INPUT_PIN;
        messageIds[KeyCallbackError.SE_UNKNOWN_USER.ordinal()] = StringIds2.KEY_ERR_SE_UNKNOWN_USER;
        messageIds[KeyCallbackError.SE_SMS_NOT_VALIDATED.ordinal()] = StringIds2.KEY_ERR_SE_SMS_NOT_VALIDATED;
        recoverable[KeyCallbackError.SE_SMS_NOT_VALIDATED.ordinal()] = false;
        messageIds[KeyCallbackError.APP_NOT_ACTIVE.ordinal()] = StringIds2.KEY_ERR_APP_NOT_ACTIVE;
        messageIds[KeyCallbackError.SE_USER_LOCKED_OUT.ordinal()] = StringIds2.KEY_ERR_SE_USER_LOCKED_OUT;
        messageIds[KeyCallbackError.APP_ALREADY_ACTIVE.ordinal()] = StringIds2.KEY_ERR_APP_ALREADY_ACTIVE;
        messageIds[KeyCallbackError.SECOND_FACTOR_AUTH_FAILED.ordinal()] = StringIds2.KEY_ERR_SECOND_FACTOR_AUTH_FAILED;
        recoverable[KeyCallbackError.SECOND_FACTOR_AUTH_FAILED.ordinal()] = false;
        messageIds[KeyCallbackError.SEAMLESS_AUTH_EXPIRED.ordinal()] = StringIds2.KEY_ERR_SEAMLESS_AUTH_EXPIRED;
        messageIds[KeyCallbackError.NO_NETWORK_CONNECTIVITY.ordinal()] = StringIds2.KEY_ERR_NO_NETWORK_CONNECTIVITY;
        recoverable[KeyCallbackError.NO_NETWORK_CONNECTIVITY.ordinal()] = false;
        messageIds[KeyCallbackError.INVALID_USER_TOKEN.ordinal()] = StringIds2.KEY_ERR_INVALID_USER_TOKEN;
        // CONNECTION_TIMED_OUT is the only constant given its own title, so computeName resolves
        // KEY_ERR_CONNECTION_TIMED_OUT_TITLE for it, while HTTP_CONNECTION_FAILED, for example,
        // still resolves KEY_ERR_TITLE.
        titleIds[KeyCallbackError.CONNECTION_TIMED_OUT.ordinal()] = StringIds2.KEY_ERR_CONNECTION_TIMED_OUT_TITLE;
        messageIds[KeyCallbackError.CONNECTION_TIMED_OUT.ordinal()] = StringIds2.KEY_ERR_CONNECTION_TIMED_OUT;
        messageIds[KeyCallbackError.HTTP_CONNECTION_FAILED.ordinal()] = StringIds2.KEY_ERR_HTTP_CONNECTION_FAILED;
        messageIds[KeyCallbackError.INVALID_JSON_RESPONSE.ordinal()] = StringIds2.KEY_ERR_INVALID_JSON_RESPONSE;
        messageIds[KeyCallbackError.DIRECT_DEBIT_REQUEST_EXPIRED.ordinal()] = StringIds2.KEY_ERR_DIRECT_DEBIT_REQUEST_EXPIRED;
        // This constant, the next two and QR_CODE_SESSION_ID_NOT_ELIGIBLE point explicitly at
        // KEY_ERR_GENERIC, which gives the same text as the 0 fallback in computeDescription but
        // without its error log line.
        messageIds[KeyCallbackError.DIRECT_DEBIT_INVALID_REQUEST_ID.ordinal()] = StringIds2.KEY_ERR_GENERIC;
        messageIds[KeyCallbackError.DIRECT_DEBIT_NO_EXISTING_SESSION.ordinal()] = StringIds2.KEY_ERR_GENERIC;
        messageIds[KeyCallbackError.CHECK_SCAN_ERROR.ordinal()] = StringIds2.KEY_ERR_GENERIC;
        messageIds[KeyCallbackError.QR_CODE_SESSION_ID_MALFORMED.ordinal()] = StringIds2.KEY_ERR_QR_CODE_SESSION_ID_MALFORMED;
        recoverable[KeyCallbackError.QR_CODE_SESSION_ID_MALFORMED.ordinal()] = false;
        messageIds[KeyCallbackError.QR_CODE_SESSION_ID_INVALID.ordinal()] = StringIds2.KEY_ERR_QR_CODE_SESSION_ID_INVALID;
        messageIds[KeyCallbackError.QR_CODE_SESSION_ID_NOT_ELIGIBLE.ordinal()] = StringIds2.KEY_ERR_GENERIC;
    }


    @Override
    public boolean checkFinal(KeyCallbackError errorInfo)
    {
        // Returns the table entry unchanged, so the result is true unless the static block set it
        // to false; a null error fails on ordinal() with a NullPointerException.
        return recoverable[errorInfo.ordinal()];
    }

    @Override
    public String computeName(KeyCallbackError errorInfo)
    {
        // Needs no fallback, because Arrays.fill put at least KEY_ERR_TITLE into every title slot.
        return AndroidResources.getString(titleIds[errorInfo.ordinal()]);
    }

    @Override
    public String computeDescription(KeyCallbackError errorInfo)
    {
        int resource = messageIds[errorInfo.ordinal()];
        // 0 is the default int array value and marks a constant with no message entry; the generic
        // text is used instead, and the ordinal is written to the error log.
        if (resource == 0)
        {
            resource = StringIds2.KEY_ERR_GENERIC;
            MessageUtils.logError("There is no UI description text for IB Key ERROR no " + errorInfo.ordinal());
        }
        // The same three literal placeholder tokens are passed to getStringWithArgs along with the
        // chosen resource id for every error.
        return AndroidResources.getStringWithArgs(resource, "${mobileTws}", "${keyApp}", "${supportContacts}");
    }
}
