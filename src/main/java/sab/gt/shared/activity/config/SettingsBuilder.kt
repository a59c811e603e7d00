/*
 * Builds the settings model for the app's settings pages and the search index over it, choosing
 * entries from build mode, feature flags, server capabilities and the user's access rights. The
 * constructor does all the work: it fills m_settingsByScreen with an ordered tree of PrefHolder
 * entries per screen, records the main-page entries in m_topLevelSettings, stamps each holder with
 * its screen and parent title, then builds m_searchIndex. populatePreferences later turns one
 * screen's tree into androidx Preference objects through the PreferenceBuilder companion. search
 * always queries whatever index is current, and an FYI config callback may replace that index
 * after construction.
 */
package sab.gt.shared.activity.config

import android.content.Context
import android.graphics.drawable.LayerDrawable
import androidx.appcompat.content.res.AppCompatResources
import androidx.preference.DialogPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceScreen
import app.compat.AndroidResources
import control.AllowedFeatures
import control.Control
import fyi.config.FyiSettingConf
import app.fyi.BaseLoggingCallback
import app.intro.LockedIntroDescriptor
import app.uar.UarDataManager
import res.DimenRes
import res.Drawables
import res.LayoutIds
import res.StringIds2
import shared.app.BaseClient
import app.shared.persistent.AppConfig
import app.config.AppServices
import text.CoreUtils
import uar.UserAccessRight
import utils.BaseLogger

class SettingsBuilder {

    /**
     * Tag-only logger, handed to the FYI callback so its logging carries this class's name.
     */
    private val m_logger: BaseLogger = BaseLogger("SettingsBuilder")
    /**
     * Maps each screen to its root-level holders in display order; category holders carry their
     * own children. A screen that was skipped has no key here, so getSettings returns null for it
     * and populatePreferences adds nothing.
     */
    private val m_settingsByScreen: HashMap<SettingScreen, List<PrefHolder>> = HashMap()
    /**
     * Main-page entries in insertion order: ACCOUNT (conditional), TRADING, DISPLAY, NOTIFICATION
     * (conditional), SECURITY, LOCALIZATION, ADVANCED.
     */
    private val m_topLevelSettings: ArrayList<SettingSearchHelper.ISearchableSetting> = ArrayList()

    /** The settings of the main settings page, in order. */
    val topLevelSettings: List<SettingSearchHelper.ISearchableSetting>
        get() = m_topLevelSettings
    internal var m_searchIndex: SettingSearchHelper

