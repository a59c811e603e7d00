/*
 * List preference that copies the selected value into the row's current_value view, which must be
 * a TextView, each time its row is bound; with no selection that view keeps its earlier text.
 */
package sab.gt.impact.setting

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.ListPreference
import androidx.preference.PreferenceViewHolder
import sab.gt.app.R

class ImpactColorListPreference(context: Context, attrs: AttributeSet?) :
    ListPreference(context, attrs) {
    private var currentValue: String? = null


    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        this.currentValue = value

        if (this.currentValue != null) {
            val currentValueTextView =
                holder.findViewById(R.id.current_value)
            (currentValueTextView as TextView).text = this.currentValue
        }
    }
}
