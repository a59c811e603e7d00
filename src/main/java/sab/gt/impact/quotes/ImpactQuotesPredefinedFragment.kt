/*
 * Shows a predefined quotes list inside an impact quotes screen, picking its layout and
 * subscription key from the "sab.gt.layout_id" argument and handing subscription, logo and click
 * handling to a QuotesLogic instance. When the host is a QueryContractActivity2, a click in
 * redirect mode returns the row's contract to the host. For that host, scrolling to the last row
 * also asks the FragmentListener for more records through a LoadMoreCallback, which appends rows
 * to the current adapter and clears the pending request. A local broadcast receiver, registered
 * once the view is set up and unregistered before it is torn down, redraws the adapter when the
 * watchlist changes. Logos are loaded on attach and unloaded on detach.
 */
package sab.gt.impact.quotes

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import app.activity.quotes.QuotesAdapter
import app.activity.quotes.QuotesLogic
import app.activity.quotes.QuotesSearchSubscription
import app.compat.AndroidResources
import app.contract.state.ContractSelectedParcelable
import app.quotes.QuotePage
import app.quotes.QuotesTableRow
import app.shared.activity.base.BaseSubscription
import app.shared.ui.table.FixedColumnTableLayoutManager
import app.tablemodel.ListItem
import app.watchlist.QuotePersistentItem
import control.AllowedFeatures
import control.Control
import control.Record
import sab.gt.app.R
import sab.gt.shared.logos.CompanyLogoLoader

/**
 * Argument key whose string value the scroll listener passes to FragmentListener.loadMore as the
 * industry code.
 */
const val IMPACT_SEARCH_INDUSTRY_CODE = "impact.search.industry_code"

class ImpactQuotesPredefinedFragment : ImpactQuotesFragment<QuotesSearchSubscription>() {

    private var m_fragmentListener: FragmentListener? = null
    /**
     * Non-null while a load-more request is pending; the scroll listener starts no new request
     * until LoadMoreCallback sets it back to null.
     */
    private var m_loadMoreListener: RecordsLoadListener? = null

    /**
     * Built with this fragment at construction time; it supplies the subscription, the show-logos
     * flag and click routing.
     */
    private val m_logic = QuotesLogic(this)

    override fun createQuotesAdapter(
        quotePage: QuotePage,
        createRefreshingAdapter: Boolean
    ): app.activity.quotes.QuotesAdapter {
        // Read once, so getColumnWidth compares against the argument value present when this
        // adapter was created.
        val layoutId = requireArguments().getString("sab.gt.layout_id")
        return object : app.activity.quotes.QuotesAdapter(
            this,
            quotePage,
            createRefreshingAdapter,
            m_tableRowListener,
            quotesSubscription(),
            R.layout.predefined_quote_row,
            R.layout.predefined_quote_row_fake,
            R.layout.impact_table_header_row,
            arguments?.getString("sab.gt.layout_id")
        ) {
            override fun getColumnWidth(): Int {
                // Only these two layout ids use the impact_m dimension; any other id, or a missing
                // one, falls back to the base width.
                return if (layoutId == "IMPACT_SEARCH_CONTRACTS_RECENT_OPTIONS" || layoutId == "MOST_ACTIVE_OPTIONS") {
                    AndroidResources.getDimensionPixels(R.dimen.impact_m)
                } else {
                    super.getColumnWidth()
                }
            }

            override fun refreshWhenReady() {
                // The refresh reaches the base adapter only when isGfisAttributionEnabled is true;
                // otherwise the call is dropped.
                if (Control.instance().features().isGfisAttributionEnabled())
                    super.refreshWhenReady()
            }

            // Every item, whatever its content, maps to view type 3, so all rows share one view
            // type.
            override fun getRowViewType(e: ListItem): Int {
                return getRowViewType(e as QuotesTableRow?)
            }

            fun getRowViewType(m: QuotesTableRow?): Int {
                return 3
            }
        }
    }

    override fun includeAllContractsInQd(): Boolean = false

    override fun layoutId(): Int {
        return R.layout.impact_quotes_predefined
    }

