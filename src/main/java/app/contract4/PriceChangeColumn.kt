/*
 * Shows a right-aligned price and its change in two text views of each row. PriceChangeColumn
 * reads both values from the row's Record. Each PriceChangeCell picks a display case from the
 * inherited value type, colors the price with the adjusted color and the change by its own sign,
 * then writes both sanitized texts.
 */
package app.contract4

import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.compat.AndroidResources
import app.config.AppServices
import control.OrderTicket
import control.Record
import app.flags.MarketDataField
import sab.gt.app.R
import app.shared.ui.table.CellDecorations
import app.shared.ui.table.ColorizedColumn
import app.shared.ui.table.ColumnBase
import app.shared.ui.table.ColumnViewHolder
import app.shared.ui.table.RecordColumn2
import app.sorting.ValueComparator
import app.tablemodel.ListItem
import text.CoreUtils

class PriceChangeColumn : RecordColumn2 {

    constructor(identifier: String, weight: Int) : super(identifier, weight, Gravity.END,
            R.id.COLUMN_1, (AndroidResources.getString(R.string.IMPACT_PRICE_CHANGE))) {
        setActionId(R.layout.impact_column_cell_double_noprivacy)
        defaultIndex = R.layout.impact_table_header_cell
        sortOrder = ValueComparator.DOUBLE_ORDER
    }

    /**
     * Same setup as the first constructor, but the header titles come from the caller instead of
     * the localized price-change string.
     */
    constructor(identifier: String, weight: Int, vararg titles: String?) : super(identifier, weight, Gravity.END,
        R.id.COLUMN_1, *titles) {
        setActionId(R.layout.impact_column_cell_double_noprivacy)
        defaultIndex = R.layout.impact_table_header_cell
        sortOrder = ValueComparator.DOUBLE_ORDER
    }

    /**
     * Lists both fields the cell reads: price for formatValue and change for changeText.
     */
    override fun getFieldIds(): Array<Int?> = arrayOf(MarketDataField.PRICE, MarketDataField.CHANGE)

    override fun formatValue(record: OrderTicket) = (record as Record).getValue()

    fun changeText(record: OrderTicket) = (record as Record).getChange()

    override fun createCell(view: View?): ColumnBase = PriceChangeCell(view, this, weight)

    override fun bindHeader(headerView: TextView?) {
        if (headerView != null) {
            headerView.text = headerText
            headerView.gravity = gravity
        }
    }

    class PriceChangeCell(itemView: View?, val column: PriceChangeColumn, weight: Int)
        : ColumnViewHolder(itemView, R.id.text1, weight) {
        val priceView = itemView?.findViewById<TextView?>(R.id.text1)
        val changeView = itemView?.findViewById<TextView?>(R.id.text2)

        /**
         * A null record gives an empty string instead of null.
         */
        override fun getTicketText(record: OrderTicket?): String? = if (record != null) column.formatValue(record) else ""

        /**
         * Same rule for the change: a row without a record gives an empty string, which the color
         * lookup and sanitize below then receive.
         */
        fun rowChangeText(row: ListItem?): String? = RecordColumn2.getRecord(row).let { if (it != null) column.changeText(it) else "" }

        override fun updateCell(position: Int, tableRow: ListItem) {
            val valueType = getValueType(tableRow)
            val valueColor = getAdjustedColor(tableRow, valueType)
            // Case order matters: value type 2 with a blank value shows the "???" placeholder,
            // type 4 blanks both views, and every other type, including 2 with a present value,
            // falls to the full rendering.
            when {
                // CoreUtils.isNotBlank is true when the text is present (the project's reading).
                (valueType == 2) && !CoreUtils.isNotBlank(getValue(tableRow)) -> {
                    priceView?.text = "???"
                    changeView?.text = ""
                }
                (valueType == 4) -> {
                    priceView?.text = ""
                    changeView?.text = ""
                }
                else -> {
                    // Pips are applied to the price view first; the plain text is written at the
                    // end of this branch.
                    CellDecorations.applyPips(ColorizedColumn.asGroupColumn(tableRow), priceView, getValue(tableRow))
                    priceView?.setTextColor(valueColor)
                    changeView?.setTextColor(when (valueType) {
                        // Value type 6 draws the change in the same adjusted color as the price
                        // instead of coloring it by its sign.
                        6 -> valueColor
                        // The change's sign picks the color; no sign gives the primary text color.
                        else -> AppServices.valueColors().colorFor(rowChangeText(tableRow), getViewContext())
                    })
                    priceView?.text = CoreUtils.sanitize(getValue(tableRow))
                    changeView?.text = CoreUtils.sanitize(rowChangeText(tableRow))
                }
            }
        }
    }
}
