/*
 * Shows two volume figures per row in one right-aligned column: the record's volume() and its
 * avgDailyVolume(). Each VolumeCellHolder holds its column and, on every updateCell, writes
 * getValue(item) into the first text view and the column's readVolume result into the second, so
 * both come from the same ListItem. getWidths lists both the VOLUME and AVG_DAILY_VOLUME fields.
 */
package app.impact.table

import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.compat.AndroidResources
import control.OrderTicket
import control.Record
import app.flags.MarketDataField
import sab.gt.app.R
import app.shared.ui.table.ColumnBase
import app.shared.ui.table.ColumnViewHolder
import app.shared.ui.table.RecordColumn2
import app.tablemodel.ListItem

class VolumeColumn(
    columnId: String,
    weight: Int
) : RecordColumn2(
    columnId,
    weight,
    Gravity.END,
    R.id.COLUMN_1,
    AndroidResources.getString(R.string.VOL_AVG_VOL)
) {
    class VolumeCellHolder(
        view: View,
        private val column: VolumeColumn,
        weight: Int
    ) : ColumnViewHolder(view, R.id.text1, weight) {
        private val titleView: TextView = view.findViewById(R.id.text1)
        private val valueView2: TextView = view.findViewById(R.id.text2)

        override fun getTicketText(record: OrderTicket): String {
            return column.formatValue(record) ?: ""
        }

        /**
         * Returns an empty string when the item yields no record, so readVolume's cast is reached
         * only with a non-null record.
         */
        private fun volumeText(item: ListItem?): String {
            val record = RecordColumn2.getRecord(item)
            return record?.let { column.readVolume(it) } ?: ""
        }

        override fun updateCell(rowIndex: Int, item: ListItem?) {
            titleView.text = getValue(item)
            valueView2.text = volumeText(item)
        }
    }

    init {
        setActionId(R.layout.impact_column_cell_double_noprivacy)
        setDefaultIndex(R.layout.impact_table_header_cell)
    }

    override fun bindHeader(text: TextView?) {
        if (text != null) {
            text.text = headerText
            text.gravity = gravity
        }
    }

    override fun getWidths(): Array<Int?> = arrayOf(MarketDataField.VOLUME, MarketDataField.AVG_DAILY_VOLUME)

    override fun formatValue(record: OrderTicket): String? {
        return (record as Record).volume()
    }

    /**
     * Private to the column but callable from the nested holder; a null or non-Record ticket fails
     * the cast and throws.
     */
    private fun readVolume(record: OrderTicket?): String? {
        return (record as Record).avgDailyVolume()
    }

    override fun createCell(view: View): ColumnBase {
        return VolumeCellHolder(view, this, weight)
    }
}