    override fun layoutType(): String {
        // When the argument is absent, the default depends on the build; the same value also feeds
        // the subscription key.
        val layoutId = requireArguments().getString(
            "sab.gt.layout_id",
            if (AllowedFeatures.isNonStandardBuild())
                "GLOBAL_SEARCH_CONTRACTS_RECENT"
            else
                "IMPACT_SEARCH_CONTRACTS_RECENT"
        )
        return layoutId
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg data: Any?): QuotesSearchSubscription {
        // Ignores the key and data; QuotesLogic hands back its existing subscription or creates
        // one.
        return m_logic.getOrCreateSubscription()
    }

    override fun createSubscriptionKeyImpl(
        className: String,
        key: BaseSubscription.SubscriptionKey?,
        number: Int
    ): BaseSubscription.SubscriptionKey {
        // Appending the layout type gives fragments with different layouts different keys, e.g.
        // the class name plus MOST_ACTIVE_OPTIONS.
        return super.createSubscriptionKeyImpl(className + layoutType(), key, number)
    }

    override fun createSpecificSubscriptionKey(): Boolean = false

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val layoutView =
            super.onCreateViewGuarded(inflater, container, savedInstanceState)
        return layoutView
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        // Paired with the unregister in onDestroyViewGuarded; both use the host activity's
        // LocalBroadcastManager.
        m_broadcastReceiver.register(LocalBroadcastManager.getInstance(requireActivity()))
    }

    override fun onDestroyViewGuarded() {
        // Unregistered before the base teardown runs, the reverse of the registration order.
        m_broadcastReceiver.unregister(LocalBroadcastManager.getInstance(requireActivity()))
        super.onDestroyViewGuarded()
    }

    override fun onAttachGuarded(context: Context) {
        // Logos are loaded before the base attach runs and released in onDetach.
        m_logic.loadLogos()
        super.onAttachGuarded(context)
    }

    override fun onDetach() {
        m_logic.unloadLogos()
        super.onDetach()
    }

    override fun openContractDetails(
        adapter: app.activity.quotes.QuotesAdapter?,
        row: QuotesTableRow?,
        scrollToCOS: Boolean
    ) {
        super.openContractDetails(adapter, row, scrollToCOS)
        // After the base opens the details, QuotesLogic may finish the host activity, depending on
        // its own check.
        m_logic.finishIfNotKeepActivity()
    }

    override fun addConfigureToToolbar() {
        // Do nothing.
    }

    override fun onListItemClick(position: Int, adapter: RecyclerView.Adapter<*>) {
        // QuotesLogic decides how to handle the click and may call back onListItemClickInt to
        // reach the base behaviour.
        m_logic.handleItemClick(position, adapter, ::onListItemClickInt)
    }

    /**
     * A bound function reference cannot point at a super method, so this wrapper lets QuotesLogic
     * reach super.onListItemClick.
     */
    fun onListItemClickInt(position: Int, adapter: RecyclerView.Adapter<*>) {
        super.onListItemClick(position, adapter)
    }

    override fun contractRowClicked(
        row: QuotesTableRow?,
        adapter: app.activity.quotes.QuotesAdapter?,
        position: Int
    ) {
        // In redirect mode the row is handed back to an QueryContractActivity2 host instead of
        // opening details; with any other host the click does nothing.
        val redirect =
            requireArguments().getBoolean("sab.gt.selectcontract.redirect", false)
        if (redirect) {
            val qhca = activity as? QueryContractActivity2
            if (qhca != null) {
                if (row != null) {
                    // The row's quote, as BaseQuotesFragment builds the picked contracts.
                    val selected = ContractSelectedParcelable(row.getSource())
                    qhca.exitActivity(selected)
                } else {
                    logger().err("contractRowClicked:: row is null")
                }
            }
        } else {
            super.contractRowClicked(row, adapter, position)
        }
    }

    fun setOnImpactQuotesPredefinedFragmentListener(listener: FragmentListener?) {
        m_fragmentListener = listener
    }

    private val m_quotePageScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            val layoutManager = recyclerView.layoutManager
            // Paging needs FixedColumnTableLayoutManager, since it exposes lastVisibleRow.
            if (layoutManager is FixedColumnTableLayoutManager) {
                val lastVisibleRow: Int = layoutManager.lastVisibleRow
                val adapter = currentAdapter
                if (adapter != null) {
                    val adapterRowList = adapter.rows
                    if (adapterRowList != null) {
                        val adapterRows = adapterRowList.size
                        // Last row index plus one equals the row count, e.g. 20 rows end at index
                        // 19. Only QueryContractActivity2 hosts page.
                        if (lastVisibleRow + 1 == adapterRows
                            && null == m_loadMoreListener
                            && activity is QueryContractActivity2
                        ) {
                            // Set before loadMore is called, so further scrolls while the request
                            // is pending start no second request.
                            m_loadMoreListener = LoadMoreCallback(
                                this@ImpactQuotesPredefinedFragment
                            )
                            val listener = m_fragmentListener
                            if (listener != null) {
                                // Null arguments, or no such key, pass a null industry code.
                                val industryCode = arguments?.getString(IMPACT_SEARCH_INDUSTRY_CODE)
                                listener.loadMore(industryCode, m_loadMoreListener!!)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun quotePageScrollListener(): RecyclerView.OnScrollListener {
        return m_quotePageScrollListener
    }

    /**
     * Only watchlist changes matter here: every message callback is a no-op, and a change redraws
     * all rows of the current adapter.
     */
    private val m_broadcastReceiver = object : ImpactQuotesUtils.SimpleAddToWatchlistResultBroadcastReceiver() {
        override fun onWatchlistMessage(message: String) {
            // no-op
        }

        override fun onWatchlistChanged(message: String) {
            // The base version forwards to onWatchlistMessage, which does nothing here.
            super.onWatchlistChanged(message)
            currentAdapter?.notifyDataSetChanged()
        }
    }

    fun onAllQuotesInvalidated() {
        // Nothing happens when no listener has been set.
        m_fragmentListener?.onAllQuotesInvalidated()
    }

    interface QuoteSelectedListener {
        fun onQuoteSelected(record: Record)
    }

    /**
     * Set through setOnImpactQuotesPredefinedFragmentListener; it serves paging requests and
     * invalidation notices.
     */
    interface FragmentListener : QuoteSelectedListener {
        fun loadMore(industryCode: String?, listener: RecordsLoadListener)
        fun onAllQuotesInvalidated()
    }

    /**
     * Host contract for redirect mode; an activity implementing it also enables paging in the
     * scroll listener.
     */
    interface QueryContractActivity2 {
        fun exitActivity(selectedParcelable: ContractSelectedParcelable)
    }

    /**
     * Receives one batch of records for a load-more request.
     */
    interface RecordsLoadListener {
        fun onRecordsLoaded(records: List<Record?>)
    }

    /**
     * Keeps the fragment so it can reach its private logic, its adapter and the pending-request
     * field.
     */
    private class LoadMoreCallback(private val m_cls: ImpactQuotesPredefinedFragment) :
        RecordsLoadListener {
        override fun onRecordsLoaded(records: List<Record?>) {
            val size = records.size
            val persistentItems: MutableList<QuotePersistentItem> = ArrayList(size)
            for (i in 0 until size) {
                val record = records[i]
                // A null record still yields an item, built with a null contract key.
                val persistentItem = QuotePersistentItem(record?.contractKey)
                persistentItem.updateFromRecord(record)
                if (m_cls.m_logic.getShowLogos())
                    // Logos are requested per record only while QuotesLogic reports that logos are
                    // shown.
                    CompanyLogoLoader.getInstance()
                        .loadLogo(record, CompanyLogoLoader.CompanyLogoType.MARK_SMALL)
                persistentItems.add(persistentItem)
            }
            // Rows are appended in record order; with no adapter they are dropped, yet the pending
            // flag is still cleared, so the next scroll to the end can request again.
            m_cls.currentAdapter?.addRows(persistentItems)
            m_cls.m_loadMoreListener = null
        }
    }
}
