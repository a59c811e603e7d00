/*
 * Shows a list of trade rows, date headers, account headers and disclaimer footnotes, picking a
 * view holder per item from the item type's id and casting each item to its matching class when
 * binding. The init block adds two item decorations that read currentList directly. One pins a
 * date header at the top, drawn by its own PnlRowHolder that is refreshed whenever privacy mode
 * changes. The other draws dividers below trade rows with insets that depend on the next item.
 * Clicks on trade rows are passed to the listener as expand or collapse events keyed by trade id,
 * and the adapter keeps no expand state of its own.
 */
package app.activity.trades.unlimited

import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Guideline
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.compat.AndroidResources
import app.root.DividerItemDecoration2
import app.root.StickyHeaderItemDecoration
import app.root.ViewProvider
import sab.gt.app.R
import app.shared.util.BaseUIUtil
import text.CoreUtils
import app.trades2.PnlRowHolder
import app.trades2.TradeCodeSpans
import sab.gt.activity.trades.unlimited.UnlimitedTradeItem
import utils.CommonUtils2
import utils.NumberUtils
import utils.PrivacyModeObserver
import utils.TextSpanUtils

/**
 * Adapter for the Unlimited Trades screen: trade rows, date headers, account headers and a disclaimer footnote,
 * with a sticky date header and dividers between rows.
 */
