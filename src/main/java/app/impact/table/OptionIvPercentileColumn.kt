/*
 * Shows a record's option IV percentile as a right-aligned table column whose header and cells use
 * the impact table layouts. createCell builds a PercentileCellHolder that keeps a reference to the
 * column. A cell's ticket text therefore comes from the column's formatValue, which reads
 * optionIvPercentile() from the record.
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

class OptionIvPercentileColumn(
    columnId: String,
    weight: Int
) : RecordColumn2(
    columnId,
    weight,
    Gravity.END,
    R.id.COLUMN_1,
    AndroidResources.getString(R.string.OPTION_IV_PERCENTILE_)
) {
    class PercentileCellHolder(
        view: View,
        private val column: OptionIvPercentileColumn,
        weight: Int
    ) : ColumnViewHolder(view, R.id.text1, weight) {

        /**
         * Clears the second text view once here, because updateValue never writes to it.
         */
        init {
            view.findViewById<TextView>(R.id.text2).text = ""
        }

        override fun getTicketText(record: OrderTicket): String {
            // Falls back to an empty string when the record gives no percentile value.
            return column.formatValue(record) ?: ""
        }

        override fun updateValue(item: ListItem?) {
            // The secondary text stays empty
        }

        fun supportsPrivacyMode(): Boolean = false
    }

    init {
        setActionId(R.layout.impact_column_cell_double_noprivacy)
        setDefaultIndex(R.layout.impact_table_header_cell)
    }

    /**
     * A null header view is skipped; otherwise it gets the column title and the column's END
     * gravity.
     */
    override fun bindHeader(text: TextView?) {
        if (text != null) {
            text.text = headerText
            text.gravity = gravity
        }
    }

    /**
     * Returns only the OPT_IMPL_VOL field, although the cell text comes from optionIvPercentile().
     */
    override fun getWidths(): Array<Int?> = arrayOf(MarketDataField.OPT_IMPL_VOL)

    override fun formatValue(record: OrderTicket): String? {
        // Assumes every record given to this column is a Record; any other OrderTicket throws a
        // cast exception.
        return (record as Record).optionIvPercentile()
    }

    override fun createCell(view: View): ColumnBase {
        return PercentileCellHolder(view, this, weight)
    }
}
