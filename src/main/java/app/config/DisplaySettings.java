package app.config;

import android.content.Context;

import app.shared.persistent.AppConfig;
import app.shared.util.BaseUIUtil;

/**
 * The table display choices AppServices.getSettings() hands out, kept in the app's preferences the way
 * AppConfig stores its values.
 */
public class DisplaySettings {
    private static final String PRIMARY_TAG_DAILY_PNL = "PRIMARY_TAG_DAILY_PNL";
    private static final String DATA_AVAILABILITY_CHECK = "DATA_AVAILABILITY_CHECK";
    private static final String EMPTY_LEG_PRICE_DASH = "EMPTY_LEG_PRICE_DASH";

    /** The rows' P&L is the daily P&L ("dpl") rather than the unrealized one ("fupl"). */
    public boolean isPrimaryTagEnabled() {
        return AppConfig.instance.getBoolean(PRIMARY_TAG_DAILY_PNL, false);
    }

    public void setPrimaryTagEnabled(boolean enabled) {
        AppConfig.instance.putBoolean(PRIMARY_TAG_DAILY_PNL, enabled);
    }

    /** Restricted contracts are checked for market data availability when their row is bound. */
    public boolean isDataAvailabilityCheckEnabled() {
        return AppConfig.instance.getBoolean(DATA_AVAILABILITY_CHECK, true);
    }

    /** An empty bid/ask of a contract with legs shows " - ". */
    public boolean isEnabled(Context context) {
        return AppConfig.instance.getBoolean(EMPTY_LEG_PRICE_DASH, true);
    }

    /** Color of a cell value: by its sign, as the value columns color them. */
    public int getDefaultColor(String value, Context context) {
        return BaseUIUtil.getValueColor(value, context);
    }
}
