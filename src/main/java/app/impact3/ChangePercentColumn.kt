/*
 * Defines a centred change-percent column whose formatValue reads the percentage from a Record.
 * The cell shows that text, then picks a background drawable and an accessibility description from
 * the same value. Sorting uses the double comparator, and the column requests one market data
 * field.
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
import app.shared.ui.table.ColumnBase
import app.shared.ui.table.RecordCellColumn
import app.shared.ui.table.RecordColumn2
import app.shared.util.BaseUIUtil
import app.sorting.ValueComparator
import app.tablemodel.ListItem
import text.CoreUtils

class ChangePercentColumn(key: String?, columnId: Int) : RecordColumn2(
    key,
    columnId,
    Gravity.CENTER,
    R.id.COLUMN_1,
    *arrayOf<String>(AndroidResources.getString(R.string.GLOBAL_CHANGE_PCT))
) {
    class ChangePercentCell(view: View?, private val column: ChangePercentColumn, weight: Int) :
        RecordCellColumn(view, R.id.TEXT, weight) {
        override fun formatRecord(record: Record?): String? {
            // A null record shows an empty string rather than null.
            if (record != null) {
                return column.formatValue(record)
            }
            return ""
        }

        /**
         * Returns 0, meaning no icon, for null text or for text that isPositiveOrNonNumeric
         * accepts. Otherwise it returns the negative drawable when isNegative holds and the
         * positive drawable in every other case.
         */
        private fun pickChangeIcon(s: String?): Int {
            if (s != null && !BaseUIUtil.isPositiveOrNonNumeric(s))
                return if (BaseUIUtil.isNegative(s)) R.drawable.impact_quotes_negative else R.drawable.impact_quotes_positive
            else
                return 0
        }

        @Suppress("DEPRECATION")
        override fun updateCell(index: Int, tableRow: ListItem) {
            // The base update runs first; the icon logic then reads the value from the row again
            // through getValue.
            super.updateCell(index, tableRow)
            val text = getValue(tableRow)
            val icon = this.pickChangeIcon(text)
            if (icon != 0) {
                valueView.setBackgroundResource(icon)
            } else {
                // A zero result removes any background left by an earlier value.
                valueView.setBackgroundDrawable(null)
            }
            // Blank text clears the description; otherwise it is the localized label, a space and
            // the value.
            valueView.setContentDescription(if (CoreUtils.isNotBlank(text)) AndroidResources.getString(R.string.CHANGE_PERCENT) + " " + text else null)
        }

        override fun isColorAdjustable(): Boolean {
            return false
        }
    }

    init {
        actionId = R.layout.impact_change_column_cell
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
        return arrayOf<Int?>(MarketDataField.FieldId2)
    }

    /**
     * Callers must pass a Record; any other OrderTicket makes the cast throw ClassCastException.
     */
    override fun formatValue(record: OrderTicket): String? {
        return (record as Record).changePercent()
    }

    override fun createCell(view: View?): ColumnBase {
        return ChangePercentCell(view, this, this.weight)
    }
}
