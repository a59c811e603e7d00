/*
 * Base for the impact settings screens: it creates a SettingLogic for the fragment when
 * preferences are built, lets that logic build dialog 129, and swaps in an adapter that allows
 * dividers around every row that is not a group.
 */
package sab.gt.impact.setting

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceGroupAdapter
import androidx.preference.PreferenceScreen
import androidx.preference.PreferenceViewHolder
import androidx.recyclerview.widget.RecyclerView
import sab.gt.activity.config.BaseCommonSettingFragment
import impact.settings.SettingLogic

abstract class BaseImpactSettingFragment : BaseCommonSettingFragment() {

    /**
     * Assigned in onCreatePreferences; reading it earlier throws, so subclasses must call super
     * before using it.
     */
    lateinit var m_logic: SettingLogic

    override fun onCreatePreferences(bundle: Bundle?, rootKey: String?) {
        m_logic = SettingLogic(this)
    }

    override fun onCreateDialog(id: Int, args: Bundle?, activity: Activity): Dialog? {
        // 129 is the dialog id served by the setting logic.
        return if (id == 129) {
            m_logic.createDialog(activity)
        } else {
            null
        }
    }

    override fun onCreateAdapter(screen: PreferenceScreen): RecyclerView.Adapter<*> {
        return PreferenceAdapter(screen)
    }

    class PreferenceAdapter(screen: PreferenceScreen) : PreferenceGroupAdapter(screen) {
        override fun onBindViewHolder(holder: PreferenceViewHolder, position: Int) {
            super.onBindViewHolder(holder, position)
            // Group rows such as categories keep the default divider behaviour; every other row
            // allows dividers on both sides.
            if (getItem(position) !is PreferenceGroup) {
                holder.setDividerAllowedAbove(true)
                holder.setDividerAllowedBelow(true)
            }
        }
    }
}
