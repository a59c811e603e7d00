/*
 * Base row holder whose bind does nothing by default, which leaves the footer untouched.
 */
package sab.gt.activity.config

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import sab.gt.activity.config.SettingsAdapter.SettingItem

abstract class SettingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    open fun bind(setting: SettingItem) {

    }
}
