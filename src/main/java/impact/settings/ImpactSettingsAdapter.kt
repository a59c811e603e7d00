/*
 * Builds the list of setting screens for the main settings page and creates the view holders that
 * render them. The list is computed once, when the adapter is constructed, from login state, paper
 * trading mode, account policy and feature flags, so later changes to those do not alter it. View
 * type 0 renders a setting row and type 1 renders the footer with the disclaimer and app version.
 */
package impact.settings

import android.content.res.ColorStateList
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import app.client.Client
import app.compat.AndroidResources
import control.AllowedFeatures
import control.Control
import sab.gt.activity.config.SettingItemHolder
import sab.gt.activity.config.SettingViewHolder
import sab.gt.activity.config.SettingsAdapter
import sab.gt.app.R
import sab.gt.impact.setting.ImpactMainSettingsFragment
import sab.gt.shared.activity.config.SettingScreen
import shared.app.FeatureManager
import app.shared.persistent.AppConfig
import app.shared.util.AccessibilityUtils
import app.shared.util.BaseUIUtil
import app.shared.util.OrderPolicy
import app.settings.BaseConfigPanel

class ImpactSettingsAdapter(provider: ImpactMainSettingsFragment) : SettingsAdapter(provider){
    /**
     * The account and user screens lead the list only outside tools-only mode, and the account
     * screen also needs a logged-in, non-paper-trading, mobile-only account. Display, security,
     * localization and advanced are always added, with the last three always at the end.
     */
    override val items = mutableListOf<SettingItem>().also {
        if (!AllowedFeatures.isImpactTools()) {
            if (Client.getInstance().isLoggedIn && !AppConfig
                    .instance.paperTrading && OrderPolicy.isMobileOnlyAccount()
            ) {
                it.add(
                    SettingItem(
                        SettingScreen.IMPACT_ACCOUNT
                    )
                )
            }
            it.add(SettingItem(SettingScreen.IMPACT_USER))
        }

        val allowedFeatures = Control.getInstance().allowedFeatures()
        if (allowedFeatures.isImpactDashboardEnabled) {
            it.add(SettingItem(SettingScreen.IMPACT_LENS, false))
        }

        if (allowedFeatures.isSolvaLixWebappEnabled) {
            it.add(SettingItem(SettingScreen.IMPACT_FINANCIAL_PREF, false))
        }
        it.add(SettingItem(SettingScreen.IMPACT_DISPLAY))
        if (Client.getInstance().isLoggedIn) {
            it.add(SettingItem(SettingScreen.IMPACT_NEWS_LANGUAGE))
        }
        if (Control.getInstance().allowedFeatures().isFyiEnabled) {
            it.add(SettingItem(SettingScreen.IMPACT_NOTIFICATIONS))
        }
        it.add(SettingItem(SettingScreen.IMPACT_SECURITY))
        it.add(SettingItem(SettingScreen.IMPACT_LOCALIZATION))
        it.add(SettingItem(SettingScreen.IMPACT_ADVANCED))
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): SettingViewHolder {
        // Any view type other than 0 or 1 throws, so a new type needs a branch here.
        return when (viewType) {
            0 -> SettingItemViewHolder(parent, this)
            1 -> FooterViewHolder(parent)
            else -> throw IllegalArgumentException("$viewType does not exist.")
        }
    }

    class SettingItemViewHolder(parent: ViewGroup, adapter: ImpactSettingsAdapter):
        SettingItemHolder(parent, R.layout.impact_main_settings_item, adapter){

        private val logoView = itemView.findViewById<ImageView>(R.id.setting_logo)

        init {
            AccessibilityUtils.postButtonDelegate(itemView)
        }

        /**
         * In tools-only mode the icon follows the theme's primary text color. Otherwise it uses a
         * fixed accent color list.
         */
        override fun iconTintList(): ColorStateList =
            if (AllowedFeatures.isImpactTools())
                BaseUIUtil.getThemeColorStateList(logoView.context, R.attr.primary_text)
            else
                AppCompatResources.getColorStateList(logoView.context,R.color.impact_accent_100)!!
    }

    class FooterViewHolder(parent: ViewGroup):
        BaseConfigPanel(parent, R.layout.impact_main_settings_footer){

        init {
            itemView.apply {
                // The label shows the region label in impact-only mode and the company disclaimer
                // otherwise.
                findViewById<TextView>(R.id.impact_by).text =
                    if (AllowedFeatures.isImpactOnly()) FeatureManager.getRegionLabel()
                    else OrderPolicy.getCompanyDisclaimer()
                // Both texts are set once, when the holder is created, so they do not follow later
                // changes.
                findViewById<TextView>(R.id.app_version).text =
                    AndroidResources.getFormattedString(
                        R.string.IMPACT_APP_VERSION,
                        AppConfig.instance.version + BaseUIUtil.getEmptyString()
                    )
            }
        }

    }
}
