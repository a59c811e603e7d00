package cache;

import android.content.Context;
import android.content.SharedPreferences;

import app.contract2.SecType;

/**
 * The security type last seen for a contract, kept under the contract key (ContractDetailsActivity2.onSecTypeUpdated),
 * so a later open of the same contract knows its type before the record arrives.
 */
public final class SecTypeCache {
    private static final String PREFS = "sec_type_cache";

    private SecTypeCache() {
    }

    public static void store(Context context, String contractKey, SecType secType) {
        if (context == null || contractKey == null || SecType.isNullOrUnknown(secType)) {
            return;
        }
        prefs(context).edit().putString(contractKey, secType.key()).apply();
    }

    /** The stored type of the contract, UNKNOWN when none was stored. */
    public static SecType load(Context context, String contractKey) {
        if (context == null || contractKey == null) {
            return SecType.UNKNOWN;
        }
        return SecType.fromKey(prefs(context).getString(contractKey, null));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
