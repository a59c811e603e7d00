/*
 * Lays a list of setting items over one extra footer row and forwards taps on items to a
 * SettingScreenProvider. Subclasses supply items and create the holders. onBindViewHolder casts
 * each holder to SettingViewHolder, so every holder they create must extend it.
 */
package sab.gt.activity.config

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import sab.gt.shared.activity.config.SettingScreen

abstract class SettingsAdapter(private val provider: SettingScreenProvider) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    abstract val items: List<SettingItem>

    interface SettingScreenProvider {
        fun openSpecificSettingScreen(context: Context, settingType: String, isFromNotification: Boolean = false)
    }

    // one extra row for the footer
    override fun getItemCount(): Int {
        return items.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        // With 4 items, positions 0 to 3 are type 0 and position 4 is the footer, type 1.
        return if (position < items.size) 0 else 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItem(holder as SettingViewHolder, position)
    }

    open fun bindItem(holder: SettingViewHolder, pos: Int) {
        // Only item rows are bound; the footer keeps whatever it set when it was created.
        if (getItemViewType(pos) == 0) holder.bind(items[pos])
    }

    fun openSettingScreen(context: Context, settingType: String) {
        provider.openSpecificSettingScreen(context, settingType)
    }

    class SettingItem(
        val title: String,
        val description: String,
        val icon: Int,
        val settingType: String,
        val isEnabled: Boolean = true
    ) {
        constructor(settingScreen: SettingScreen, isEnabled: Boolean = true)
                :this(settingScreen.captionForScreen(), settingScreen.summaryForScreen(), settingScreen.iconForScreen(), settingScreen.id, isEnabled)
    }
}
