package app.activity.contractdetails;

import android.app.Activity;

import control.Record;

/** The contract details' names for the record's trading permission state (see SsoTradingUtils). */
public class TradingPermissions {

    public static boolean hasTradingPermission(Record record) {
        return SsoTradingUtils.isPositive(record);
    }

    public static boolean canEnableTrading(Record record) {
        return SsoTradingUtils.isZero(record);
    }

    public static boolean canFundAccount(Record record) {
        return SsoTradingUtils.isNegative(record);
    }

    public static void requestTradingPermission(Record record, Activity activity) {
        SsoTradingUtils.openTradingPermissionsFor(record, activity);
    }
}
