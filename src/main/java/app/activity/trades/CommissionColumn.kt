/*
 * Defines a right-aligned table column whose cells show a trade's formatted commission. createCell
 * wraps each cell view in a CommissionViewHolder, and updateValue fills that holder's text view
 * from the TradeRow it is given.
 */
package app.activity.trades

import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.compat.AndroidResources
import sab.gt.app.R
import app.shared.ui.table.Column
import app.shared.ui.table.ColumnBase
import app.shared.ui.table.WidthsProvider
import app.tablemodel.ListItem
import orders.format.TradeColumnUtils
import utils.TextSpanUtils

class CommissionColumn() :Column(  15, Gravity.END, -1, AndroidResources.getString(R.string.COMM)), WidthsProvider {
    /**
     * Assigns the cell layout and the header layout resources this column uses.
     */
    init {
        this.actionId = R.layout.custom_commission_cell
        this.defaultIndex = R.layout.trades_new_header_cell
    }
    override fun getWidths(): Array<Int> = arrayOf(11,2,41)

    override fun createCell(view:View?): ColumnBase {
        return CommissionViewHolder(view)
    }

    companion object

    class CommissionViewHolder(val rootView:View?):ColumnBase(rootView) {
        val commissionView = rootView?.findViewById<TextView>(R.id.tvCommission)

        override fun updateValue(item: ListItem?) {
            // Items that are not a TradeRow, or rows without a trade, leave the cell's existing
            // text untouched.
            val trade = ((item as? TradeRow))?.trade
            trade?.let {
                var amountStr: CharSequence = TextSpanUtils.buildLinkText(trade.note, TradeColumnUtils.formatCommission(trade))
                commissionView?.let{
                    // Sell-side ("S") trades flagged zero-valued get a trailing asterisk. The
                    // String template turns the text into a plain String, so in this case any
                    // spans from buildLinkText are not kept.
                    if (trade.isZeroValued && trade.side == "S") {
                        amountStr = "$amountStr*"
                    }
                    it.text = amountStr
                }

            }
        }
    }
}
