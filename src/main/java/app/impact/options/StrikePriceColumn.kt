/*
 * Options-chain column that shows each row's strike price with its currency, and tints a
 * surrounding container when the row's position value is positive. The column's own value is the
 * Record's position value, requested through the POSITION field. The holder reads strike and
 * currency from the OptionRow behind a LoginListItem, and uses getTicketText only to choose the
 * tint.
 */
package app.impact.options

import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.compat.AndroidResources
import control.OrderTicket
import control.Record
import app.flags.MarketDataField
import portfolio.PositionUtils
import sab.gt.app.R
import app.shared.ui.table.ColumnBase
import app.shared.ui.table.ColumnViewHolder
import app.shared.ui.table.RecordColumn2
import app.shared.util.BaseUIUtil
import app.shared.util.OrderPolicy
import app.tablemodel.ListItem
import app.tablemodel.LoginListItem

internal class StrikePriceColumn(label: String, weight: Int) :
    RecordColumn2(label, weight, Gravity.START, R.id.COLUMN_1, *arrayOf<String>(AndroidResources.getString(R.string.STRIKE_PRICE))) {

    init {
        actionId = R.layout.impact_strike_price_column_cell
        defaultIndex = R.layout.impact_symbol_header_cell
    }


    override fun bindHeader(v: TextView?) {
        if (v != null) {
            v.text = headerText
            v.gravity = gravity
        }
    }

    override fun getFieldIds(): Array<Int?> = arrayOf<Int?>(MarketDataField.POSITION)

    override fun formatValue(record: OrderTicket): String {
        // no position value (none held, or no quote yet): empty, as the row's tint reads it
        return (record as Record).positionValue ?: ""
    }

    override fun createCell(v: View?): ColumnBase {
        return StrikePriceHolder(v, this, weight)
    }

    internal class StrikePriceHolder(p: View?, val column: StrikePriceColumn, weight: Int) :
        ColumnViewHolder(p, R.id.TEXT, weight) {
        private val itemView: View?
        private val askBackgroundColor: Int
        private val transparentColor: Int
        private val contentView: View?

        override fun getTicketText(data: OrderTicket?): String? {
            return if (data != null) column.formatValue(data) else ""
        }

        override fun updateCell(position: Int, data: ListItem?) {
            // Rows of any other type are not bound at all.
            if (data is LoginListItem) {
                // Requires every LoginListItem in this column to wrap an
                // ImpactOptionChainSubscription.OptionRow; any other source throws
                // ClassCastException.
                val optionRow = data.getSource() as ImpactOptionChainSubscription.OptionRow
                val strike = optionRow.strike
                val currency = optionRow.currency

                textView.setText(OrderPolicy.formatAmountWithCurrency(strike, currency))

                if (contentView != null) {
                    val positionValue = getTicketText(data.record())
                    // The color is set in both branches, so a reused view never keeps the tint of
                    // an earlier row.
                    val backgroundColor = if (PositionUtils.isPositive(positionValue)) askBackgroundColor else transparentColor

                    contentView.setBackgroundColor(backgroundColor)
                }
            }
        }

        override fun isSelectable(): Boolean {
            return false
        }

        override fun isExpandable(): Boolean {
            return false
        }

        init {
            itemView = p
            askBackgroundColor = BaseUIUtil.getViewThemeColor(itemView, R.attr.impact_ask_background)
            transparentColor = AndroidResources.getColor(R.color.transparent_black)
            // CONTENT is looked up among the cell's ancestors, so the tint covers an enclosing
            // container. When no such view is found, tinting is skipped.
            contentView = BaseUIUtil.findViewInAncestors(itemView, R.id.CONTENT)
        }
    }
}
