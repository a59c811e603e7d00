/*
 * Wraps a row view holding a label and a value text view, and fills them with one pair. The value
 * is bidi-wrapped so that mixed-direction text keeps its order.
 */
package sab.gt.activity.orders.posttrade

import android.view.View
import android.widget.TextView
import app.shared.util.BaseUIUtil
import sab.gt.app.R

internal class LabelValueRow(
    val view: View
) {
    private val labelView: TextView = view.findViewById(R.id.tvLabel)
    private val valueView: TextView = view.findViewById(R.id.tvValue)

    fun bind(label: String, value: String) {
        labelView.text = label
        valueView.text = BaseUIUtil.bidiWrapDefault(value)
    }
}
