/*
 * Defines a right-aligned last-price column whose formatValue reads the last price from a Record.
 * Each cell decorates the value with pips, binds it through the base holder, colors it by sign and
 * gives it an accessibility description. The column sorts with the double comparator and requests
 * one market data field.
 */
package app.impact3

import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.compat.AndroidResources
import control.OrderTicket
import control.Record
import app.flags.MarketDataField
import sab.gt.app.R
import app.shared.ui.table.CellDecorations
import app.shared.ui.table.ColumnBase
import app.shared.ui.table.ColumnViewHolder
import app.shared.ui.table.RecordColumn2
import app.shared.ui.table.ColorizedColumn
import app.sorting.ValueComparator
import app.tablemodel.ListItem
import text.CoreUtils

class LastPriceColumn(key: String?, columnId: Int) : RecordColumn2(
    key,
    columnId,
    Gravity.END,
    R.id.COLUMN_1,
    *arrayOf<String>(AndroidResources.getString(R.string.LAST_PRICE))
) {
    class LastPriceCell(view: View?, private val column: LastPriceColumn, weight: Int) :
        ColumnViewHolder(view, R.id.TEXT, weight) {
        override fun bindItem(row: ListItem?, position: Int) {
            // Pip decoration is applied from the row's group column and current value before the
            // base binding runs.
            CellDecorations.applyPips(ColorizedColumn.asGroupColumn(row), getValueView(), getValue(row))
            super.bindItem(row, position)
            val text = getValue(row)
            // The description is the localized last-price label, a space and the value, or null
            // when the value is blank.
            getValueView().setContentDescription(if (CoreUtils.isNotBlank(text)) AndroidResources.getString(R.string.LAST_PRICE) + " " + text else null)
        }

        override fun getTicketText(ticket: OrderTicket?): String? {
            // A null ticket yields an empty string, not null.
            return if (ticket != null) column.formatValue(ticket) else ""
        }

        override fun isColorBySign(): Boolean {
            return true
        }

        override fun isColorAdjustable(): Boolean {
            return false
        }
    }

    init {
        actionId = R.layout.impact_column_cell
        setDefaultIndex(R.layout.impact_table_header_cell)
        sortOrder = ValueComparator.DOUBLE_ORDER
    }

    override fun bindHeader(view: TextView?) {
        if (view != null) {
            view.setText(headerText)
            view.gravity = gravity
        }
    }

    override fun getWidths(): Array<Int?> {
        return arrayOf<Int?>(MarketDataField.FieldId0)
    }

    override fun formatValue(record: OrderTicket): String? {
        // Only Record tickets are accepted; any other OrderTicket type fails the cast.
        return (record as Record).lastPrice()
    }

    override fun createCell(view: View?): ColumnBase {
        return LastPriceCell(view, this, this.weight)
    }
}
