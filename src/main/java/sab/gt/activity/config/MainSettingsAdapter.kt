/*
 * Supplies the rows of the top-level settings list: one row per top-level setting screen plus a
 * version footer, or, while a search is active, one row per matching setting with no footer.
 * clearSearch and showSearchResults switch between the two lists by toggling the searching flag.
 * items, getItemCount and the inherited view-type logic all read that flag. Both methods call
 * notifyDataSetChanged, so the whole list redraws after each switch.
 */
package sab.gt.activity.config

import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.compat.AndroidResources
import control.Control
import sab.gt.activity.config.SettingsAdapter.SettingItem
import sab.gt.activity.config.SettingsAdapter.SettingScreenProvider
import sab.gt.app.R
import sab.gt.shared.activity.config.SettingScreen
import sab.gt.shared.activity.config.SettingSearchHelper
import app.shared.util.BaseUIUtil
import utils.DebugSettings
import utils.inflate
import app.strings.UiStrings

class MainSettingsAdapter(provider: SettingScreenProvider) : SettingsAdapter(provider) {
    private var searching: Boolean = false
    /**
     * Built once, when the adapter is constructed; a top-level setting whose getScreen() returns
     * null gets no row.
     */
    private val defaultItems: List<SettingItem> =
        Control.getInstance().settingsBuilder.topLevelSettings.mapNotNull { setting ->
            setting.getScreen()?.let { SettingItem(it) }
        }
    private val searchResults = mutableListOf<SettingItem>()

    override val items: List<SettingItem>
        get() = if (searching) searchResults else defaultItems

    override fun onCreateViewHolder(parent: ViewGroup, itemType: Int): SettingViewHolder {
        // Types 0 and 1 match getItemViewType in SettingsAdapter: positions inside items get 0,
        // and the extra last row gets 1.
        return when(itemType) {
            0 -> MainSettingViewHolder(parent, this)
            1 -> FooterViewHolder(parent)
            else -> throw IllegalArgumentException("$itemType does not exist.")
        }
    }

    fun clearSearch() {
        searching = false
        searchResults.clear()
        notifyDataSetChanged()
    }

    fun showSearchResults(result: List<SettingSearchHelper.ISearchableSetting>) {
        searching = true
        searchResults.clear()
        // Results without a screen are dropped, so 3 results with one null screen give 2 rows.
        // settingType is the screen id, so tapping a result opens the screen that holds it.
        result.forEach {
            val screen = it.getScreen()
            if (screen != null) {
                searchResults.add(SettingItem(it.title().orEmpty(), it.description().orEmpty(), screen.iconForScreen(), screen.id))
            }
        }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        // While searching, no footer row is counted, so getItemViewType yields 0 for every
        // position.
        return if (searching) searchResults.size else super.getItemCount()
    }

    class MainSettingViewHolder(parent: ViewGroup, adapter: MainSettingsAdapter) : SettingItemHolder(
        parent,
        R.layout.main_settings_item,
        adapter
    ) {
        private val iconView: ImageView = itemView.findViewById(R.id.setting_logo)
        private val colorDot: View = itemView.requireViewById(R.id.colorDot)

        override fun bind(setting: SettingItem) {
            super.bind(setting)
            // settingType holds a screen id, which is resolved back to its screen to decide
            // whether the dot shows.
            val screen = SettingScreen.fromTypeId(setting.settingType)
            colorDot.visibility = if (screen.showNotificationMark()) View.VISIBLE else View.GONE
        }

        override fun iconTintList(): ColorStateList {
            return BaseUIUtil.getThemeColorStateList(iconView.context, R.attr.fg_secondary)
        }
    }

    class FooterViewHolder(parent: ViewGroup): SettingViewHolder(parent.inflate(R.layout.main_settings_footer)) {
        init {
            // Set once at creation, because SettingViewHolder.bind does nothing for this holder.
            itemView.findViewById<TextView>(R.id.company).text = if (Control.isMobileBuild())
                UiStrings.getTemplate("\${companyNameLocal}")
            else
                AndroidResources.getString(R.string.MOBILE_TOUR_COMPANY_TITLE)
            itemView.findViewById<TextView>(R.id.app_version).text = AndroidResources.formatString(R.string.YOU_ARE_USING_VERSION_, DebugSettings.getInstance().getVersionName())
        }
    }
}
