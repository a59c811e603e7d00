/*
 * Shows a fixed, predefined quote list whose layout id comes from the arguments, defaulting to
 * RECENT_CONTRACTS. Subscription setup, click filtering and logo listening are delegated to a
 * QuotesLogic built around this fragment, with logo listening started on attach and stopped on
 * detach. Row clicks pass QuotesLogic's restricted-mode check before reaching the superclass. When
 * an external FragmentListener is set, contract records go to it instead of opening details; after
 * details open, the activity finishes unless KEEP_ACTIVITY is set. The adapter is an anonymous
 * QuotesAdapter with predefined row layouts, one row type and argument-driven header and summary
 * rows, while progress bars and the watchlist library are suppressed.
 */
package app.activity.quotes

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import control.Control
import app.quotes.QuotePage
import app.quotes.QuotesTableRow
import sab.gt.app.R
import sab.gt.impact.quotes.ImpactQuotesPredefinedFragment
import app.shared.activity.base.BaseSubscription
import app.shared.fenlemex.WatchlistToCcpStorageMgr
import app.tablemodel.ListItem
import utils.MessageUtils

/**
 * Fragment for displaying predefined list of quotes (like Recently viewed contracts)
 */
open class QuotesPredefinedFragment : SimpleQuotesFragment<QuotesSearchSubscription?>() {
    /**
     * Built at construction. QuotesLogic reads the arguments only when its methods are called, not
     * here.
     */
    private val m_logic = QuotesLogic(this)
    private var m_fragmentListener: ImpactQuotesPredefinedFragment.FragmentListener? = null

    override fun includeAllContractsInQd(): Boolean {
        return false
    }

    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg extraData: Any
    ): QuotesSearchSubscription? {
        // key and extraData are ignored, because QuotesLogic takes its key from the fragment's own
        // createSubscriptionKey.
        return m_logic.getOrCreateSubscription()
    }

    override fun hideProgressBar() {
        // never show progress
    }

    override fun showProgressBar() {
        // never show progress
    }

    override fun layoutType(): String {
        // requireArguments throws when no arguments are set.
        return requireArguments().getString("sab.gt.layout_id", "RECENT_CONTRACTS")
    }

    override fun getTitle(): String {
        return ""
    }

    override fun createSpecificSubscriptionKey(): Boolean {
        return false
    }

    override fun onListItemClick(position: Int, adapter: RecyclerView.Adapter<*>) {
        // Clicks that QuotesLogic accepts reach the superclass handler through onListItemClickInt.
        m_logic.handleItemClick(position, adapter) { position, adapter ->
            this.onListItemClickInt(
                position,
                adapter
            )
        }
    }

    /**
     * Gives the lambda above access to the superclass click handling.
     */
    private fun onListItemClickInt(position: Int, adapter: RecyclerView.Adapter<*>) {
        super.onListItemClick(position, adapter)
    }

    override fun contractRowClicked(row: QuotesTableRow, adapter: QuotesAdapter?, index: Int) {
        val record = row.getRecord()
        // A row without a record is logged and ignored, so no details screen opens.
        if (record == null) {
            MessageUtils.logError("QuotesPredefinedFragment.contractRowClicked. Attempt to open Contract Details: record is not set into the Row.")
            return
        }
        // With a listener set, the record goes to it and the superclass's handling of contract
        // rows is skipped.
        if (m_fragmentListener != null) {
            if (m_fragmentListener != null) {
                m_fragmentListener!!.onQuoteSelected(record)
            }
        } else {
            super.contractRowClicked(row, adapter, index)
        }
    }


    override fun openContractDetails(
        adapter: QuotesAdapter?,
        summaryRow: QuotesTableRow?,
        fromChart: Boolean
    ) {
        super.openContractDetails(adapter, summaryRow, fromChart)
        // After the superclass opens the details, the host activity is finished unless
        // KEEP_ACTIVITY is true.
        m_logic.finishIfNotKeepActivity()
    }

    override fun quotePageScrollListener(): Nothing? {
        return null
    }

    override fun createQuotesAdapter(
        page: QuotePage,
        edit_mode: Boolean
    ): QuotesAdapter? {
        val subscription = subscription
        // The subscription is refreshed from the current arguments before the adapter is built
        // with quotesSubscription().
        subscription?.restoreFromBundle(arguments)
        return object : QuotesAdapter(
            this@QuotesPredefinedFragment,
            page,
            edit_mode,
            m_tableRowListener,
            quotesSubscription(),
            R.layout.predefined_quote_row,
            R.layout.predefined_quote_row_fake,
            R.layout.table_header_row,
            arguments?.getString("sab.gt.layout_id")
        ) {
            override fun addSummaryRow() {
                // in restricted mode the summary row is only shown while GFIS data is in use
                if (Control.getInstance().getCacheManager().isRestrictedQuotesMode()) {
                    val arguments = this@QuotesPredefinedFragment.arguments
                    // Missing arguments count as GFIS data in use. Outside restricted mode the
                    // summary row is always added.
                    if (arguments == null || arguments.getBoolean("sab.gt.gfis_data_in_use")) {
                        super.addSummaryRow()
                    }
                } else {
                    super.addSummaryRow()
                }
            }

            override fun hasHeaderRow(): Boolean {
                val arguments = this@QuotesPredefinedFragment.arguments
                // A missing bundle or a missing flag both mean no header row.
                return arguments?.getBoolean("sab.gt.quoes.showHeader", false)
                    ?: false
            }

            override fun getRowViewType(item: ListItem): Int {
                // Each item is cast to QuotesTableRow, so any other ListItem type throws.
                return getRowType(item as QuotesTableRow)
            }

            override fun getRowType(row: QuotesTableRow): Int {
                // Every row reports type 3, so all rows share a single view type whatever they
                // contain.
                return 3
            }
        }
    }

    /**
     * Passing null restores the default, where contract rows open details through the superclass.
     */
    fun setOnImpactQuotesPredefinedFragmentListener(listener: ImpactQuotesPredefinedFragment.FragmentListener?) {
        m_fragmentListener = listener
    }

    override fun onAttachGuarded(context: Context) {
        // loadLogos calls requireArguments, so the arguments must already be set when the fragment
        // attaches.
        m_logic.loadLogos()
        super.onAttachGuarded(context)
    }

    override fun onDetach() {
        // Removes the logo listener before the superclass detach.
        m_logic.unloadLogos()
        super.onDetach()
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view is inflated without attaching it to the container, because the fragment
        // framework attaches it.
        return inflater.inflate(R.layout.quotes_predefined, container, false)!!
    }

    override fun openWatchlistLibrary(tab: WatchlistToCcpStorageMgr.LibraryTab?) {
        // do not open Library
    }

    fun onAllQuotesInvalidated() {
        // Invalidation is forwarded only to a registered listener. Without one, this does nothing.
        if (m_fragmentListener != null) {
            m_fragmentListener!!.onAllQuotesInvalidated()
        }
    }
}
