/*
 * Shows one centered icon per table row, chosen from the record's impact-effect value, under a
 * localized header. EffectColumn supplies the field id, the value extraction and the layouts; each
 * EffectCell it creates pulls the row's record through RecordColumn2, asks its column for the
 * value and swaps the ImageView drawable.
 */
package app.contract4

import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.compat.AndroidResources
import control.OrderTicket
import control.Record
import app.flags.MarketDataField
import sab.gt.app.R
import app.shared.columnchooser.IconRegistry
import app.shared.ui.table.ColumnBase
import app.shared.ui.table.RecordColumn2
import app.tablemodel.ListItem
import text.CoreUtils

class EffectColumn(identifier: String, weight: Int) : RecordColumn2(identifier, weight, Gravity.CENTER,
    R.id.COLUMN_1, (AndroidResources.getString(R.string.IMPACT_EFFECT))) {

    override fun getFieldIds(): Array<Int?> = arrayOf(MarketDataField.IMPACT_EFFECT)

    /**
     * Casts to Record, so any other OrderTicket passed here fails with a ClassCastException.
     */
    override fun formatValue(record: OrderTicket) = (record as Record).impactEffect()

    init {
        setActionId(R.layout.impact_column_cell_icon)
        defaultIndex = R.layout.impact_table_header_cell
    }

    override fun createCell(view: View?): ColumnBase = EffectCell(view, this)

    override fun bindHeader(headerView: TextView?) {
        if (headerView != null) {
            headerView.text = headerText
            headerView.gravity = gravity
        }
    }

    class EffectCell(itemView: View?, val column: EffectColumn) : ColumnBase(itemView) {

        val iconView = itemView?.findViewById<ImageView?>(R.id.iconImageView)
        /**
         * The text view is blanked once here and never written afterwards, so the cell shows only
         * the icon.
         */
        val textView = itemView?.findViewById<TextView?>(R.id.TEXT).apply { this?.text = "" }

        override fun updateValue(row: ListItem?) {
            val record = RecordColumn2.getRecord(row)

            // A row with no record yields a null value, which takes the clearing branch below.
            val value = if (record != null) column.formatValue(record) else null

            // A drawable is looked up only when CoreUtils.isNotBlank(value) is true; in every other
            // case the icon is cleared.
            iconView?.setImageDrawable(if (CoreUtils.isNotBlank(value)) IconRegistry.getDrawable(iconView.context, value) else null)
        }
    }
}
