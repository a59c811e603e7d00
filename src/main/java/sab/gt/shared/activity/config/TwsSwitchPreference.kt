/*
 * Open base of SSLSwitchPreference and RevertToLegacySwitchPreference that gives the compat switch
 * the shared styling: title in the theme's title color, wrapping to at most three lines with an
 * end ellipsis, and summary in the theme's summary color.
 */
package sab.gt.shared.activity.config

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.PreferenceViewHolder
import androidx.preference.SwitchPreferenceCompat
import res.ColorIds
import app.shared.util.BaseUIUtil

open class TwsSwitchPreference : SwitchPreferenceCompat {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context) : super(context, null)

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        // The cast expects a TextView with android.R.id.title in the bound layout.
        val titleTV = holder.findViewById(android.R.id.title) as TextView
        titleTV.setTextColor(BaseUIUtil.getViewThemeColor(titleTV, ColorIds.titleTextColor))
        titleTV.setSingleLine(false)
        titleTV.setEllipsize(TextUtils.TruncateAt.END)
        titleTV.setMaxLines(3)

        // And setting description color.
        val summaryTV = holder.findViewById(android.R.id.summary) as TextView
        summaryTV.setTextColor(BaseUIUtil.getViewThemeColor(summaryTV, ColorIds.summaryTextColor))
    }

}
