/*
 * Binds a setting row's icon, title and description from a SettingItem and routes taps to the
 * adapter, which hands the screen id to its provider with isFromNotification left false.
 * Subclasses supply the layout and the icon tint.
 */
package sab.gt.activity.config

import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import sab.gt.activity.config.SettingsAdapter.SettingItem
import sab.gt.app.R
import utils.inflate

abstract class SettingItemHolder(parent: ViewGroup, layoutRes: Int, private val m_adapter: SettingsAdapter): SettingViewHolder(
    parent.inflate(layoutRes)) {
    private val logo: ImageView = itemView.findViewById(R.id.setting_logo)
    protected val title: TextView = itemView.findViewById(R.id.setting_title)
    private val description: TextView = itemView.findViewById(R.id.setting_description)

    abstract fun iconTintList(): ColorStateList

    override fun bind(setting: SettingItem) {
        logo.setImageResource(setting.icon)
        // A null tint list clears any tint left from an earlier bind, so disabled items show the
        // icon untinted.
        logo.setImageTintList(if (setting.isEnabled) iconTintList() else null)
        title.setText(setting.title)
        description.setText(setting.description)
        // Replaced on every bind, so a recycled holder opens the item it now shows.
        itemView.setOnClickListener { openSettingOnClick(this, setting, it) }
    }

    private fun openSettingOnClick(holder: SettingItemHolder, setting: SettingItem, view: View) {
        holder.m_adapter.openSettingScreen(view.context, setting.settingType)
    }
}
