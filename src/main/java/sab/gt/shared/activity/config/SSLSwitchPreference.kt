/*
 * Shows a styled switch preference whose switch widget is disabled each time it is bound, so the
 * switch view itself does not respond to input.
 */
package sab.gt.shared.activity.config

import android.content.Context
import android.util.AttributeSet
import androidx.preference.PreferenceViewHolder
import res.ViewIds

class SSLSwitchPreference : TwsSwitchPreference {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context) : super(context, null)

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val imprSwitch = holder.findViewById(ViewIds.switchWidget)
        imprSwitch.setEnabled(false)
    }
}
