/*
 * Extends TwsPreference so that, after its usual styling, the icon view is tinted with the theme's
 * icon tint color list.
 */
package sab.gt.shared.activity.config

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import androidx.preference.PreferenceViewHolder
import res.ColorIds
import app.shared.util.BaseUIUtil

public class TintedPreference(context: Context, attrs: AttributeSet?) : TwsPreference(context, attrs) {

    constructor(context: Context) : this(context, null)

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // Tinting is skipped when the bound layout has no android.R.id.icon view.
        holder.findViewById(android.R.id.icon)?.also {
            val qrIconIV = it as ImageView
            val tintColorList = BaseUIUtil.getThemeColorStateList(qrIconIV.getContext(), ColorIds.iconTint)
            qrIconIV.setImageTintList(tintColorList)
        }
    }

}
