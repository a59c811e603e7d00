/*
 * Builds the trading settings screen once the base class has created the preference tree. It sets
 * up the FX rows and attaches click handlers for trading presets, delivery, trading permissions
 * and paper balance reset. It then locks the precise-orders switch when FX precision is not
 * offered.
 */
package sab.gt.activity.config

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.TwoStatePreference
import app.compat.AndroidResources
import app.activity.base.BaseActivity
import app.activity.trades.TradingSettingsActivity
import sab.gt.app.R
import sab.gt.shared.activity.config.SettingScreen
import app.shared.persistent.AppConfig
import sso.AssoAuthenticator
import ssoserver.SsoAction

class TradingSettingFragment : BaseSettingFragment() {
    override fun layoutResId(): Int {
        return R.layout.simple_setting_fragment
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)
        // The screen's FX rows, after the superclass has built the preference tree: the precision
        // switch first, then the precise-orders switch (locked while precision is off).
        m_logic.setupFxPrecision()
        m_logic.setupFxPreciseOrders()
        // Each lookup uses ?., so a key missing from the tree is skipped. The handlers return
        // false, so the click is not reported as handled and the preference's own click handling
        // still runs.
        findPreference<Preference>("TRADING_SETTINGS")?.setOnPreferenceClickListener {
            // Throws ClassCastException unless the host activity is a BaseActivity.
            val activity = requireActivity() as BaseActivity<*>
            TradingSettingsActivity.openMainScreen(
                activity,
                AndroidResources.getString(R.string.TRADING_PRESETS)
            )
            false
        }
        findPreference<Preference>("TradingPermissions")?.setOnPreferenceClickListener {
            val ssoAction = SsoAction(
                "AccountSettings",
                "AM.LOGIN",
                true,
                mapOf("config" to "TradingPermissions"),
                AndroidResources.getString(R.string.NAVMENU_TRADING_PERMISSIONS)
            )
            // Both SSO handlers send a config parameter, TradingPermissions here and
            // PaperTradingReset below, along with a string resource.
            AssoAuthenticator.openSsoBrowser(it.context, ssoAction)
            false
        }
        findPreference<Preference>("DELIVERY_INTENT")?.setOnPreferenceClickListener {
            val activity = requireActivity() as BaseActivity<*>
            TradingSettingsActivity.openDeliveryPage(activity)
            false
        }

        findPreference<Preference>("PAPER_TRADING_RESET")?.setOnPreferenceClickListener {
            val ssoAction = SsoAction.accountSettings()
                .addParams(mapOf("config" to "PaperTradingReset"))
                .setReferenceCode(AndroidResources.getString(R.string.RESET_PAPER_BALANCES))
            AssoAuthenticator.openSsoBrowser(it.context, ssoAction)
            false
        }

        (findPreference("ALLOW_FX_PRECISE_ORDERS") as TwoStatePreference?)?.run {
            // Runs after setupFxPreciseOrders, so when FX precision is not offered it overrides
            // any enabled state that setup left. A preference under this key that is not a
            // TwoStatePreference throws ClassCastException.
            if (!AppConfig.instance.shouldShowFxPrecision()) {
                isEnabled = false
                isSelectable = false
            }
        }
    }

    override fun screenType(): SettingScreen {
        return SettingScreen.TRADING
    }
}