    /**
     * Builds one screen after another, then assigns screens and parent titles, then assembles the
     * search list. All holders must be in the map before assignScreens runs, and assignScreens
     * must run before the holders are indexed.
     */
    init {
        // Extra searchable entries that are not preferences themselves (hidden keyword sets), plus
        // every non-category holder. This list is sorted and appended after the top-level entries
        // at the end.
        val searchable = ArrayList<SettingSearchHelper.ISearchableSetting>()
        // The account screen exists only in full mode, outside the CN build and not in paper
        // trading. When it is skipped, it has neither a top-level entry nor a map key.
        if (AppServices.getInstance().isFullMode() && !AllowedFeatures.isCnBuild() && !AppConfig.instance.paperTrading) {
            val accountPrefs = SettingScreen.ACCOUNT
            m_topLevelSettings.add(TopLevelSetting(accountPrefs))
            val accountSettings = ArrayList<PrefHolder>()
            accountSettings.add(PrefHolder("Profile", AndroidResources.getString(StringIds2.SETTING_PROFILE), AndroidResources.getString(StringIds2.SETTING_PROFILE_SUM_STR), SettingType.SIMPLE))
            accountSettings.add(PrefHolder("Password", AndroidResources.getString(StringIds2.SETTING_PASSWORD), AndroidResources.getString(StringIds2.SETTING_PASSWORD_SUM_STR), SettingType.SIMPLE))
            val uarDataManager = UarDataManager
            if (uarDataManager.hasAccessRight(UserAccessRight.DATA_PERM)) {
                accountSettings.add(PrefHolder("MarketData", AndroidResources.getString(StringIds2.SUBSCRIPTIONS_TITLE), AndroidResources.getString(StringIds2.SUBSCRIPTIONS_SUM_STR), SettingType.SIMPLE))
            }
            if (uarDataManager.hasAccountManagementPermission()) {
                // Three-argument overload: key, title and type only, so this entry has no summary.
                accountSettings.add(PrefHolder("ALL_ACCOUNT_SETTINGS", AndroidResources.getString(StringIds2.ACCOUNT_SETTINGS_TITLE), SettingType.SIMPLE))
            }
            if (!Control.isMobileBuild()) {
                // CLOSE_ACCOUNT type renders as CloseAccountPreference in addPreferences.
                accountSettings.add(PrefHolder("CLOSE_ACCOUNT", AndroidResources.getString(StringIds2.CLOSE_OR_DELETE_ACCOUNT), SettingType.CLOSE_ACCOUNT))
            }
            m_settingsByScreen.put(accountPrefs, accountSettings)
        }

        // The trading screen is always listed.
        val tradingMode = SettingScreen.TRADING
        m_topLevelSettings.add(TopLevelSetting(tradingMode))
        val tradingPrefs = ArrayList<PrefHolder>()
        if (Control.getInstance().cacheManager.supportsTradingSettings()) {
            // Six-argument overload (summary, icon, layout null); TINTED entries get their icon
            // resized in bindPreference.
            tradingPrefs.add(PrefHolder("TRADING_SETTINGS", AndroidResources.getString(StringIds2.SETTING_TRADING_SETTINGS), AndroidResources.getString(StringIds2.SETTING_TRADING_SUM_STR), Drawables.TRADING_SETTINGS_ICON, null, SettingType.TINTED))
        }
        // Same gate as the account screen, plus the trade permission.
        if (AppServices.getInstance().isFullMode() && !AllowedFeatures.isCnBuild() && !AppConfig.instance.paperTrading && UarDataManager.hasAccessRight(UserAccessRight.TRADE_PERM)) {
            tradingPrefs.add(PrefHolder("TradingPermissions", AndroidResources.getString(StringIds2.TRADING_PERMISSIONS), AndroidResources.getString(StringIds2.SETTING_viewTRADEPERMISSIONS_STR), Drawables.TRADING_PERMISSIONS_ICON, null, SettingType.TINTED))
        }
        if (Control.getInstance().cacheManager.supportsDeliveryIntent() && !AppServices.getInstance().isLiteMode()) {
            tradingPrefs.add(PrefHolder("DELIVERY_INTENT", AndroidResources.getString(StringIds2.MENU_DELIVERY_INTENT), AndroidResources.getString(StringIds2.MENU_DELIVERY_INTENT_SUM_STR), Drawables.DELIVERY_INTENT_ICON, null, SettingType.TINTED))
        }
        // Added unconditionally, so the trading list is never empty.
        tradingPrefs.add(PrefHolder("FUTURE_ROLL", AndroidResources.getString(StringIds2.FUTURE_ROLL_NOTIFY), SettingType.SWITCH))
        if (Control.getInstance().cacheManager.supportsFxPrecision() && !AllowedFeatures.isCnBuild()) {
            tradingPrefs.add(PrefHolder("SHOW_FX_PRECISION", AndroidResources.getString(StringIds2.POWER_USER_FX_PRECISION), AndroidResources.getString(StringIds2.POWER_USER_FX_PRECISION_SUMMARY), SettingType.SWITCH))
            // Nested, so ALLOW_FX_PRECISE_ORDERS can appear only when SHOW_FX_PRECISION does.
            if (Control.getInstance().cacheManager.supportsFxPreciseOrders() && !AppServices.getInstance().isFxPreciseOrdersRestricted()) {
                tradingPrefs.add(PrefHolder("ALLOW_FX_PRECISE_ORDERS", AndroidResources.getString(StringIds2.FX_PRECISE_ORDERS_DIALOG_TITLE), AndroidResources.getString(StringIds2.FX_PRECISE_ORDERS_DIALOG_TEXT), SettingType.SWITCH))
            }
        }
        if (Control.getInstance().subscriptionStore.isPaperTradingResetAllowed()) {
            // Uses the CLOSE_ACCOUNT type, so it is rendered by CloseAccountPreference like the
            // account-closing entry.
            tradingPrefs.add(PrefHolder("PAPER_TRADING_RESET", AndroidResources.getString(StringIds2.RESET_PAPER_TRADING_TITLE), SettingType.CLOSE_ACCOUNT))
        }
        m_settingsByScreen.put(tradingMode, tradingPrefs)

        val displayMode = SettingScreen.DISPLAY
        m_topLevelSettings.add(TopLevelSetting(displayMode))
        val displayPrefs = ArrayList<PrefHolder>()
        // The display screen's root list holds only these two categories. Their entries are
        // attached as children, so they are rendered inside PreferenceCategory groups.
        val appearance = PrefHolder("", AndroidResources.getString(StringIds2.SETTING_CATEGORY_GENERAL), null, null, LayoutIds.CATEGORY_LAYOUT, SettingType.CATEGORY)
        val panel = PrefHolder("", AndroidResources.getString(StringIds2.PANEL_MENU_TITLE), null, null, LayoutIds.CATEGORY_LAYOUT, SettingType.CATEGORY)
        val appearanceSettings = ArrayList<PrefHolder>()
        val panelSettings = ArrayList<PrefHolder>()
        appearanceSettings.add(PrefHolder("CUSTOMIZE_NAVIGATION_BAR", AndroidResources.getString(StringIds2.CUSTOMIZE_NAV_BAR), SettingType.SIMPLE))
        appearanceSettings.add(PrefHolder("SHOW_COMPANY_NAME", AndroidResources.getString(StringIds2.SHOW_COMPANY_NAME_TITLE), AndroidResources.getString(StringIds2.SHOW_COMPANY_NAME_DESC), SettingType.SWITCH))
        if (Control.getInstance().cacheManager.supportsPostOrderStatusScreen()) {
            appearanceSettings.add(PrefHolder("POST_ORDER_STATUS_SCREEN", AndroidResources.getString(StringIds2.POST_ORDER_STATUS_SETTINGS_TITLE), SettingType.SWITCH))
        }
        if (AllowedFeatures.isTradingViewChartAllowed()) {
            panelSettings.add(PrefHolder("TRADING_VIEW_CHART", AndroidResources.getString(StringIds2.TRADING_VIEW_CHART), SettingType.SWITCH))
        }
        if (AppConfig.instance.showLegacyOptionChains || AppConfig.instance.switchToLegacyOptionsChainEnabled) {
            panelSettings.add(PrefHolder("SHOW_LEGACY_OPTION_CHAINS", AndroidResources.getString(StringIds2.SETTINGS_SHOW_LEGACY_OPTION_CHAINS_TITLE), SettingType.SWITCH))
        }
        if (AllowedFeatures.isAccountMenuEnabled()) {
            panelSettings.add(PrefHolder("SHOW_LEGACY_MENU", AndroidResources.getString(StringIds2.SETTING_LEGACY_MENU), SettingType.SWITCH))
        }
        // Children are attached even when a list ended up empty. A category with no children (for
        // example panel, when none of its three conditions hold) is still added and rendered.
        appearance.setChildren(appearanceSettings)
        panel.setChildren(panelSettings)
        displayPrefs.add(appearance)
        displayPrefs.add(panel)
        m_settingsByScreen.put(displayMode, displayPrefs)
        // Makes the display screen findable by layout and theme captions that are not PrefHolders
        // here. A match opens DISPLAY.
        searchable.add(SearchableSetting(AndroidResources.getString(StringIds2.MENU_DISPLAY), listOf(AndroidResources.getString(StringIds2.LAYOUT_SETTINGS_TITLE), AndroidResources.getString(StringIds2.APP_THEME_SETTING_CAPTION), AndroidResources.getString(StringIds2.COLOR_THEME_SETTING_CAPTION)), displayMode))

        // The same capability check gates the FYI config fetch further down, so FYI documents are
        // only indexed when this screen exists.
        if (Control.getInstance().cacheManager.supportsNotifications()) {
            val notificationsMode = SettingScreen.NOTIFICATION
            m_topLevelSettings.add(TopLevelSetting(notificationsMode))
            
            val notificationPrefs = ArrayList<PrefHolder>()
            if (AppServices.getInstance().isMtaSupported()) {
                notificationPrefs.add(PrefHolder("MTA", AndroidResources.getString(StringIds2.TWS_MTA_NOTIFICATION_SETTING_CAPTION), AndroidResources.getString(StringIds2.TWS_MTA_NOTIFICATION_SETTING_SUMMARY), Drawables.MTA_ICON, null, SettingType.TINTED))
            }
            // Seven-argument overload; MANAGE_DEVICES is passed as the intro descriptor. That
            // value is what hasIntroDescriptor tests and what bindPreference copies into
            // deviceKey.
            notificationPrefs.add(PrefHolder("MANAGE_DEVICES", AndroidResources.getString(StringIds2.MANAGE_DEVICES_TITLE), AndroidResources.getString(StringIds2.MANAGE_DEVICES_DESCRIPTION), Drawables.MANAGE_DEVICES_ICON, null, SettingType.TINTED, "MANAGE_DEVICES"))

            val cnBuild = PrefHolder("", AndroidResources.getString(StringIds2.SETTING_CATEGORY_GENERAL), null, null, LayoutIds.CATEGORY_LAYOUT, SettingType.CATEGORY)
            val cnBuildSettings = ArrayList<PrefHolder>()
            if (!AppServices.getInstance().isLiteMode()) {
                // Seven-argument overload with a dialog layout. bindPreference applies
                // EMAIL_DIALOG_LAYOUT only if the created preference is a DialogPreference.
                cnBuildSettings.add(PrefHolder("EMAIL", AndroidResources.getString(StringIds2.EMAIL_TITLE), null, null, LayoutIds.EMAIL_LAYOUT, LayoutIds.EMAIL_DIALOG_LAYOUT, SettingType.EDITTEXT))
            }
            cnBuildSettings.add(PrefHolder("BEEP_FORTRADE", AndroidResources.getString(StringIds2.BEEP_FORTRADE), SettingType.SWITCH))
            cnBuildSettings.add(PrefHolder("RESET_SUPPRESSED_MESSAGES", AndroidResources.getString(StringIds2.RESET_SUPPRESSED_MESSAGES_TITLE), AndroidResources.getString(StringIds2.RESET_SUPPRESSED_MESSAGES_DESC), SettingType.SIMPLE))
            cnBuild.setChildren(cnBuildSettings)
            
            // The category goes in after MTA and MANAGE_DEVICES, so it is rendered last on the
            // notification screen.
            notificationPrefs.add(cnBuild)
            m_settingsByScreen.put(notificationsMode, notificationPrefs)
        }

        val securityMode = SettingScreen.SECURITY
        m_topLevelSettings.add(TopLevelSetting(securityMode))
        
        val securityPrefs = ArrayList<PrefHolder>()
        // Shown only for read-only accounts with reconnect enabled, and not under impact settings.
        // AUTO_RECONNECT below uses the same test without the impact check.
        if (BaseClient.isReadOnlyAccount() && !Control.getInstance().cacheManager.isReconnectDisabled() && !AllowedFeatures.isImpactSettings()) {
            securityPrefs.add(PrefHolder("RECONNECT_SECURITY", AndroidResources.getString(StringIds2.RECONNECT_SECURITY_TITLE), SettingType.SIMPLE))
        }
        if (!AllowedFeatures.isImpactSettings() && (AppServices.getInstance().isFullMode() || AppServices.getInstance().isLiteMode())) {
            securityPrefs.add(PrefHolder("SAVE_USERNAME", AndroidResources.getString(StringIds2.TWS_SAVE_USERNAME), SettingType.SWITCH))
        }
        if (BaseClient.isReadOnlyAccount() && !Control.getInstance().cacheManager.isReconnectDisabled()) {
            securityPrefs.add(PrefHolder("AUTO_RECONNECT", AndroidResources.getString(StringIds2.TWS_AUTO_RECONNECT), null, null, LayoutIds.AUTO_RECONNECT_LAYOUT, SettingType.SWITCH))
        }
        if (!AppServices.getInstance().isExpressLoginDisabled()) {
            securityPrefs.add(PrefHolder("EXPRESS_LOGIN", AndroidResources.getString(StringIds2.LOGIN_ON_STARTUP), SettingType.SWITCH))
        }
        if (AllowedFeatures.privacyModeSetting.isAllowed(true)) {
            securityPrefs.add(PrefHolder("PRIVACY_MODE", AndroidResources.getString(StringIds2.TWS_PRIVACY_MODE), null, null, LayoutIds.PRIVACY_MODE_LAYOUT, SettingType.SWITCH))
        }
        if (AppServices.getInstance().isFullMode()) {
            securityPrefs.add(PrefHolder("USE_SSL_STR", AndroidResources.getString(StringIds2.USE_SSL_TITLE), null, null, LayoutIds.SSL_LAYOUT, SettingType.SSL))
        }
        // Added unconditionally, so the security list is never empty.
        securityPrefs.add(PrefHolder("ALLOW_SCREENSHOTS", AndroidResources.getString(StringIds2.ALLOW_SCREENSHOTS), null, null, LayoutIds.ALLOW_SCREENSHOTS_LAYOUT, SettingType.SWITCH))
        m_settingsByScreen.put(securityMode, securityPrefs)
        // Hidden tags include two literal, unlocalized words alongside localized captions. Typing
        // any of them finds the security screen.
        searchable.add(SearchableSetting(AndroidResources.getString(StringIds2.SETTING_SECUIRTY_SETTINGS), listOf("2Factor", "AuthApp", AndroidResources.getString(StringIds2.AUTH_APP_SETTINGS_CATEGORY), AndroidResources.getString(StringIds2.AUTO_RECONNECT_STR), AndroidResources.getString(StringIds2.ALLOW_SCREENSHOT_SUMMARY), AndroidResources.getString(StringIds2.BIOMETRICS_SETTING_CAPTION), AndroidResources.getString(StringIds2.PIN_SETTING_CAPTION)), securityMode))

        val localizationMode = SettingScreen.LOCALIZATION
        m_topLevelSettings.add(TopLevelSetting(localizationMode))
        val localizationPrefs = ArrayList<PrefHolder>()
        val locMethod = PrefHolder("", AndroidResources.getString(StringIds2.SETTING_CATEGORY_GENERAL), null, null, LayoutIds.CATEGORY_LAYOUT, SettingType.CATEGORY)
        val settingsList = ArrayList<PrefHolder>()
        if (AppConfig.instance.languageEnabled) {
            // Five arguments select the (key, title, dialogTitle, dialogLayoutRes, type) overload.
            // The second string therefore becomes the dialog title, not the summary, and the entry
            // has no summary for search keywords.
            settingsList.add(PrefHolder("REQUESTED_LANGUAGE", AndroidResources.getString(StringIds2.REQUESTED_LANGUAGE_TITLE), AndroidResources.getString(StringIds2.REQUESTED_LANGUAGE_SUMMARY), null, SettingType.LIST))
            settingsList.add(PrefHolder("NEWS_LANGUAGE_SETTINGS", AndroidResources.getString(StringIds2.NEWS_LANGUAGE_SETTINGS_TITLE), SettingType.SIMPLE))
        }
        if (Control.getInstance().cacheManager.supportsBaseCurrencyValues()) {
            settingsList.add(PrefHolder("SHOW_POSITION_VALUE_IN_BASE_CURRENCY", AndroidResources.getString(StringIds2.SHOW_POSITION_CURRENCY_AMOUNTS_TITLE), AndroidResources.getString(StringIds2.SHOW_POSITION_CURRENCY_AMOUNTS_BASE_CURRENCY_SUMMARY), SettingType.SWITCH))
        }
        // locMethod may receive an empty list when language is disabled and base-currency values
        // are unsupported. The category is still added.
        locMethod.setChildren(settingsList)
        localizationPrefs.add(locMethod)
        m_settingsByScreen.put(localizationMode, localizationPrefs)
        searchable.add(SearchableSetting(AndroidResources.getString(StringIds2.LOCALIZATION_SETTINGS_TITLE), listOf(AndroidResources.getString(StringIds2.LANGUAGE_SETTING_CAPTION), AndroidResources.getString(StringIds2.SETTING_TIMEZONE), AndroidResources.getString(StringIds2.SETTING_DATETIME_FORMAT), AndroidResources.getString(StringIds2.TWS_TEMPERATURE_UNIT)), localizationMode))

        val advanced = SettingScreen.ADVANCED
        m_topLevelSettings.add(TopLevelSetting(advanced))
        // The advanced screen has exactly one preference, in an immutable list.
        m_settingsByScreen.put(advanced, listOf(PrefHolder("EXTENDED_LOG", AndroidResources.getString(StringIds2.EXTENDED_LOG_TITLE), SettingType.SWITCH)))
        searchable.add(SearchableSetting(AndroidResources.getString(StringIds2.LOGS_SEARCHABLE_TITLE), listOf(AndroidResources.getString(StringIds2.EXPORT_LOG_TWS_TITLE), AndroidResources.getString(StringIds2.EXPORT_APP_LOG_TITLE)), advanced))
        // An empty tag list means this entry matches on its title only; the same holds for the
        // next line.
        searchable.add(SearchableSetting(AndroidResources.getString(StringIds2.LOCK_APPLICATION_TITLE), emptyList(), advanced))
        searchable.add(SearchableSetting(AndroidResources.getString(StringIds2.JUMP_IN_NEW_ORDER), emptyList(), advanced))
        
        // Runs once every screen is in the map. Iteration order follows the HashMap, not screen
        // order, which does not matter here because each screen is handled on its own.
        for (screen in m_settingsByScreen.keys) {
            val entry = m_settingsByScreen[screen]
            if (entry != null) {
                assignScreens(screen, entry)
            }
        }
        
        // Top-level entries go first, so they precede everything else in the list handed to
        // SettingSearchHelper.
        val listSearchH = ArrayList<SettingSearchHelper.ISearchableSetting>()
        listSearchH.addAll(m_topLevelSettings)
        // Adds each root holder except categories, then each root holder's direct children.
        // Categories are skipped, but their entries are indexed. Only one level of children is
        // read; deeper levels would not be indexed.
        for (index in m_settingsByScreen.keys) {
            val e = m_settingsByScreen[index]
            if (e != null) {
                for (d in e) {
                    if (d.type !== SettingType.CATEGORY) {
                        searchable.add(d)
                    }
                    if (d.children != null) {
                        searchable.addAll(d.children!!)
                    }
                }
            }
        }
        
        if (Control.getInstance().cacheManager.supportsNotifications()) {
            val fyiManager = BaseClient.getInstance().fyiManager
            if (fyiManager != null) {
                // Searchable FYI documents are added to the index once they arrive
                fyiManager.fetchConfigs(object : BaseLoggingCallback(m_logger) {
                    override fun onConfigs(version: Int, configs: List<FyiSettingConf>?) {
                        // Keeps only configs that also implement ISearchableSetting, sorted by
                        // title. When configs is null, nothing is added, but the index is still
                        // rebuilt.
                        var searchableDocs: List<FyiSettingConf>? = null
                        if (configs != null) {
                            searchableDocs = configs.filter { it is SettingSearchHelper.ISearchableSetting }.sortedWith(SettingsTitleComparator())
                        }
                        if (searchableDocs != null) {
                            for (document in searchableDocs) {
                                listSearchH.add(document as SettingSearchHelper.ISearchableSetting)
                            }
                        }
                        m_searchIndex = SettingSearchHelper(listSearchH)
                    }
                })
            }
        }
        // Sorts only the entries added below the top-level ones; the top-level order stays as
        // built.
        if (searchable.size > 1) {
            searchable.sortWith(SettingTitleOrderComparator())
        }
        listSearchH.addAll(searchable)
        m_searchIndex = SettingSearchHelper(listSearchH)
    }

