/*
 * Defines a left-aligned table column whose cells describe a trade. Each cell has a bold title
 * followed by smaller symbol text, a status line, a details line and an optional short
 * description. updateValue reads the TradeRow's trade and title and builds the header spans, then
 * delegates to updateDetails. updateDetails assembles the source, a coloured side label, the text
 * or route, and the price into one SpannableStringBuilder. updateValue writes nothing when the
 * item has no trade or the view has no context.
 */
package app.activity.trades

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.compat.AndroidResources
import app.contract2.SecType
import control.SecurityEventType
import rentenex.TradeRecord
import orders.format.TradeColumnUtils
import sab.gt.app.R
import app.shared.persistent.AppConfig
import app.shared.ui.table.Column
import app.shared.ui.table.ColumnBase
import app.shared.ui.table.WidthsProvider
import app.shared.util.BaseUIUtil
import app.tablemodel.ListItem
import text.CoreUtils
import utils.TextSpanUtils

class TradeDetailsColumn() :
        Column(50, Gravity.START, -1,AndroidResources.getString(R.string.TRADE)), WidthsProvider {

    init {
        this.actionId = R.layout.custom_trade_details_cell
        this.defaultIndex = R.layout.trades_new_header_cell
    }

    override fun getWidths(): Array<Int> = arrayOf(6,1,17,10,18,2,5,12,63,39,37)

    override fun createCell(view:View?):ColumnBase {
        return TradeDetailsViewHolder(view)
    }

    companion object

    class TradeDetailsViewHolder(val itemView:View?):ColumnBase(itemView) {
        val exchangeView: TextView? = itemView?.findViewById(R.id.tvSymbExch)
        val detailsView: TextView? = itemView?.findViewById(R.id.tvTradeDetailsAndDescription)
        val shortDescriptionView: TextView? = itemView?.findViewById(R.id.tvShortOrderDescription)
        val extPosHolderView: TextView? = itemView?.findViewById(R.id.ext_pos_holder)

        override fun updateValue(item: ListItem?) {
            val tradeRow = ((item as? TradeRow))
            val trade = tradeRow?.trade

            trade?.let{

        // return@let exits only the let block. With no context, no part of the cell is updated.
        val context = this.itemView?.context?:return@let

        val symbolText = BaseUIUtil.getExchangeForDisplay(context,SecType.fromCode(it.currency),it.symbol,it.rawQuantity,it.tradeId)

        // notNull gives a non-null title whose length bounds the spans. For example, with title
        // "ABC" the bold span covers 0 to 3, and the space plus the symbol text get 0.7 relative
        // size from 3 to the end.
        val cleanTitle = CoreUtils.notNull(tradeRow?.title)
        val symbolAndTitle = SpannableStringBuilder(cleanTitle).append(" ").append(symbolText)

        symbolAndTitle.setSpan(StyleSpan(Typeface.BOLD), 0, cleanTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        symbolAndTitle.setSpan(RelativeSizeSpan(0.7f), cleanTitle.length, symbolAndTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        exchangeView?.text = BaseUIUtil.bidiWrapDefault(symbolAndTitle)

        BaseUIUtil.setStatusText(extPosHolderView, it.model)

        updateDetails(it)

        val quantity = it.quantity

        // An empty or whitespace-only quantity hides this line entirely.
        shortDescriptionView?.let{ it.text = quantity ?: "" }
        shortDescriptionView?.visibility = if (CoreUtils.isNotBlank(quantity)) View.VISIBLE else View.GONE
    }
        }

        fun updateDetails(trade: TradeRecord) {

            val source: String?
            val buffer: SpannableStringBuilder
            // Falls back to the broker only when the source is empty and the config asks for the
            // company name. Otherwise the trade's own source is used, even if it is blank.
            if (CoreUtils.isEmpty(trade.source) && AppConfig.instance.shouldShowCompanyName()) {
                source = trade.broker
            } else {
                source = trade.source
            }
            buffer = SpannableStringBuilder("")
            // A non-blank source goes on its own first line, ahead of the side label.
            if (CoreUtils.isNotBlank(source)) {
                buffer.append(source + "\n")
            }

            val side = trade.side

            // Only the first character of side selects the event type. A null side gives no event
            // and an empty label.
            val event = if (side != null) SecurityEventType.fromCode(side[0]) else null

            var sideStr = event?.secondaryLabel ?: ""
            // Acknowledged trades get a parenthesised abbreviation added. Cancelled trades have
            // the label wrapped by the SIDE_PENDING format. If both flags are set, only the
            // acknowledged branch runs.
            if (trade.isAcknowledged) {
                sideStr += "(" + AndroidResources.getString(R.string.LIQUIDATION_TRADE_ABBREVATION) + ")"
            } else if (trade.isCancelled) {
                sideStr = AndroidResources.getFormattedString(R.string.SIDE_PENDING, sideStr)
            }
            buffer.append("$sideStr ")

            val context = itemView?.context
            context?.let {
                // Skips the source and its newline. For example, source "NYSE" starts the coloured
                // span at 5 and covers sideStr.length characters, leaving out the trailing space.
                val startIndex = if (CoreUtils.isNotBlank(source)) source!!.length + 1 else 0
                buffer.setSpan(ForegroundColorSpan(TextSpanUtils.getSideColor(event?.code,it)), startIndex, startIndex + sideStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            val text = trade.text
            // When trade.text is null, neither the text nor the route is appended, even if a route
            // exists.
            text?.let{
                val route = trade.route

                // Show the "route" instead of the trade text for portfolio moves if not blank
                buffer.append((if (CoreUtils.isNotBlank(route) && event != null && event.isPortfolioMove) "$route" else "$it") + " ")
            }

            // The price segment appears only when formatPrice returns a value.
            TradeColumnUtils.formatPrice(trade)?.let{
                val str = AndroidResources.getFormattedString(R.string.AT_PRICE, it)
                buffer.append("$str ")
            }

            // Each appended segment ends with a space, so the shown text carries a trailing space.
            detailsView?.text = buffer
        }

    }

}
