/*
 * Gives the stock list preference the title and summary styling used by the other Tws preferences:
 * theme-colored title and summary text, with the title capped at three lines and ending in an
 * ellipsis.
 */
package sab.gt.shared.activity.config

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.ListPreference
import androidx.preference.PreferenceViewHolder
import res.ColorIds
import app.shared.util.BaseUIUtil

class TwsListPreference : ListPreference {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context) : super(context, null)

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        // Both casts expect the bound layout to contain TextViews with android.R.id.title and
        // android.R.id.summary.
        val titleTV = holder.findViewById(android.R.id.title) as TextView
        titleTV.setTextColor(BaseUIUtil.getViewThemeColor(titleTV, ColorIds.titleTextColor))
        titleTV.setSingleLine(false)
        titleTV.setEllipsize(TextUtils.TruncateAt.END)
        titleTV.setMaxLines(3)

        val summaryTV = holder.findViewById(android.R.id.summary) as TextView
        summaryTV.setTextColor(BaseUIUtil.getViewThemeColor(summaryTV, ColorIds.summaryTextColor))
    }
}
