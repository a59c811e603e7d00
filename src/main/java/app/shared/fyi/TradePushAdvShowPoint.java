package app.shared.fyi;

import android.app.Activity;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.shared.persistent.AppConfig;

import fyi.config.FyiSettingConf;

import sab.gt.app.R;

/**
 * The places the trade notification (push) offer is shown from (FyiDisclaimerFragment's show point):
 * each remembers that it was shown, and tells the user the outcome of the choice made there.
 */
public enum TradePushAdvShowPoint {
    /** After an order was placed (PostTradeExperienceFragment). */
    POST_TRADE("post_trade");

    private final String m_codeName;

    TradePushAdvShowPoint(String codeName) {
        m_codeName = codeName;
    }

    public String codeName() {
        return m_codeName;
    }

    /** The show point of a stored code name; null for an unknown or missing one. */
    public static TradePushAdvShowPoint byCodeName(String codeName) {
        for (TradePushAdvShowPoint point : values()) {
            if (point.m_codeName.equals(codeName)) {
                return point;
            }
        }
        return null;
    }

    private String shownKey() {
        return "TRADE_PUSH_ADV_SHOWN_" + m_codeName;
    }

    /** The offer was shown here (either button): it is not offered from this point again. */
    public void markAsShown() {
        AppConfig.instance.putBoolean(shownKey(), true);
    }

    public boolean wasShown() {
        return AppConfig.instance.getBoolean(shownKey(), false);
    }

    /** The user switched trade notifications on: confirms it when the setting came back enabled. */
    public void processEnabledChoice(FyiSettingConf setting, Activity activity) {
        boolean enabled = setting != null && setting.isEnabled();
        int message = enabled ? R.string.TRADE_PUSH_ENABLED : R.string.TRADE_PUSH_NOT_ENABLED;
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /** The user chose "not now": tells where the notifications can be switched on later. */
    public void processNotNowChoice(Fragment fragment) {
        if (fragment.getContext() != null) {
            Toast.makeText(fragment.getContext(), R.string.TRADE_PUSH_LATER_IN_SETTINGS, Toast.LENGTH_LONG).show();
        }
    }
}
