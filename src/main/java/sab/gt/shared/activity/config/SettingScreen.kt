package sab.gt.shared.activity.config

import androidx.core.app.NotificationManagerCompat
import app.compat.AndroidResources
import sab.gt.app.R
import sab.gt.app.TwsApp

/**
 * The sub-screens of the settings (the TWS screens and the Impact ones). The id travels in the
 * settings intent ("sab.gt.configuration.settings_sub_screen") and in the settings list rows.
 */
enum class SettingScreen(
    val id: String,
    private val captionResId: Int,
    private val summaryResId: Int,
    private val iconResId: Int,
    private val needsAuthentication: Boolean
) {
    ACCOUNT("ACCOUNT", R.string.SETTINGS_ACCOUNT, R.string.SETTINGS_ACCOUNT_SUMMARY, R.drawable.ic_settings_account, true),
    TRADING("TRADING", R.string.SETTINGS_TRADING, R.string.SETTINGS_TRADING_SUMMARY, R.drawable.ic_settings_trading, true),
    DISPLAY("DISPLAY", R.string.DISPLAY, R.string.SETTINGS_DISPLAY_SUMMARY, R.drawable.ic_settings_display, false),
    NOTIFICATION("NOTIFICATION", R.string.NOTIFICATIONS, R.string.SETTINGS_NOTIFICATIONS_SUMMARY, R.drawable.notifications, true),
    SECURITY("SECURITY", R.string.SETTINGS_SECURITY, R.string.SETTINGS_SECURITY_SUMMARY, R.drawable.ic_settings_security, true),
    LOCALIZATION("LOCALIZATION", R.string.SETTINGS_LOCALIZATION, R.string.SETTINGS_LOCALIZATION_SUMMARY, R.drawable.ic_settings_localization, false),
    ADVANCED("ADVANCED", R.string.SETTINGS_ADVANCED, R.string.SETTINGS_ADVANCED_SUMMARY, R.drawable.ic_settings, false),
    IMPACT_ACCOUNT("IMPACT_ACCOUNT", R.string.SETTINGS_ACCOUNT, R.string.SETTINGS_ACCOUNT_SUMMARY, R.drawable.ic_settings_account, true),
    IMPACT_USER("IMPACT_USER", R.string.SETTINGS_USER, R.string.SETTINGS_USER_SUMMARY, R.drawable.ic_settings_user, true),
    IMPACT_LENS("IMPACT_LENS", R.string.SETTINGS_LENS, R.string.SETTINGS_LENS_SUMMARY, R.drawable.ic_settings_lens, false),
    IMPACT_FINANCIAL_PREF("IMPACT_FINANCIAL_PREF", R.string.SETTINGS_FINANCIAL_PREF, R.string.SETTINGS_FINANCIAL_PREF_SUMMARY, R.drawable.ic_settings_financial_pref, false),
    IMPACT_DISPLAY("IMPACT_DISPLAY", R.string.DISPLAY, R.string.SETTINGS_DISPLAY_SUMMARY, R.drawable.ic_settings_display, false),
    IMPACT_NEWS_LANGUAGE("IMPACT_NEWS_LANGUAGE", R.string.SETTINGS_NEWS_LANGUAGE, R.string.SETTINGS_NEWS_LANGUAGE_SUMMARY, R.drawable.ic_settings_localization, false),
    IMPACT_NOTIFICATIONS("IMPACT_NOTIFICATIONS", R.string.NOTIFICATIONS, R.string.SETTINGS_NOTIFICATIONS_SUMMARY, R.drawable.notifications, true),
    IMPACT_SECURITY("IMPACT_SECURITY", R.string.SETTINGS_SECURITY, R.string.SETTINGS_SECURITY_SUMMARY, R.drawable.ic_settings_security, true),
    IMPACT_LOCALIZATION("IMPACT_LOCALIZATION", R.string.SETTINGS_LOCALIZATION, R.string.SETTINGS_LOCALIZATION_SUMMARY, R.drawable.ic_settings_localization, false),
    IMPACT_ADVANCED("IMPACT_ADVANCED", R.string.SETTINGS_ADVANCED, R.string.SETTINGS_ADVANCED_SUMMARY, R.drawable.ic_settings, false);

    fun captionForScreen(): String = AndroidResources.getString(captionResId)

    fun summaryForScreen(): String = AndroidResources.getString(summaryResId)

    fun iconForScreen(): Int = iconResId

    /** Changing these settings needs full (read-write) access. */
    fun needAuthentication(): Boolean = needsAuthentication

    /** The notification screens are marked while the system blocks the app's notifications. */
    fun showNotificationMark(): Boolean =
        (this == NOTIFICATION || this == IMPACT_NOTIFICATIONS) &&
                !NotificationManagerCompat.from(TwsApp.instance()).areNotificationsEnabled()

    companion object {
        /** The screen with this id; an unknown id is a caller error. */
        @JvmStatic
        fun fromTypeId(typeId: String): SettingScreen =
            values().firstOrNull { it.id == typeId } ?: throw IllegalArgumentException("Unknown setting screen: $typeId")
    }
}
