/*
 * A setting view holder built by inflating the given layout into parent, with a config key derived
 * from the app config version.
 */
package app.settings

import android.view.ViewGroup
import sab.gt.activity.config.SettingViewHolder
import app.shared.persistent.AppConfig
import app.shared.util.BaseUIUtil
import utils.inflate

abstract class BaseConfigPanel(parent: ViewGroup, layoutId: Int) :
    SettingViewHolder(parent.inflate(layoutId)) {

    fun getConfigKey() = AppConfig.instance.version + BaseUIUtil.getEmptyString()
}
