/*
 * Adds a centered watch button to each row that adds the row's contract to, or removes it from,
 * the first quote page of the user's watchlist config. Each WatchlistCell rebuilds a
 * QuotePersistentItem from the row's record on every update, compares it with that page's filters
 * to pick the checked or add icon, and stores the matching mode. The click listener reads that
 * mode back on tap. The button is hidden when the user has no quote pages.
 */
package app.contract4

import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.compat.AndroidResources
import contract.ContractSelector
import control.OrderTicket
import control.Record
import sab.gt.app.R
import sab.gt.impact.quotes.ImpactQuotesUtils
import app.shared.persistent.QuotePagePersistentItem
import app.shared.ui.table.Column
import app.shared.ui.table.ColumnBase
import app.tablemodel.ListItem
import app.tablemodel.RecordProvider
import app.user.WatchlistUtils
import app.watchlist.QuotePersistentItem

class WatchlistColumn(identifier: String, weight: Int) : Column(identifier, weight, Gravity.CENTER, R.id.COLUMN_2, AndroidResources.getString(R.string.IMPACT_SEARCH_HEADER_WATCH)) {


    override fun getValueText(): String? = AndroidResources.getString(R.string.IMPACT_SEARCH_HEADER_WATCH)

    init {
        setActionId(R.layout.impact_add_column)
        defaultIndex = R.layout.impact_table_header_cell
    }

    override fun bindHeader(headerView: TextView?) {
        if (headerView != null) {
            headerView.text = headerText
            headerView.gravity = gravity
        }
    }

    override fun createCell(view: View?): ColumnBase? {
        return WatchlistCell(view)
    }

    class WatchlistCell(itemView: View?) : ColumnBase(itemView) {
        val watchlistButton = itemView?.findViewById<ImageView>(R.id.add_watchlist_button)
        /**
         * Mode for the next tap; updateValue sets it together with the click listener, so a tap
         * acts on the icon last shown.
         */
        var watchlistMode = ContractSelector.QuickAddToWatchlist.NONE

        override fun updateValue(item: ListItem?) {

            val watchPages = WatchlistUtils.getUserConfig().quotePages!!

                if (watchPages.isNotEmpty()) {
                watchlistButton?.visibility  = View.VISIBLE
                @Suppress("UNCHECKED_CAST")
                val watchQuotes = (watchPages.first() as QuotePagePersistentItem).filters as List<QuotePersistentItem>
                val record: OrderTicket? = recordOf(item)
                val orderQuoteItem = buildQuoteItem(record)
                // The listener is replaced on every update and captures the quote item built for
                // this row.
                watchlistButton?.setOnClickListener { view ->  onWatchlistClick(orderQuoteItem, this, view) }
                // A record without descriptor info, including the null record of a selected row,
                // always shows the add icon and sets ADD mode.
                if (record?.getDescriptorInfo() != null && WatchlistUtils.containsMatch(orderQuoteItem, watchQuotes)) {
                    watchlistButton?.setImageResource(R.drawable.ic_select_checked)
                    watchlistButton?.setContentDescription(AndroidResources.getString(R.string.REMOVE_FROM_WATCHLIST))
                    watchlistMode = ContractSelector.QuickAddToWatchlist.REMOVE
                } else {
                    watchlistButton?.setImageResource(R.drawable.ic_select_add)
                    watchlistButton?.setContentDescription(AndroidResources.getString(R.string.IMPACT_ADD_TO_WATCHLIST))
                    watchlistMode = ContractSelector.QuickAddToWatchlist.ADD
                }
            } else watchlistButton?.visibility  = View.GONE
        }

        /**
         * Copies the record's fields and its details' symbol, company name and listing exchange
         * into the builder. A non-Record ticket leaves only the detail values null, while a null
         * record leaves every value null, yet both still produce an item.
         */
        fun buildQuoteItem(record: OrderTicket?): QuotePersistentItem {
            // The contract's details (symbol, company, listing exchange) held by the record.
            val position = (record as? Record)?.getDetails()
            return QuotePersistentItem.QuotePersistentItemBuilder(record?.getDescriptorInfo())
                .withUnderlying(position?.getSymbol())
                .withCategory(position?.getCompanyName())
                .withSecType(record?.getPortfolio())
                .withDataLabel(record?.getTimeInForce())
                .withListingName(position?.getSymbol())
                .withDescriptions(record?.getConditionList(),
                    record?.getNote(),
                    record?.getSide(),
                    record?.getVariation())
                .withTradeClass(position?.getListingExchange())
                .withLocalSymbol(record?.getOcaGroup())
                .build()
        }

        /**
         * Selected rows are treated as having no record.
         */
        fun recordOf(item: ListItem?) = if (item is RecordProvider && !item.isSelected())
            item.record()
        else null

        private fun onWatchlistClick(quoteItem: QuotePersistentItem, cell: WatchlistCell, view: View) {
            val list = arrayListOf(quoteItem)
            ImpactQuotesUtils.addAllToWatchlist(list, cell.watchlistMode,
                LocalBroadcastManager.getInstance(view.context))
            // Only ADD mode announces the added string; REMOVE and NONE both announce the removal
            // string, filled with the item's listing name.
            view.announceForAccessibility(AndroidResources.getFormattedString(
                    if (cell.watchlistMode == ContractSelector.QuickAddToWatchlist.ADD) R.string.X_ADDED_TO_WATCHLIST
                    else R.string.X_REMOVED_FROM_WATCHLIST,
                    quoteItem.getListingNameValue()))
        }
    }
}
