/*
 * Gives the stock text-entry preference the same title and summary styling as TwsPreference: a
 * title in the theme's title color, wrapping to at most three lines with an end ellipsis, and a
 * summary in the theme's summary color.
 */
package sab.gt.shared.activity.config

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceViewHolder
import res.ColorIds
import app.shared.util.BaseUIUtil

public class TwsEditTextPreference : EditTextPreference {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context) : super(context, null)

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        val titleTV = holder.findViewById(android.R.id.title) as TextView
        titleTV.setTextColor(BaseUIUtil.getViewThemeColor(titleTV, ColorIds.titleTextColor))
        titleTV.setSingleLine(false)
        titleTV.setEllipsize(TextUtils.TruncateAt.END)
        // This follows setSingleLine(false), which lifts the line limit, so the three-line cap
        // must be set after it.
        titleTV.setMaxLines(3)

        // And setting description color.
        val summaryTV = holder.findViewById(android.R.id.summary) as TextView
        summaryTV.setTextColor(BaseUIUtil.getViewThemeColor(summaryTV, ColorIds.summaryTextColor))
    }
}