    /**
     * Sets the same parent title on each holder in list; used only for one level of children.
     */
    private fun setParentTitle(title: String, list: List<PrefHolder>) {
        for (c in list) {
            c.setParentTitle(title)
        }
    }

    /**
     * Walks the holder tree depth-first, setting screen on every holder at every depth and giving
     * each child its direct parent's title. For example, SHOW_COMPANY_NAME under the display
     * General category has a description of the DISPLAY caption, then " > ", then the General
     * category title.
     */
    private fun assignScreens(screen: SettingScreen, list: List<PrefHolder>) {
        for (c in list) {
            c.setScreen(screen)
            if (c.children != null) {
                assignScreens(screen, c.children!!)
                setParentTitle(c.title, c.children!!)
            }
        }
    }

    /**
     * Appends the screen's holders to preferenceScreen; it does not remove preferences already
     * there. An unknown screen (one not built for this mode) adds nothing.
     */
    fun populatePreferences(styledContext: Context, preferenceScreen: PreferenceScreen, screen: SettingScreen) {
        val entry = m_settingsByScreen[screen]
        if (entry != null) {
            PreferenceBuilder.addPreferences(styledContext, preferenceScreen, entry)
        }
    }

    /**
     * Returns the internal list itself; null when the screen was not built.
     */
    fun getSettings(screen: SettingScreen): List<PrefHolder>? {
        return m_settingsByScreen[screen]
    }

