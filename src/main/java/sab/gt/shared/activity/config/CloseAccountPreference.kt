/*
 * Shows a plain preference whose title is drawn in the theme's close-account color and may wrap to
 * three lines before ending in an ellipsis.
 */
package sab.gt.shared.activity.config

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import res.ColorIds
import app.shared.util.BaseUIUtil

class CloseAccountPreference(context: Context, attrs: AttributeSet?) : Preference(context, attrs) {
    constructor(context: Context) : this(context, null)

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        // The cast expects the bound layout to hold a TextView with android.R.id.title.
        val titleTV = holder.findViewById(android.R.id.title) as TextView
        titleTV.setTextColor(BaseUIUtil.getViewThemeColor(titleTV, ColorIds.closeAccountTextColor))
        titleTV.setSingleLine(false)
        titleTV.setEllipsize(TextUtils.TruncateAt.END)
        titleTV.setMaxLines(3)
    }

}