class UnlimitedTradesAdapter(
    private val listener: TradeActionListener,
    recyclerView: RecyclerView,
    parentLifecycle: Lifecycle,
) : ListAdapter<IUnlimitedTradeItem, RecyclerView.ViewHolder>(TradeItemDiffCallback) {

    /**
     * Callbacks from the adapter to its owner: one resolves the date header for a trade row, and
     * two report taps on trade rows.
     */
    interface TradeActionListener {
        /**
         * Called by the sticky header while it walks up the list. A null result means no header
         * was found for that trade, and the walk goes on to earlier positions.
         */
        fun findDateHeader(childTradeItem: UnlimitedTradeItem): DateHeaderItem?
        fun onTradeExpanded(tradeId: String)
        fun onTradeCollapsed(tradeId: String)
    }

    init {
        // Inflated once with attachToRoot false, so this view is never a child of the list. The
        // sticky decoration draws it and rebinds it as the top position changes.
        val stickyHeaderView: View =
            LayoutInflater.from(recyclerView.context).inflate(R.layout.unlimited_trade_date_header_row, recyclerView, false)
        val stickyHeaderHolder = PnlRowHolder(stickyHeaderView)
        // The sticky holder never goes through onBindViewHolder, so this observer is what keeps it
        // in step with privacy mode. It calls refreshPrivacy on every change and does not use the
        // flag it receives.
        parentLifecycle.addObserver(PrivacyModeObserver { isPrivacyEnabled ->
            stickyHeaderHolder.refreshPrivacy()
        })
        recyclerView.addItemDecoration(
            StickyHeaderItemDecoration(
                object : StickyHeaderItemDecoration.StickyHeaderListener {
                    // Only date header items count as header positions; account headers and
                    // footnotes never stick.
                    override fun isHeaderPosition(position: Int): Boolean {
                        return currentList[position].itemType == IUnlimitedTradeItem.ItemType.DATE_HEADER
                    }

                    // The cast holds because the decoration is built with stickyHeaderHolder,
                    // which is a PnlRowHolder.
                    override fun bindHeader(position: Int, headerViewHolder: ViewProvider) {
                        val pnlRow = headerViewHolder as PnlRowHolder
                        // walk up to the nearest date header, or a trade that can resolve its date header
                        for (i in position downTo 0) {
                            val item = currentList[i]
                            if (item.itemType == IUnlimitedTradeItem.ItemType.DATE_HEADER) {
                                val headerRow = item as DateHeaderItem
                                pnlRow.bind(headerRow)
                                return
                            } else if (item.itemType == IUnlimitedTradeItem.ItemType.TRADE) {
                                val tradeRow = item as UnlimitedTradeItem
                                if (!tradeRow.isPartialFillHeader) {
                                    val headerRow = listener.findDateHeader(tradeRow)
                                    if (headerRow != null) {
                                        pnlRow.bind(headerRow)
                                        return
                                    }
                                }
                            }
                        }
                    }
                },
                stickyHeaderHolder
            )
        )
        recyclerView.addItemDecoration(
            DividerItemDecoration2(
                object : DividerItemDecoration2.DividerCallback {
                    // Both margins are read once, when the decoration is created, and reused for
                    // every row.
                    val defaultMargin: Int = AndroidResources.getDimensionPixels(R.dimen.unlimited_trades_horizontal_padding_default)
                    val indentedMargin: Int =
                        AndroidResources.getDimensionPixels(R.dimen.unlimited_trades_start_padding_indented)

                    // Only trade rows get a divider, and a trade in the last position always gets
                    // one.
                    override fun isDividerVisible(position: Int): Boolean {
                        val c = currentList[position]
                        if (c.itemType == IUnlimitedTradeItem.ItemType.TRADE) {
                            if (currentList.size > (position + 1)) {
                                // no divider right above a date header
                                val next = currentList[position + 1]
                                // Example: trade, trade, date header gives a divider only under
                                // the first trade. The second trade gets none because a date
                                // header follows it.
                                return next.itemType != IUnlimitedTradeItem.ItemType.DATE_HEADER
                            }
                            return true
                        }

                        return false
                    }

                    // Returns 0 when the next item is an account header, the indented margin for
                    // trades in a partial fill group, and the default margin otherwise. The
                    // default also applies to non-trade rows, though isDividerVisible hides their
                    // dividers.
                    override fun getStartInset(position: Int): Int {
                        val c = currentList[position]
                        if (c.itemType == IUnlimitedTradeItem.ItemType.TRADE) {
                            if (currentList.size > (position + 1)) {
                                val next = currentList[position + 1]
                                // full-width divider when the next item is an account header
                                if (next.itemType == IUnlimitedTradeItem.ItemType.ACCOUNT_HEADER) {
                                    return 0
                                }
                            }

                            // indented divider for rows in a partial fill group
                            val t = c as UnlimitedTradeItem
                            if (t.isPartOfPartialFillTradeGroup) {
                                return indentedMargin
                            }
                        }

                        return defaultMargin
                    }

                    // Same as the start inset but with no indented case: 0 before an account
                    // header, otherwise the default margin.
                    override fun getEndInset(position: Int): Int {
                        val c = currentList[position]
                        if (c.itemType == IUnlimitedTradeItem.ItemType.TRADE) {
                            if (currentList.size > (position + 1)) {
                                val next = currentList[position + 1]
                                // full-width divider when the next item is an account header
                                if (next.itemType == IUnlimitedTradeItem.ItemType.ACCOUNT_HEADER) {
                                    return 0
                                }
                            }
                        }

                        return defaultMargin
                    }
                },
                recyclerView.context
            )
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only returns BaseViewHolder subclasses.
        bindItem(holder as BaseViewHolder, position)
    }

    /**
     * Each branch's holder cast depends on getItemViewType and onCreateViewHolder using the same
     * type id for this position.
     */
    private fun bindItem(holder: BaseViewHolder, position: Int) {
        val item = currentList[position]
        when (item.itemType) {
            IUnlimitedTradeItem.ItemType.TRADE -> {
                (holder as TradeViewHolder).bind(item as UnlimitedTradeItem)
            }
            IUnlimitedTradeItem.ItemType.DATE_HEADER -> {
                (holder as DateHeaderViewHolder).bind(item as DateHeaderItem)
            }
            IUnlimitedTradeItem.ItemType.ACCOUNT_HEADER -> {
                (holder as AccountHeaderViewHolder).bind(item as AccountHeaderItem)
            }
            IUnlimitedTradeItem.ItemType.DISCLAIMER_FOOTNOTE -> {
                (holder as DisclaimerFootnoteViewHolder).bind(item as DisclaimerFootnoteItem)
            }
        }
    }

    /**
     * An unknown view type falls back to a trade holder, so an item type with no branch here would
     * be bound into a trade row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return if (viewType == IUnlimitedTradeItem.ItemType.TRADE.id) {
            TradeViewHolder(parent)
        } else if (viewType == IUnlimitedTradeItem.ItemType.DATE_HEADER.id) {
            DateHeaderViewHolder(parent)
        } else if (viewType == IUnlimitedTradeItem.ItemType.ACCOUNT_HEADER.id) {
            AccountHeaderViewHolder(parent)
        } else if (viewType == IUnlimitedTradeItem.ItemType.DISCLAIMER_FOOTNOTE.id) {
            DisclaimerFootnoteViewHolder(parent)
        } else {
            TradeViewHolder(parent)
        }
    }

    /**
     * The view type is the item type's id, and the checks in onCreateViewHolder depend on that.
     */
    override fun getItemViewType(position: Int): Int {
        return currentList[position].itemType.id
    }

    inner class DateHeaderViewHolder(parent: ViewGroup) :
        BaseViewHolder(parent, R.layout.unlimited_trade_date_header_row) {

        /**
         * Uses the same PnlRowHolder and layout as the sticky header, so the pinned header and the
         * in-list headers bind the same way.
         */
        private val dateHeaderHolder: PnlRowHolder = PnlRowHolder(itemView)

        fun bind(dateHeaderItem: DateHeaderItem) {
            dateHeaderHolder.bind(dateHeaderItem)
        }
    }

    inner class AccountHeaderViewHolder(parent: ViewGroup) :
        BaseViewHolder(parent, R.layout.unlimited_trade_account_header_row) {
        private val accountNameView: TextView = itemView.findViewById(R.id.tvAccount)

        fun bind(accountHeaderItem: AccountHeaderItem) {
            this.accountNameView.text = accountHeaderItem.accountCode
        }
    }

    inner class DisclaimerFootnoteViewHolder(parent: ViewGroup) :
        BaseViewHolder(parent, R.layout.unlimited_trades_discalimer_footnote_row) {
        private val messageView: TextView = itemView.findViewById(R.id.tvMessage)

        fun bind(disclaimerFootnoteItem: DisclaimerFootnoteItem) {
            this.messageView.text = disclaimerFootnoteItem.message
        }
    }

    inner class TradeViewHolder(parent: ViewGroup) :
        BaseViewHolder(parent, R.layout.unlimited_trade_row) {

        private val symbolExchangeView: TextView = itemView.findViewById(R.id.tvSymbolExch)
        private val tradeCodesView: TextView = itemView.findViewById(R.id.tvTradeCodes)
        private val extPosHolderView: TextView = itemView.findViewById(R.id.tvExtPosHolder)
        private val contractDescriptionView: TextView = itemView.findViewById(R.id.tvContractDescription)
        private val actionView: TextView = itemView.findViewById(R.id.tvAction)
        private val orderDescriptionView: TextView = itemView.findViewById(R.id.tvOrderDescription)
        private val fillPriceView: TextView = itemView.findViewById(R.id.tvFillPrice)
        private val amountView: TextView = itemView.findViewById(R.id.tvAmount)
        private val commissionView: TextView = itemView.findViewById(R.id.tvCommission)
        private val timeView: TextView = itemView.findViewById(R.id.tvTime)
        private val pnlView: TextView = itemView.findViewById(R.id.tvPnl)
        private val contentStartGuideline: Guideline = itemView.findViewById(R.id.contentStartGuideline)
        private val dropDownArrow: ImageView = itemView.findViewById(R.id.ivDropDownArrow)

        fun bind(item: UnlimitedTradeItem) {
            // The listener is set again on every bind, so a recycled row always reports the item
            // it is currently showing. Partial fill header rows report onTradeCollapsed, and every
            // other trade row reports onTradeExpanded.
            itemView.setOnClickListener {
                if (item.isPartialFillHeader) {
                    listener.onTradeCollapsed(item.id)
                } else {
                    listener.onTradeExpanded(item.id)
                }
            }
            // sub-row handling for partial fill header conditions

            // arrow is shown for partial fill header rows and rotated when expanded
            dropDownArrow.visibility = if (item.isPartialFillHeader) View.VISIBLE else View.GONE
            // Rotation is set even when the arrow is hidden, so a recycled row never carries an
            // old angle over.
            dropDownArrow.rotation = if (item.isHeaderExpanded) 180.0f else 0.0f

            // indent content for rows in a partial fill group
            contentStartGuideline.setGuidelineBegin(
                AndroidResources.getDimensionPixels(
                    if (item.isPartOfPartialFillTradeGroup) {
                        R.dimen.unlimited_trades_start_padding_indented
                    } else {
                        R.dimen.nav_m
                    }
                )
            )


            // The third argument is true only for rows outside a partial fill group.
            symbolExchangeView.text = TextSpanUtils.helper.appendSubtitle(
                item.symbol,
                BaseUIUtil.buildSymbolText(symbolExchangeView.context, item.secType, item.exchange, null, null),
                !item.isPartOfPartialFillTradeGroup
            )
            // Each trade code is paired with a null value before styling. The view is hidden when
            // the styled text is blank.
            val designatedCodes = TradeCodeSpans.styleTradeCodes(tradeCodesView.context, item.tradeCodes.map { androidx.core.util.Pair<String, Any?>(it, null) })
            tradeCodesView.text = designatedCodes
            tradeCodesView.visibility = if (CoreUtils.isNotBlank(designatedCodes)) View.VISIBLE else View.GONE
            BaseUIUtil.setStatusText(extPosHolderView, item.extPosHolder)
            var symbolDesc: String? = item.contractDescription
            var visibilityShowSymbolDesc = false
            // Example with symbol "XYZ": the description "XYZ OPT 150 CALL" is shown as "OPT 150
            // CALL", and "XYZ " strips to blank and is hidden. A null or blank description, or one
            // equal to the symbol, is also hidden. The text is still set when the view is hidden.
            if (symbolDesc != null && symbolDesc.isNotBlank() && symbolDesc != item.symbol) {
                // if it starts with the symbol followed by a space, strip the symbol
                if (symbolDesc.startsWith(item.symbol + " ")) {
                    symbolDesc = symbolDesc.removePrefix(item.symbol).trimStart()
                    visibilityShowSymbolDesc = symbolDesc.isNotBlank()
                } else {
                    visibilityShowSymbolDesc = true
                }
            }
            contractDescriptionView.text = symbolDesc
            contractDescriptionView.visibility = if (visibilityShowSymbolDesc) View.VISIBLE else View.GONE

            // The color span covers the action text length as it stands here. The size is appended
            // afterwards, for example "BUY" then " 100".
            val tradeSide = SpannableStringBuilder(item.tradeActionText)
            tradeSide.setSpan(
                ForegroundColorSpan(
                    BaseUIUtil.getThemeColor(
                        actionView.context,
                        item.sideColorAttr
                    ),
                ), 0, tradeSide.length, 0
            )
            tradeSide.append(" ${NumberUtils.formatBigDecimal(item.tradeSize)}")
            actionView.text = tradeSide
            orderDescriptionView.text = item.orderDescription
            // Shown only when a description exists and the row is not part of a partial fill
            // group.
            orderDescriptionView.visibility =
                if ((item.orderDescription != null) && (!item.isPartOfPartialFillTradeGroup)) View.VISIBLE else View.GONE
            fillPriceView.text = item.formattedFillPrice
            // Amount and commission are formatted with between 0 and 2 fraction digits, then the
            // trade currency is applied with the same false flag that the P&L call sets to true.
            val amountStr = NumberUtils.formatFractionRange(item.netAmount, 0, 2)
            amountView.text = TextSpanUtils.helper.formatCurrency(item.tradeCurrency, amountStr, false)
            val commissionStr = NumberUtils.formatFractionRange(item.tradeCommission, 0, 2)
            commissionView.text = TextSpanUtils.helper.formatCurrency(item.tradeCurrency, commissionStr, false)

            // row height depends on whether the contract description is shown
            val layoutParams = commissionView.layoutParams
            // With the contract description shown, the commission view takes the second-row
            // minimum height; otherwise it takes the third-row height. The height is changed on
            // every bind.
            layoutParams.height = AndroidResources.getDimensionPixels(if (visibilityShowSymbolDesc) R.dimen.unlimited_trades_min_second_row_height else R.dimen.unlimited_trades_min_third_row_height)
            commissionView.layoutParams = layoutParams
            timeView.text = item.timeString
            // The P&L text color is chosen from the formatted string, not from the raw number.
            val pnl = NumberUtils.formatFractionRange(item.realizedPnl, 0, 2).toString()
            pnlView.text = TextSpanUtils.helper.formatCurrency(item.tradeCurrency, pnl, true)
            pnlView.setTextColor(BaseUIUtil.getValueTextColorRes(pnl, pnlView.context))
        }
    }

    /**
     * Each subclass passes its layout, which is inflated into the parent when the holder is
     * constructed.
     */
    abstract inner class BaseViewHolder(parent: ViewGroup, layoutResourceId: Int) :
        RecyclerView.ViewHolder(CommonUtils2.inflate(parent, layoutResourceId))
}
