/*
 * Builds the push notification settings screen: the base adapter gets the push notifications
 * layout and the manage devices layout, and createRow turns each configuration and section pair
 * into a PushNotificationsSectionView. That row keeps all of the base row's behaviour and changes
 * only the layout it inflates, so the screen's wiring of listener and provider passes through
 * unchanged.
 */
package app.fyi2

import android.view.ViewGroup
import fyi.config.FyiSettingConf
import sab.gt.app.R
import app.shared.fyi.FyiFragmentCallbacks
import app.shared.fyi.FyiSettingsAdapter
import app.shared.fyi.FyiSettingsSubscriptionLogic

class PushNotificationsSettings(provider: FyiFragmentCallbacks) :
    FyiSettingsAdapter(provider, R.layout.impact_fyi_settings_push_notifications, R.layout.impact_manage_devices_setting) {

    override fun createRow(
        fyiConfig: FyiSettingConf,
        configurationData: FyiSettingsSubscriptionLogic.FyiConfigurationData,
        sectionData: FyiSettingsSubscriptionLogic.FyiSectionData,
        container: ViewGroup,
        listener: FyiSettingsAdapter.ValueChangeListener,
        provider: FyiFragmentCallbacks,
    ): FyiSettingsAdapter.FyiSettingRow = PushNotificationsSectionView(
        fyiConfig, configurationData, sectionData, container, listener, provider
    )

    /**
     * Being an inner class, each row keeps a reference to the settings adapter that created it.
     */
    inner class PushNotificationsSectionView(fyiConfig: FyiSettingConf, configurationData: FyiSettingsSubscriptionLogic.FyiConfigurationData, sectionData: FyiSettingsSubscriptionLogic.FyiSectionData, parent: ViewGroup, listener: FyiSettingsAdapter.ValueChangeListener, provider: FyiFragmentCallbacks) : FyiSettingsAdapter.FyiSettingRow(fyiConfig, configurationData, sectionData, parent, listener, provider) {

        override fun getLayoutResId(): Int = R.layout.impact_fyi_setting
    }
}
