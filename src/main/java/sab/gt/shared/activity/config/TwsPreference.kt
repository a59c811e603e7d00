/*
 * Base preference that applies a custom widget layout, theme-colored title and summary text, and a
 * lock indicator shown when LockedIntroDescriptor reports the feature enabled for deviceKey. When
 * deviceKey passes CoreUtils.isNotBlank, a click also opens the manage-devices screen and rebinds
 * this preference so the indicator is recomputed.
 */
package sab.gt.shared.activity.config

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import app.intro.LockedIntroDescriptor
import res.ColorIds
import res.LayoutIds
import res.ViewIds
import app.shared.util.BaseUIUtil
import app.config.AppServices
import text.CoreUtils

open class TwsPreference : Preference {
    /**
     * When CoreUtils.isNotBlank rejects this value, clicks keep only the default Preference
     * handling.
     */
    var deviceKey: String? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs){
        setWidgetLayoutResource(LayoutIds.preferenceWidget)
    }

    constructor(context: Context) : super(context, null) {
        setWidgetLayoutResource(LayoutIds.preferenceWidget)
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        val titleTV = holder.findViewById(android.R.id.title) as TextView
        titleTV.setTextColor(BaseUIUtil.getViewThemeColor(titleTV, ColorIds.titleTextColor))
        titleTV.setSingleLine(false)
        titleTV.setEllipsize(TextUtils.TruncateAt.END)
        titleTV.setMaxLines(3)

        // And setting description color.
        val summaryTV = holder.findViewById(android.R.id.summary) as TextView
        summaryTV.setTextColor(BaseUIUtil.getViewThemeColor(summaryTV, ColorIds.summaryTextColor))

        // The bound views must include ViewIds.lockIndicator; GONE rather than INVISIBLE frees its
        // space.
        holder.findViewById(ViewIds.lockIndicator).setVisibility(
                if (LockedIntroDescriptor.isFeatureEnabled(this.deviceKey)) View.VISIBLE else View.GONE
        )
    }


    public override fun onClick() {
        super.onClick()
        if (CoreUtils.isNotBlank(deviceKey)) {
            context.startActivity(Intent(context, AppServices.activityRegistry().manageDevicesClass()))
            // Triggers a rebind, so onBindViewHolder re-evaluates the lock indicator.
            notifyChanged()
        }
    }
}
