/*
 * Shows an option's break-even value for the selected ask or bid mode, with a second line of
 * break-even details. BreakEvenColumn reads the value and the details from the Record according to
 * selectedIndex. BreakEvenCell prefixes the value with the row's currency, writes both lines into
 * a two-text layout, and hides both lines whenever the main value is blank. updateCell sets
 * itemKey from the row's OptionRow before it reads the value, so the currency matches the row
 * being bound.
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
import app.shared.ui.table.ColumnViewHolder
import app.shared.ui.table.RecordColumn2
import app.shared.util.BaseUIUtil
import app.shared.util.OrderPolicy
import app.tablemodel.ListItem
import app.tablemodel.LoginListItem
import text.CoreUtils

class BreakEvenColumn(key: String?, id: Int) : RecordColumn2(
    key, id, Gravity.START,
    R.id.COLUMN_1,
    *arrayOf(AndroidResources.getString(R.string.BREAK_EVEN), AndroidResources.getString(R.string.BREAK_EVEN))
) {

    /**
     * Binds R.id.text1 as the value view and also keeps direct references to text1 and text2 for
     * the two lines.
     */
    class BreakEvenCell(view: View?, @JvmField val column: BreakEvenColumn, width: Int) :
        ColumnViewHolder(
            view, R.id.text1,
            width
        ) {
        @JvmField
        val primaryText: TextView? = view?.findViewById<TextView>(R.id.text1)
        @JvmField
        val secondaryText: TextView? = view?.findViewById<TextView>(R.id.text2)

        /**
         * Holds the currency of the last LoginListItem row bound. It is kept, not cleared, when a
         * row of another type is bound.
         */
        @JvmField
        var itemKey: String? = null

        /**
         * A null item gives "". Otherwise the mode's break-even value is formatted with itemKey as
         * the currency.
         */
        override fun getTicketText(item: OrderTicket?): String? {
            return if (item != null) OrderPolicy.formatAmountWithCurrency(column.formatValue(item), itemKey) else ""
        }

        /**
         * Reads the record from the row and returns the details text for the current mode, or ""
         * when the row has no record.
         */
        fun getOtherText(tableRow: ListItem?): String? {
            val item = RecordColumn2.getRecord(tableRow)
            return (if (item != null) column.getBreakEvenAltText(item) else "")
        }

        override fun updateCell(position: Int, tableRow: ListItem) {
            if (tableRow is LoginListItem) {
                val source: Any? = tableRow.source
                itemKey = (source as ImpactOptionChainSubscription.OptionRow).currency
            }

            val text1 = getValue(tableRow)
            val text2 = getOtherText(tableRow)

            primaryText?.setText(CoreUtils.sanitize(text1))
            secondaryText?.setText(CoreUtils.sanitize(text2))
            // Both lines follow the main value's visibility.
            BaseUIUtil.setVisibleOrGone(primaryText, CoreUtils.isNotBlank(text1))
            BaseUIUtil.setVisibleOrGone(secondaryText, CoreUtils.isNotBlank(text1))
        }
    }

    init {
        setActionId(R.layout.impact_column_cell_break_even)
        setDefaultIndex(R.layout.impact_table_header_cell)
    }

    override fun bindHeader(view: TextView?) {
        if (view != null) {
            view.text = headerText
            view.gravity = gravity
        }
    }

    /**
     * Lists the break-even field, its ask, bid and details variants, and the underlying price,
     * whatever mode is selected.
     */
    override fun getWidths(): Array<Int?> {
        return arrayOf<Int?>(
            MarketDataField.BREAK_EVEN,
            MarketDataField.BREAK_EVEN_ASK,
            MarketDataField.BREAK_EVEN_BID,
            MarketDataField.BREAK_EVEN_DETAILS,
            MarketDataField.UNDERLYING_PRICE
        )
    }

    override fun formatValue(item: OrderTicket): String {
        val r = item as Record
        val selectedIndex = selectedIndex
        // Any index other than ask or bid mode yields an empty string, as does a value the record doesn't have (yet).
        return if (selectedIndex == ImpactOptionChainFragment.ASK_MODE) r.breakEvenAsk() ?: ""
        else if (selectedIndex == ImpactOptionChainFragment.BID_MODE) r.breakEvenBid() ?: "" else ""
    }

    /**
     * Mirrors formatValue but returns the details text: for example, BID_MODE returns
     * breakEvenBidDetails(), a null result becomes "", and any other index gives "".
     */
    fun getBreakEvenAltText(item: OrderTicket): String {
        val r = item as Record
        val selectedIndex = selectedIndex

        return if (selectedIndex == ImpactOptionChainFragment.ASK_MODE) r.breakEvenAskDetails() ?: ""
        else if (selectedIndex == ImpactOptionChainFragment.BID_MODE) r.breakEvenBidDetails() ?: "" else ""
    }

    override fun createCell(cellView: View?): ColumnBase {
        // The column's weight becomes the cell width.
        return BreakEvenCell(cellView, this, weight)
    }
}
