package app.activity.contractdetails;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import control.Record;
import sso.AssoAuthenticator;
import ssoserver.SsoAction;
import text.CoreUtils;

/**
 * The record's trading permission state and the way to the trading permission page. The state is the record's
 * TRADING_PERMISSION value, read by its sign: positive = the user may trade the contract, zero = trading can be
 * enabled (the "enable trading" action), negative = the account must be funded first. Any other value matches none
 * of the three (callers log it as an invalid hasTradingPermission value).
 */
public class SsoTradingUtils {

    private static Integer permissionState(Record record) {
        String value = record == null ? null : record.getTradingPermission();
        if (CoreUtils.isEmpty(value)) {
            return null;
        }
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static boolean isPositive(Record record) {
        Integer state = permissionState(record);
        return state != null && state > 0;
    }

    public static boolean isZero(Record record) {
        Integer state = permissionState(record);
        return state != null && state == 0;
    }

    public static boolean isNegative(Record record) {
        Integer state = permissionState(record);
        return state != null && state < 0;
    }

    /** True when the record carries reasons why it cannot be traded. */
    public static boolean hasDetails(Record record) {
        String[] reasons = record == null ? null : record.getIneligibilityReasons();
        return reasons != null && reasons.length > 0;
    }

    /** The given HTML lines, one per line, as styled text. */
    public static CharSequence joinHtmlLines(String[] lines) {
        if (lines == null || lines.length == 0) {
            return "";
        }
        return Html.fromHtml(TextUtils.join("<br>", lines), Html.FROM_HTML_MODE_LEGACY);
    }

    /** Opens the trading permission page (SSO TRADE_PERM) with the given extra parameters (e.g. "sectype"). */
    public static void openTradingPermissions(Activity activity, Map<String, String> params) {
        SsoAction action = SsoAction.TRADE_PERM.copy();
        if (params != null) {
            action = action.addParams(params);
        }
        AssoAuthenticator.openSsoBrowser(activity, action);
    }

    /** Opens the trading permission page for the record's security type. */
    public static void openTradingPermissionsFor(Record record, Activity activity) {
        Map<String, String> params = new HashMap<>();
        String secType = record == null ? null : record.getSecType();
        if (CoreUtils.isNotEmpty(secType)) {
            params.put("sectype", secType);
        }
        openTradingPermissions(activity, params);
    }
}