    /**
     * Scans only root-level holders of every screen, not category children. MANAGE_DEVICES is
     * root-level on the notification screen, so it is covered.
     */
    fun hasIntroDescriptor(): Boolean {
        for (list in m_settingsByScreen.values) {
            for (c in list) {
                if (LockedIntroDescriptor.isFeatureEnabled(c.introDescriptor)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Uses the index current at call time. FYI documents appear only once their callback has
     * replaced the index.
     */
    fun search(pattern: String): List<SettingSearchHelper.ISearchableSetting> {
        return m_searchIndex.search(pattern)
    }

    /**
     * Returns the backing list itself, not a copy, so changes made by a caller also show in
     * topLevelSettings.
     */
    fun getTopLevelSettings(): ArrayList<SettingSearchHelper.ISearchableSetting> {
        return m_topLevelSettings
    }

    companion object PreferenceBuilder {

        /**
         * Creates one preference per holder by type, binds it, adds it to preferenceGroup, then
         * recurses into the holder's children when the new preference is a PreferenceGroup.
         * Children of non-group types are never rendered, although they are still indexed for
         * search.
         */
        fun addPreferences(styledContext: Context, preferenceGroup: PreferenceGroup, prefs: List<PrefHolder>) {
            for (c in prefs) {
                var preference: Preference
                // preference must be definitely assigned, so any new SettingType value needs a
                // branch here or this code will not compile.
                when (c.type) {
                    SettingsBuilder.SettingType.CATEGORY -> preference = PreferenceCategory(styledContext)
                    SettingsBuilder.SettingType.SIMPLE -> preference = TwsPreference(styledContext)
                    SettingsBuilder.SettingType.SWITCH -> preference = TwsSwitchPreference(styledContext)
                    SettingsBuilder.SettingType.LIST -> preference = TwsListPreference(styledContext)
                    SettingsBuilder.SettingType.EDITTEXT -> preference = TwsEditTextPreference(styledContext)
                    SettingsBuilder.SettingType.TINTED -> preference = TintedPreference(styledContext)
                    SettingsBuilder.SettingType.CLOSE_ACCOUNT -> preference = CloseAccountPreference(styledContext)
                    SettingsBuilder.SettingType.SSL -> preference = SSLSwitchPreference(styledContext)
                }
                bindPreference(styledContext, c, preference)
                // The group is added to its parent before its children are added, so each child
                // joins a group that is already in the hierarchy.
                preferenceGroup.addPreference(preference)
                if (preference is PreferenceGroup) {
                    val children = c.children
                    if (children != null) {
                        addPreferences(styledContext, preference, children)
                    }
                }
            }
        }

        /**
         * Copies the holder's values onto preference. Key, title and summary are always set, so a
         * null summary leaves none. Optional resources are applied only when non-null and, for
         * dialog values, only when the preference is a DialogPreference.
         */
        fun bindPreference(context: Context, prefHolder: PrefHolder, preference: Preference) {
            preference.setKey(prefHolder.key)
            preference.setTitle(prefHolder.title)
            preference.setSummary(prefHolder.summary)
            // deviceKey exists only on TwsPreference; other preference types do not receive the
            // intro descriptor.
            if (preference is TwsPreference) {
                preference.deviceKey = prefHolder.introDescriptor
            }
            val layoutRes = prefHolder.layoutRes
            if (layoutRes != null) {
                preference.setLayoutResource(layoutRes)
            }
            val iconRes = prefHolder.iconRes
            if (iconRes != null) {
                // Wraps the icon in a one-layer LayerDrawable and forces that layer to
                // PREFERENCE_ICON_SIZE pixels in both dimensions, so every icon shows at the same
                // size whatever its intrinsic size.
                val size = AndroidResources.getDimensionPixels(DimenRes.PREFERENCE_ICON_SIZE)
                val drawable = LayerDrawable(arrayOf(AppCompatResources.getDrawable(context, iconRes)))
                drawable.setLayerHeight(0, size)
                drawable.setLayerWidth(0, size)
                preference.setIcon(drawable)
            }
            val dialogLayoutRes = prefHolder.dialogLayoutRes
            if (dialogLayoutRes != null && preference is DialogPreference) {
                preference.setDialogLayoutResource(dialogLayoutRes)
            }
            val dialogTitle = prefHolder.dialogTitle
            if (dialogTitle != null && preference is DialogPreference) {
                preference.setDialogTitle(dialogTitle)
            }
        }
    }

    /**
     * Search-only entry that opens m_screenToOpen. Its hidden tags add match words that are never
     * displayed.
     */
    class SearchableSetting(private val m_title: String, private val m_hiddenTags: List<String>, private val m_screenToOpen: SettingScreen) : SettingSearchHelper.ISearchableSetting {

        override fun title(): String {
            return m_title
        }

        /**
         * Builds a new list on each call: the title first, then the hidden tags in the given
         * order.
         */
        override fun keywords(): List<String> {
            val arrayList = ArrayList<String>()
            arrayList.add(m_title)
            arrayList.addAll(m_hiddenTags)
            return arrayList
        }

        /**
         * Shows the caption of the screen the entry opens.
         */
        override fun description(): String {
            return m_screenToOpen.captionForScreen()
        }

        override fun getScreen(): SettingScreen {
            return m_screenToOpen
        }

        /**
         * Equal only when title, tag list (compared element by element) and screen all match.
         * hashCode combines the same three fields.
         */
        override fun equals(obj: Any?): Boolean {
            if (this === obj) {
                return true
            }
            if (obj !is SearchableSetting) {
                return false
            }
            val other = obj
            return if (m_title == other.m_title && m_hiddenTags == other.m_hiddenTags) m_screenToOpen == other.m_screenToOpen else false
        }

        override fun hashCode(): Int {
            return (31 * m_title.hashCode() + m_hiddenTags.hashCode()) * 31 + m_screenToOpen.hashCode()
        }

        override fun toString(): String {
            return "SearchableSetting(m_title=$m_title, m_hiddenTags=$m_hiddenTags, m_screenToOpen=$m_screenToOpen)"
        }
    }

    /**
     * Main-page entry for one screen: caption as title, screen summary as description.
     */
    class TopLevelSetting(val m_screenToOpen: SettingScreen) : SettingSearchHelper.ISearchableSetting {

        override fun title(): String {
            return m_screenToOpen.captionForScreen()
        }

        /**
         * Both the caption and the summary are searchable.
         */
        override fun keywords(): List<String> {
            return listOf(title(), description())
        }

        override fun description(): String {
            return m_screenToOpen.summaryForScreen()
        }

        override fun getScreen(): SettingScreen {
            return m_screenToOpen
        }

        /**
         * Equality and hash depend on the screen alone, so two entries for the same screen are
         * equal.
         */
        override fun equals(obj: Any?): Boolean {
            if (this === obj) {
                return true
            }
            if (obj !is TopLevelSetting) {
                return false
            }
            val other = obj
            return m_screenToOpen == other.m_screenToOpen
        }

        override fun hashCode(): Int {
            return m_screenToOpen.hashCode()
        }

        override fun toString(): String {
            return "TopLevelSetting(m_screenToOpen=$m_screenToOpen)"
        }
    }

    /**
     * One setting or category node, holding the values bindPreference applies, plus search data.
     * m_childPrefs, m_parentTitle and m_screen are set after construction: children by the
     * builder, screen and parent title by assignScreens.
     */
    class PrefHolder(private val m_key: String, private val m_title: String, private val m_dialogTitle: String?, private val m_summary: String?, private val m_iconRes: Int?, private val m_layoutRes: Int?, private val m_dialogLayoutRes: Int?, private val m_type: SettingType, private var m_childPrefs: List<PrefHolder>?, private val m_introDescriptor: String? = null) : SettingSearchHelper.ISearchableSetting {
        /**
         * Set by assignScreens for children only; root holders keep null.
         */
        private var m_parentTitle: String? = null
        /**
         * Null until assignScreens runs; until then description() falls back to the summary.
         */
        private var m_screen: SettingScreen? = null

        /**
         * Overloads share arity and differ only in parameter types at the same positions, so the
         * argument types decide which fields are filled. A literal null in an ambiguous slot would
         * not resolve to one overload.
         */
        constructor(key: String, title: String, type: SettingType) : this(key, title, null, null, null, null, null, type, null, null) {}

        constructor(key: String, title: String, summary: String?, type: SettingType) : this(key, title, null, summary, null, null, null, type, null, null) {}

        constructor(key: String, title: String, dialogTitle: String?, dialogLayoutRes: Int?, type: SettingType) : this(key, title, dialogTitle, null, null, null, dialogLayoutRes, type, null, null) {}

        constructor(key: String, title: String, iconRes: Int?, type: SettingType) : this(key, title, null, null, iconRes, null, null, type, null, null) {}

        constructor(key: String, title: String, summary: String?, iconRes: Int?, layoutRes: Int?, type: SettingType) : this(key, title, null, summary, iconRes, layoutRes, null, type, null, null) {}

        constructor(key: String, title: String, summary: String?, iconRes: Int?, layoutRes: Int?, type: SettingType, introDescriptor: String?) : this(key, title, null, summary, iconRes, layoutRes, null, type, null, introDescriptor) {}

        constructor(key: String, title: String, summary: String?, iconRes: Int?, layoutRes: Int?, dialogLayoutRes: Int?, type: SettingType) : this(key, title, null, summary, iconRes, layoutRes, dialogLayoutRes, type, null, null) {}

        override fun title(): String {
            return m_title
        }

        /**
         * Categories contribute no keywords; every other holder contributes its title and its
         * summary, with the summary passed through CoreUtils.notNull.
         */
        override fun keywords(): List<String> {
            if (m_type != SettingType.CATEGORY) {
                return listOf(m_title, CoreUtils.notNull(m_summary))
            }
            return emptyList()
        }

        /**
         * After assignScreens: the screen caption, followed by " > " and the parent title when one
         * is set, as in "Display > General". Before that it is the summary.
         */
        override fun description(): String {
            if (m_screen != null) {
                return m_screen!!.captionForScreen() + if (CoreUtils.isNotEmpty(m_parentTitle)) " > $m_parentTitle" else ""
            }
            return CoreUtils.notNull(m_summary)
        }

        override fun getScreen(): SettingScreen? {
            return m_screen
        }

        val type: SettingType
            get() = m_type

        val key: String
            get() = m_key

        val title: String
            get() = m_title

        val dialogTitle: String?
            get() = m_dialogTitle

        val summary: String?
            get() = m_summary

        val iconRes: Int?
            get() = m_iconRes

        val introDescriptor: String?
            get() = m_introDescriptor

        val layoutRes: Int?
            get() = m_layoutRes

        val dialogLayoutRes: Int?
            get() = m_dialogLayoutRes

        val children: List<PrefHolder>?
            get() = m_childPrefs

        fun setScreen(screen: SettingScreen?) {
            m_screen = screen
        }

        fun setChildren(prefHolders: List<PrefHolder>?) {
            m_childPrefs = prefHolders
        }

        fun setParentTitle(title: String?) {
            m_parentTitle = title
        }

        /**
         * Compares every constructor-supplied field, including the child list element by element.
         * m_parentTitle and m_screen are excluded, so assignScreens does not change equality or
         * hash.
         */
        override fun equals(obj: Any?): Boolean {
            if (this === obj) {
                return true
            }
            if (obj !is PrefHolder) {
                return false
            }
            val other = obj
            return m_key == other.m_key && m_title == other.m_title && m_dialogTitle == other.m_dialogTitle && m_summary == other.m_summary && m_iconRes == other.m_iconRes && m_layoutRes == other.m_layoutRes && m_dialogLayoutRes == other.m_dialogLayoutRes && m_type == other.m_type && m_childPrefs == other.m_childPrefs && m_introDescriptor == other.m_introDescriptor
        }

        override fun hashCode(): Int {
            // Folds the same ten fields equals uses with multiplier 31, counting null fields as 0,
            // so equal holders get equal hashes.
            return (((((((31 * (31 * m_key.hashCode() + m_title.hashCode()) + (if (m_dialogTitle != null) m_dialogTitle!!.hashCode() else 0)) * 31 + (if (m_summary != null) m_summary!!.hashCode() else 0)) * 31 + (if (m_iconRes != null) m_iconRes!!.hashCode() else 0)) * 31 + (if (m_layoutRes != null) m_layoutRes!!.hashCode() else 0)) * 31 + (if (m_dialogLayoutRes != null) m_dialogLayoutRes!!.hashCode() else 0)) * 31 + m_type.hashCode()) * 31 + (if (m_childPrefs != null) m_childPrefs!!.hashCode() else 0)) * 31 + (if (m_introDescriptor != null) m_introDescriptor!!.hashCode() else 0)
        }

        override fun toString(): String {
            return "PrefHolder(m_key=$m_key, m_title=$m_title, m_dialogTitle=$m_dialogTitle, m_summary=$m_summary, m_iconRes=$m_iconRes, m_layoutRes=$m_layoutRes, m_dialogLayoutRes=$m_dialogLayoutRes, m_type=$m_type, m_childPrefs=$m_childPrefs, m_introDescriptor=$m_introDescriptor)"
        }
    }

    /**
     * Each value selects one preference class in addPreferences. CATEGORY is also excluded from
     * the search list and has no keywords.
     */
    enum class SettingType {
        CATEGORY,
        SIMPLE,
        SWITCH,
        LIST,
        EDITTEXT,
        TINTED,
        CLOSE_ACCOUNT,
        SSL
    }

}
