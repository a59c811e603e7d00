/*
 * Shows an option row's ask price or bid price, depending on the column's selected index, in a
 * cell with a bubble background. AskBidPriceColumn picks the raw value from the Record.
 * AskBidPriceCell adds the currency of the row's OptionRow to that value, then chooses the text
 * color and the bubble drawable from the same selected index and from the row's isModified flag.
 * updateCell stores the row's currency in itemKey before getBackgroundResource formats the row, so
 * the bubble is decided on the current row's text.
 */
package app.impact.options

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
import app.shared.util.OrderPolicy
import app.tablemodel.ListItem
import app.tablemodel.LoginListItem
import text.CoreUtils

/**
 * Two header strings are spread into the vararg: the ask title first, then the bid title.
 */
class AskBidPriceColumn(key: String?, id: Int) : RecordColumn2(
    key, id, Gravity.CENTER,
    R.id.COLUMN_1,
    *arrayOf(AndroidResources.getString(R.string.ASK_PRICE), AndroidResources.getString(R.string.BID_PRICE))
) {

    class AskBidPriceCell(
        @JvmField val cellView: View?,
        @JvmField val column: AskBidPriceColumn, width: Int
    ) : RecordCellColumn(cellView, R.id.TEXT, width) {

        /**
         * Holds the currency of the last LoginListItem row bound. It stays null until such a row
         * arrives, and it is not reset when a row of another type is bound.
         */
        @JvmField
        var itemKey: String? = null
        /**
         * The three theme colors are resolved once from cellView, when the cell is built, and
         * reused for every row.
         */
        @JvmField
        val blueColor = BaseUIUtil.getViewThemeColor(cellView, R.attr.impact_blue)

        @JvmField
        val redColor = BaseUIUtil.getViewThemeColor(cellView, R.attr.impact_red)

        @JvmField
        val onPrimaryColor = BaseUIUtil.getViewThemeColor(cellView, R.attr.colorOnPrimary)

        /**
         * A null record gives "". Otherwise the mode's price is passed with itemKey as the
         * currency, so the result depends on the last updateCell call.
         */
        override fun formatRecord(r: Record?): String {
            return if (r != null) OrderPolicy.formatAmountWithCurrency(
                column.formatValue(r),
                itemKey
            ) else ""
        }

        // Bubble background for rows that have a price, in ask or bid style.
        fun getBackgroundResource(tableRow: ListItem): Int {
            val r = RecordColumn2.getRecord(tableRow) as Record
            val text = formatRecord(r)
            // A bubble is returned only when CoreUtils.isNotBlank is true for the formatted text; 0
            // means no background.
            return if (CoreUtils.isNotBlank(text)) {
                // For example, in ASK_MODE a modified row gets impact_bubble_ask_selected and an
                // unmodified row gets impact_bubble_ask. Any other index falls to the bid
                // drawables.
                if (column.getSelectedIndex() == ImpactOptionChainFragment.ASK_MODE) {
                    if (tableRow.isModified) R.drawable.impact_bubble_ask_selected else R.drawable.impact_bubble_ask
                } else {
                    if (tableRow.isModified) R.drawable.impact_bubble_bid_selected else R.drawable.impact_bubble_bid
                }
            } else 0
        }

        /**
         * Color never follows the sign of the value. getDefaultColor decides it alone.
         */
        override fun isColorBySign(): Boolean {
            return false
        }

        override fun isColorAdjustable(): Boolean {
            return false
        }

        /**
         * A modified row takes onPrimaryColor, which goes with the _selected bubble it gets.
         * Otherwise ASK_MODE gives blue and any other index gives red.
         */
        override fun getDefaultColor(tableRow: ListItem): Int {
            return if (tableRow.isModified) onPrimaryColor else if (column.getSelectedIndex() == ImpactOptionChainFragment.ASK_MODE) blueColor else redColor
        }

        override fun updateCell(position: Int, tableRow: ListItem) {
            if (tableRow is LoginListItem) {
                val source: Any? = tableRow.source
                itemKey = (source as ImpactOptionChainSubscription.OptionRow).currency
            }

            super.updateCell(position, tableRow)
            val bgResId = getBackgroundResource(tableRow)
            // Passing null clears a bubble left on this value view by an earlier update once the
            // text turns blank.
            if (bgResId != 0) getValueView().setBackgroundResource(bgResId)
            else getValueView().setBackgroundDrawable(null)
        }
    }

    init {
        // setActionId receives the cell layout and setDefaultIndex receives the header layout.
        setActionId(R.layout.impact_change_column_cell)
        setDefaultIndex(R.layout.impact_table_header_cell)
    }

    override fun bindHeader(view: TextView?) {
        if (view != null) {
            view.text = headerText
            view.gravity = gravity
        }
    }

    /**
     * Returns both price fields whatever the selected mode is.
     */
    override fun getWidths(): Array<Int?> {
        return arrayOf<Int?>(MarketDataField.BID_PRICE, MarketDataField.ASK_PRICE)
    }

    override fun formatValue(item: OrderTicket): String {
        val r = item as Record
        val selectedIndex = selectedIndex
        // Any index other than ask or bid mode yields an empty string, as does a value the record doesn't have (yet).
        return if (selectedIndex == ImpactOptionChainFragment.ASK_MODE) r.askPrice() ?: ""
        else if (selectedIndex == ImpactOptionChainFragment.BID_MODE) r.bidPrice() ?: "" else ""
    }

    /**
     * The column's weight becomes the cell width.
     */
    override fun createCell(cellView: View?): ColumnBase {
        return AskBidPriceCell(cellView, this, weight)
    }
}
