/*
 * Shows a trades list driven by an UnlimitedTradesSubscription, with pills for search, filters,
 * date range and sort. Each pill opens a bottom sheet or a symbol search activity.
 * onCreateViewGuarded binds views and click handlers. onViewCreatedGuarded then builds the two
 * list adapters, fetches the activity-scoped FilterTradesViewModel and installs observers, in that
 * order, because the observers use both. Filter state travels both ways: selections and group-by
 * switches from the view model are pushed into the subscription, while the subscription's active
 * filters and trade list are fed back through setupFilters. onDestroyViewGuarded drops every
 * view-bound reference.
 */
package app.activity.trades.unlimited

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.util.Pair
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import crypto.ContractClarificationOrigin
import app.trades2.FilterPillAdapter
import app.trades2.FilterPillListener
import app.trades2.SortBarView
import app.activity.trades.BaseTradesFragment
import sab.gt.activity.trades.dateselect.DateSelectBottomSheetDialogFragment
import sab.gt.activity.trades.filtertrades.FilterItems
import sab.gt.activity.trades.filtertrades.FilterTradesBottomSheetDialogFragment
import sab.gt.activity.trades.filtertrades.FilterTradesViewModel
import sab.gt.activity.trades.sortselect.SortSelectBottomSheetDialogFragment
import sab.gt.activity.trades.symbolsearch.SymbolSearchActivity
import sab.gt.app.R
import app.compat.AndroidResources
import app.contract.clarification.ContractClarificationUILogic
import app.listeners.SettingsStore
import app.shared.activity.base.BaseSubscription
import shared.app.BaseClient
import app.shared.persistent.AppConfig
import app.shared.persistent.UserPersistentStorage
import app.shared.ui.component.PrivacyDisplayMode
import app.shared.ui.component.PrivacyModeTextView
import sab.gt.shared.ui.tooltip.Tooltip
import sab.gt.shared.ui.tooltip.TooltipFactory
import sab.gt.shared.ui.tooltip.TooltipType
import app.shared.util.BaseUIUtil
import app.shared.util.RequestCodes
import control.AllowedFeatures
import kotlinx.coroutines.launch
import utils.NumberUtils
import ws.services.AggTradeDataService
import java.math.BigDecimal
import java.text.DateFormat
import java.text.NumberFormat
import java.util.Date

/**
 * Besides the BaseTradesFragment hooks, it acts as the FilterPillListener passed to
 * FilterPillAdapter, so filter chip actions come back into this fragment.
 */
class UnlimitedTradesFragment : BaseTradesFragment<UnlimitedTradesSubscription>(), FilterPillListener {

    /**
     * Created in onViewCreatedGuarded and set back to null in onDestroyViewGuarded, so it is null
     * whenever no view exists.
     */
    var m_unlimitedTradesAdapter: UnlimitedTradesAdapter? = null
    private lateinit var m_tradesRecyclerView: RecyclerView
    /**
     * Two writers set its visibility: the requestStateData observer and tradesListObserver, so
     * whichever fires last decides.
     */
    internal lateinit var m_tradeListContainer: ViewGroup
    private var m_progressUIManager: LoadingIndicator? = null
    private var m_noResultUIManager: NoResultUIManager? = null

    private var m_sortSelectorUIManager: SortBarView? = null
    private lateinit var m_filtersRecyclerView: RecyclerView
    var m_filtersAdapter: FilterPillAdapter? = null
    private var m_hasMoreUIManager: HasMoreUIManager? = null
    private lateinit var m_numOfTradesTextView: TextView
    private var m_tooltip: Tooltip? = null
    private lateinit var m_interval: TextView
    /**
     * Written by both pnlTotalsObserver and the disclaimerMediator observer, so the text shown
     * depends on which emitted last.
     */
    internal lateinit var m_pnl: PrivacyModeTextView
    private lateinit var m_pnlInfo: View
    private lateinit var m_pnlPerc: TextView
    private lateinit var m_filtersLayout: LinearLayout
    /**
     * Loaded once per instance; switchesObserver matches incoming switches by title against these
     * two strings, so setupFiltersScreenSwitches must build its switches with the same values.
     */
    private val groupByAccountTitle = AndroidResources.getString(R.string.GROUP_BY_ACCOUNT)
    private val groupByIdTitle = AndroidResources.getString(R.string.GROUP_PARTIAL_TRADE_FILLS)

    private lateinit var m_dateRangeTitle: TextView

    private var m_contractClarificationLogic: ContractClarificationUILogic? = null

    /**
     * Scoped to the activity, so the filter bottom sheet and this fragment share one instance; it
     * is assigned only in findViewModels and only when an activity is attached.
     */
    private lateinit var m_filterTradesViewModel: FilterTradesViewModel

    private var resultLauncher: ActivityResultLauncher<Intent>? = null

    private lateinit var m_searchIcon: ImageView
    private lateinit var m_filterPill: View
    private var m_clearFiltersButton: TextView? = null


    private lateinit var m_dateRangePill: View

    /**
     * Uses the observed list only to decide emptiness; the adapter is given the subscription's
     * grouped rows from groupsFlow, not the raw trades.
     */
    private fun tradesListObserver(
        unlimitedTradesSubscription: UnlimitedTradesSubscription,
        unlimitedTradesFragment: UnlimitedTradesFragment
        ): Observer<List<AggTradeDataService.AggTrade>?> {
        return Observer { trades ->
            val isEmpty = trades.isNullOrEmpty()

            // The grouped rows are cast unchecked, so groupsFlow must hold TradeCurrencyListItem
            // elements or the adapter fails later at binding time.
            @Suppress("UNCHECKED_CAST")
            m_unlimitedTradesAdapter?.submitList(unlimitedTradesSubscription.groupsFlow.value as List<TradeCurrencyListItem>)

            // Hide the trades list container if the trades list is empty
            m_tradeListContainer.visibility = if (isEmpty) View.GONE else View.VISIBLE

            // Filters only make sense when there are trades
            if (!isEmpty) {
                // The filter screen's trade list is rebuilt only when trades exist; an empty
                // result leaves the previous filter screen data in place.
                unlimitedTradesFragment.setupFilters()

                m_tradesRecyclerView.let { recyclerView ->
                    recyclerView.requestLayout()
                    // After a new list is submitted the view jumps to the first row, so a
                    // re-sorted or refiltered list is shown from its start.
                    val layoutManager = recyclerView.layoutManager as? LinearLayoutManager
                    layoutManager?.scrollToPosition(0)
                }
            }
        }
    }

    /**
     * Observer for the group-by switches coming back from the filter screen; unknown titles are
     * ignored.
     */
    private fun switchesObserver(
        unlimitedTradesSubscription: UnlimitedTradesSubscription
        ): Observer<List<FilterItems.GroupBySwitchFilterItem>?> {
        // Switch states are persisted before the trade list is rebuilt, so refreshGroups reads
        // the new grouping choices.
        return Observer { list ->
            list?.forEach { sw ->
                when (sw.title) {
                    groupByAccountTitle -> {
                        UserPersistentStorage.getInstance()?.setUnlimitedTradesGroupByAccount(sw.isSelected())
                        // Account grouping is also pushed into the subscription, while
                        // partial-fill grouping is only persisted.
                        unlimitedTradesSubscription.setAccountCode(sw.isSelected())
                    }
                    groupByIdTitle -> UserPersistentStorage.getInstance()?.setUnlimitedTradesGroupById(sw.isSelected())
                }
            }

            // Runs once per emission even when the list is null, rebuilding groups from whatever
            // is persisted.
            unlimitedTradesSubscription.refreshGroups()
        }
    }

    private fun pnlTotalsObserver(
        unlimitedTradesSubscription: UnlimitedTradesSubscription,
        unlimitedTradesFragment: UnlimitedTradesFragment
        ): Observer<Double> {
        // Example: a posted NaN gives amount null; with a currency code the view gets
        // setAmountAndCurrency(null, code), without one it shows formatCurrency(0.0).
        return Observer { pnl ->
            // The subscription posts NaN while there are no totals.
            val amount: BigDecimal? = if (pnl == null || pnl.isNaN()) null else BigDecimal.valueOf(pnl)
            val msnTextView = unlimitedTradesFragment.m_pnl
            // The unavailable flag wins over any amount: the view is switched to normal privacy
            // mode, greyed with fg_tertiary and shows the PNL_UNAVAILABLE text.
            val displayUnavailable = unlimitedTradesSubscription.shouldFlagPnlAsUnavailable()

            if (displayUnavailable) {
                msnTextView.initPrivacyDisplayMode(PrivacyDisplayMode.NORMAL)
                msnTextView.setTextColor(BaseUIUtil.getViewThemeColor(msnTextView, R.attr.fg_tertiary))
                msnTextView.text = AndroidResources.getString(R.string.PNL_UNAVAILABLE)
            } else {
                if (unlimitedTradesSubscription.tradeCurrencyCode != null) {
                    msnTextView.setAmountAndCurrency(
                        amount,
                        unlimitedTradesSubscription.tradeCurrencyCode
                    )
                } else {
                    msnTextView.setText(NumberUtils.formatCurrency((amount ?: BigDecimal.ZERO).toDouble()))
                }
                // The tag is updated only in this branch, so while PnL is flagged unavailable it
                // keeps the last shown amount.
                msnTextView.tag = amount
            }

            // The percentage is always hidden here.
            unlimitedTradesFragment.m_pnlPerc.visibility = View.GONE
        }
    }

    /**
     * These three factories wrap fragment methods as lambdas that the date and sort bottom sheets
     * and the filter button can call back.
     */
    private fun dateRangeCallback(
        unlimitedTradesFragment: UnlimitedTradesFragment
        ): (DateSelectBottomSheetDialogFragment.PreCreatedDateRange?, Pair<Date, Date>?) -> Unit {
        return { dateRange, dates ->
            unlimitedTradesFragment.dateSelected(dateRange, dates)
        }
    }

    private fun sortCallback(
        unlimitedTradesFragment: UnlimitedTradesFragment
        ): (SortSelectBottomSheetDialogFragment.SortType?) -> Unit {
        return { sortType ->
            unlimitedTradesFragment.sortSelected(sortType)
        }
    }

    private fun activityStatementsAction(
        unlimitedTradesFragment: UnlimitedTradesFragment
        ): () -> Unit {
        return {
            unlimitedTradesFragment.openActivityStatements()
        }
    }

    companion object {
        /**
         * Extra key under which a returning activity passes serialized filters, read by the result
         * launcher below.
         */
        const val FILTERS: String = "UNLIMITED_TRADES_FILTERS"
        const val SELECTED_FILTERS = "UNLIMITED_TRADES_SELECTED_FILTERS"
    }

    override fun loggerName(): String {
        return "UnlimitedTradesFragment"
    }

    /**
     * extraData is ignored; the subscription is built from the key alone.
     */
    override fun createSubscription(
            key: BaseSubscription.SubscriptionKey,
            vararg extraData: Any?
    ): UnlimitedTradesSubscription {
        return UnlimitedTradesSubscription(key)
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
    }

    override fun onCreateViewGuarded(
                inflater: LayoutInflater, container: ViewGroup?,
                savedInstanceState: Bundle?
    ): View {

        val root = inflater.inflate(R.layout.unlimited_trades_fragment, container, false)

        m_progressUIManager = LoadingIndicator(root, R.id.progress_bar)
        // The result is applied only when resultCode equals RESULT_FILTERS_APPLIED; the FILTERS
        // extra, which may be absent and so null, goes to restoreFilters.
        resultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == RequestCodes.RESULT_FILTERS_APPLIED) {
                val resultIntent: Intent? = result.data
                val filters = resultIntent?.extras?.getString(FILTERS)
                getSubscription()?.restoreFilters(filters)
            }
        }

        // Starts disabled; the tradeCountData observer enables it once the count is above zero.
        m_searchIcon = root.findViewById<ImageView>(R.id.search_icon).apply {
            isEnabled = false
            setOnClickListener {
                activity?.let {
                    // Hands the search screen the current symbol filters, the serialized active
                    // filters, the shown interval text and the disclaimer flag, defaulting that
                    // flag to false.
                    SymbolSearchActivity.launch(
                        it, resultLauncher,
                        getSubscription()?.buildSymbolFilters(),
                        getSubscription()?.serializeFilters(),
                        m_interval.text.toString(),
                        getSubscription()?.disclaimerFlagData?.value ?: false
                    )
                }
            }
        }

        // Also disabled until trades exist; the sheet shares FilterTradesViewModel with this
        // fragment through the activity scope.
        m_filterPill = root.findViewById<LinearLayout>(R.id.filter_pill).apply {
            isEnabled = false
            setOnClickListener {
                FilterTradesBottomSheetDialogFragment.show(childFragmentManager)
            }
        }

        m_clearFiltersButton = root.findViewById<TextView>(R.id.clear_button_textview).apply {
            setOnClickListener {
                m_filtersAdapter?.clearFilters()
            }
        }

        m_tradeListContainer = root.findViewById<ViewGroup>(R.id.listContainer)
        // Item animations are turned off and the size is treated as fixed, so submitted lists swap
        // in without animated row changes.
        m_tradesRecyclerView = root.requireViewById<RecyclerView>(R.id.trades_list).apply {
            itemAnimator = null
            setHasFixedSize(true)
        }

        m_filtersRecyclerView = root.requireViewById<RecyclerView>(R.id.filters_recyclerview)
            .apply {
                layoutManager = LinearLayoutManager(
                        context, LinearLayoutManager.HORIZONTAL, false
                )
            }

        m_interval = root.requireViewById<TextView>(R.id.interval)
        m_numOfTradesTextView = root.requireViewById<TextView>(R.id.num_of_trades)
        m_pnl = root.requireViewById<PrivacyModeTextView>(R.id.pnl)

        // Picks the tooltip by priority: disclaimer first, then hidden totals, else the plain PnL
        // info; for example, disclaimer false and hideTotals true gives PNL_UNAVAILABLE_INFO.
        m_pnlInfo = root.requireViewById<View>(R.id.pnl_info).apply {
            setOnClickListener {
                val tooltipType = if (subscription?.disclaimerFlagData?.value == true) {
                    TooltipType.PNL_UNAVAILABLE_INCOMPLETE_INFO
                } else if (subscription?.hideTotalsData?.value == true) {
                    TooltipType.PNL_UNAVAILABLE_INFO
                } else {
                    TooltipType.PNL_INFO
                }
                val tooltip = TooltipFactory.getInstance()
                    .createTooltip(context, tooltipType, Gravity.TOP or Gravity.END)
                // Kept so the count and disclaimer observers can cancel a tooltip that describes
                // outdated values.
                m_tooltip = tooltip
                tooltip?.showInternal(baseActivity?.contentView() as ViewGroup, m_pnlInfo)
            }
        }

        m_pnlPerc = root.requireViewById<TextView>(R.id.pnl_perc).apply {
            visibility = View.GONE
        }

        m_filtersLayout = root.requireViewById<LinearLayout>(R.id.filters_linearlayout)

        // The runnable opens account statements from the has-more panel; its info icon shows the
        // incomplete-trades tooltip anchored to the tapped view.
        m_hasMoreUIManager = HasMoreUIManager(
                root, R.id.has_more_panel, R.id.has_more,
                R.id.has_more_info, Runnable { openActivityStatements() },
                true
        ).apply {
            setInfoClickListener {
                val tooltip = TooltipFactory.getInstance()
                    .createTooltip(this@UnlimitedTradesFragment.context,
                        TooltipType.INCOMPLETE_TRADES_INFO, Gravity.TOP or Gravity.END
                    )
                m_tooltip = tooltip
                tooltip?.showInternal(baseActivity?.contentView() as ViewGroup, it)
            }
        }

        m_dateRangeTitle = root.requireViewById<TextView>(R.id.date_range_picker_textview)
        m_dateRangePill = root.requireViewById<View>(R.id.date_range_picker_pill).apply {
            setOnClickListener {
                // The sheet is seeded with the current range and bounds, and its choice returns
                // through dateSelected.
                DateSelectBottomSheetDialogFragment.show(
                    childFragmentManager, subscription?.dateRangeData?.value,
                    subscription?.dateBoundsData?.value,
                    dateRangeCallback(this@UnlimitedTradesFragment)
                )
            }
        }

        m_sortSelectorUIManager = SortBarView(
                root, R.id.sort_picker_pill, R.id.sort_picker_textview
        ).apply {
                setOnSortClickListener {
                    // Opens the sort picker with the current sort selected
                    SortSelectBottomSheetDialogFragment.show(
                            childFragmentManager, subscription?.sortTypeData?.value,
                            sortCallback(this@UnlimitedTradesFragment)
                    )
                }
        }

        // The empty state offers retry, statements, a switch back to the legacy screen and
        // clearing filters, each wired below.
        m_noResultUIManager = NoResultUIManager(
            root, R.id.empty_state, R.id.empty_image, R.id.empty_text, R.id.retry_button,
            R.id.activity_statements_button, R.id.revert_to_legacy_button, R.id.clear_filters_btn
        ).apply {
            setActionClickListener {
                getSubscription()?.retry()
            }
            setAccountLinkClickListener {
                openActivityStatements()
            }
            setSsoHintClickListener {
                // Sets FORCE_LEGACY_TRADES before refreshing, so the refreshed screen can take the
                // legacy path.
                SettingsStore.putBoolean("FORCE_LEGACY_TRADES", true)
                refreshTradesFragment()
            }
            // Clear any filters
            setFiltersHintClickListener {
                m_filtersAdapter?.clearFilters()
            }
        }

        m_contractClarificationLogic = ContractClarificationUILogic(
            root,
            R.id.cd_contract_clarification_container
        )

        val banner = root.findViewById<View>(R.id.banner)
        showFeatureIntroBanner(banner)

        return root
    }

    /**
     * The banner is shown only when the dismissed flag is exactly false; if AppConfig.instance is
     * null, the banner keeps its layout visibility.
     */
    private fun showFeatureIntroBanner(banner: View) {
        if (AppConfig.instance?.unlimitedTradesIntroDismissed == false) {
            banner.visibility = View.VISIBLE
            banner.findViewById<View>(R.id.ivClose).setOnClickListener {
                // Dismissal is persisted before the 500 ms fade, and the banner is set to GONE
                // only when the fade ends.
                AppConfig.instance?.unlimitedTradesIntroDismissed = true
                banner.animate().alpha(0f).setDuration(500)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            banner.visibility = View.GONE
                        }
                    })
            }
        }
    }

    /**
     * Example: state SUCCEEDED, hideTotals false, count 0 and no disclaimer gives true; a count
     * that has not loaded defaults to -1 and gives false.
     */
    private fun showNumberOfTrades(): Boolean {
        val subscription = getOrCreateSubscription()
        val requestState = subscription.requestStateData.value
        val hideTotals = subscription.hideTotalsData.value ?: false
        val tradesCount = subscription.filteredCountData.value ?: -1
        val disclaimer = subscription.disclaimerMediator.value ?: false

        return requestState != UnlimitedTradesSubscription.RequestState.FAILED_BACKEND
                && requestState != UnlimitedTradesSubscription.RequestState.FAILED_SSO
                && requestState != UnlimitedTradesSubscription.RequestState.MIDNIGHT
                && !hideTotals && tradesCount > -1 && !disclaimer
    }

    /**
     * Partial picks are ignored: both the preset range and the date pair must be present.
     */
    internal fun dateSelected(
        dateRange: DateSelectBottomSheetDialogFragment.PreCreatedDateRange?,
        pair: Pair<Date, Date>?
        ) {
        if (dateRange != null && pair != null) {
            getSubscription()?.selectDateRange(dateRange, pair)
        }
    }

    /**
     * A dismissed sort sheet passes null, which leaves the sort unchanged.
     */
    internal fun sortSelected(sortType: SortSelectBottomSheetDialogFragment.SortType?) {
        if (sortType != null) {
            getSubscription()?.setSortType(sortType)
        }
    }

    override fun filterChanged() {
    }

    /**
     * Adapters are detached from the RecyclerViews before the references are dropped, and the
     * clarification logic gets retryPending before release; super runs last.
     */
    override fun onDestroyViewGuarded() {
        m_progressUIManager = null
        m_noResultUIManager = null
        m_sortSelectorUIManager = null
        m_hasMoreUIManager = null
        m_tradesRecyclerView.adapter = null
        m_filtersRecyclerView.adapter = null
        m_unlimitedTradesAdapter = null
        m_filtersAdapter = null
        m_contractClarificationLogic?.retryPending()
        m_contractClarificationLogic = null
        resultLauncher = null
        super.onDestroyViewGuarded()
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)

        // Listens on the activity's fragment manager for the feedback sheet's result, tied to this
        // fragment's lifecycle; the screen refreshes only if the legacy screen should now be
        // shown.
        activity?.supportFragmentManager?.setFragmentResultListener(
            "sab.gt.activity.feedback.feedback_bottom_sheet",
            this@UnlimitedTradesFragment
        ) { _, _ ->
            if (AppConfig.instance.shouldShowLegacyTradesScreen()) {
                refreshTradesFragment()
            }
        }

        // The subscription is the adapter's TradeActionListener; the cast fails otherwise.
        m_unlimitedTradesAdapter = UnlimitedTradesAdapter(
            getOrCreateSubscription() as UnlimitedTradesAdapter.TradeActionListener,
            m_tradesRecyclerView,
            viewLifecycleOwner.lifecycle
        )
        m_tradesRecyclerView.adapter = m_unlimitedTradesAdapter

        m_filtersAdapter = FilterPillAdapter(this)
        m_filtersRecyclerView.adapter = m_filtersAdapter

        // Must run before setObservers, which reads m_filterTradesViewModel; an earlier read of
        // the lateinit would throw.
        findViewModels()

        setObservers()
    }

    /**
     * Connects every subscription and view-model stream to the views, all bound to
     * viewLifecycleOwner so they stop when the view is destroyed.
     */
    private fun setObservers() {
        val subscription = getOrCreateSubscription()

        // A spinner shows during the load of new items
        m_progressUIManager?.observe(viewLifecycleOwner, subscription.requestStateData)

        // When there is no trades to show
        m_noResultUIManager?.observe(
                viewLifecycleOwner,
                subscription.requestStateData, subscription.tradeCountData,
                subscription.filteredTradesData, subscription.linksData
        )

        subscription.requestStateData.observe(viewLifecycleOwner) {
            // The list is shown only when the request SUCCEEDED and the filtered trades are
            // non-empty, so loading and failure states hide it.
            m_tradeListContainer.visibility = if (
                it == UnlimitedTradesSubscription.RequestState.SUCCEEDED
                        && subscription.filteredTradesData.value?.isNotEmpty() == true
            ) View.VISIBLE else View.GONE

            // Show a message when loading takes long
            if (it == UnlimitedTradesSubscription.RequestState.IN_PROGRESS_LONG) {
                val snackbarText =
                    AndroidResources.getString(R.string.TRADES_LONG_LASTING_LOADING)
                // Shown for 5 seconds; Cancel marks the request failed, and on dismissal a toast
                // appears if the state has become FAILED_SSO.
                Snackbar.make(m_tradesRecyclerView, snackbarText, 5_000)
                    .setAction(AndroidResources.getString(R.string.CANCEL)) {
                        getSubscription()?.onRequestFailed()
                    }.apply {
                        addCallback(object : Snackbar.Callback() {
                            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                                super.onDismissed(transientBottomBar, event)
                                if (getSubscription()?.requestStateData?.value ==
                                    UnlimitedTradesSubscription.RequestState.FAILED_SSO
                                ) {
                                    context?.let { context ->
                                        Toast.makeText(
                                            context,
                                            "Can't connect, please try again later.",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                            }
                        })
                    }.show()
            }
        }

        // Collect updates while the view is at least started
        viewLifecycleOwner.lifecycleScope.launch {
            // Each collector restarts whenever the view returns to STARTED and is cancelled when
            // it drops below, so collection pauses while the view is stopped.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                getSubscription()?.collectDateBounds()
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                getSubscription()?.collectFilteredTrades()
            }
        }

        m_hasMoreUIManager?.observe(
                viewLifecycleOwner,
                subscription.hideTotalsData, subscription.disclaimerFlagData,
                subscription.activeFiltersData, subscription.linksData
        )

        subscription.filteredTradesData.observe(
            viewLifecycleOwner,
            tradesListObserver(subscription, this@UnlimitedTradesFragment)
        )

        subscription.disclaimerMediator.observe(viewLifecycleOwner) {
            // PnL and its info icon appear when a disclaimer applies or the filtered count is
            // positive; for example, count 3 and no disclaimer shows them, while no count and no
            // disclaimer hides them.
            val showPnl = it || (subscription.filteredCountData.value ?: 0) > 0
            m_pnl.visibility = if (showPnl) View.VISIBLE else View.GONE
            m_pnlInfo.visibility = if (showPnl) View.VISIBLE else View.GONE
            m_numOfTradesTextView.visibility = if (showNumberOfTrades()) View.VISIBLE else View.GONE

            // The values behind an open tooltip may have changed, so it is closed.
            m_tooltip?.cancel()

            // With a disclaimer the PnL text is forced to the unavailable message, overriding what
            // pnlTotalsObserver last wrote.
            if (it) {
                m_pnl.apply {
                    initPrivacyDisplayMode(PrivacyDisplayMode.NORMAL)
                    setTextColor(BaseUIUtil.getViewThemeColor(m_pnl, R.attr.fg_tertiary))
                    text = AndroidResources.getString(R.string.PNL_UNAVAILABLE)
                }
            }
        }

        subscription.filteredCountData.observe(viewLifecycleOwner) {
            m_numOfTradesTextView.text = AndroidResources.getFormattedString(
                R.string.NUM_OF_TRADES,
                NumberFormat.getNumberInstance(NumberUtils.LOCALE).format(it)
            )
            // Visibility is recomputed from all four inputs of showNumberOfTrades, not from the
            // count alone.
            m_numOfTradesTextView.visibility = if (showNumberOfTrades()) View.VISIBLE else View.GONE
            val showPnl = subscription.disclaimerMediator.value == true || (it != null && it > 0)
            m_pnl.visibility = if (showPnl) View.VISIBLE else View.GONE
            m_pnlInfo.visibility = if (showPnl) View.VISIBLE else View.GONE
            m_tooltip?.cancel()
        }

        subscription.dateRangeData.observe(viewLifecycleOwner) {
            m_dateRangeTitle.text = it?.desc
        }

        m_sortSelectorUIManager?.observe(
                viewLifecycleOwner, subscription.sortTypeData,
                subscription.filteredTradesData
        )

        subscription.dateBoundsData.observe(viewLifecycleOwner) {
            if (it == null) return@observe
            // Equal bounds show one date; otherwise both dates are formatted in the default locale
            // and joined with " - ", so identical timestamps give a single date.
            m_interval.text = if (it.first == it.second) {
                DateFormat.getDateInstance().format(it.first)
            } else {
                DateFormat.getDateInstance().format(it.first) + " - " +
                        DateFormat.getDateInstance().format(it.second)
            }
        }

        subscription.pnlData.observe(
            viewLifecycleOwner,
            pnlTotalsObserver(subscription, this@UnlimitedTradesFragment)
        )

        subscription.activeFiltersData.observe(viewLifecycleOwner) {
            // Chips are shown only when the subscription reports filters present; a missing
            // subscription hides them.
            if (getSubscription()?.isFilterEmpty == false) {
                m_filtersLayout.visibility = View.VISIBLE
                m_filtersAdapter?.setItems(it.orEmpty().toList())
            } else {
                m_filtersLayout.visibility = View.GONE
            }
        }

        // Selections made on the filter screen are forwarded to the subscription, which drives the
        // filtered streams above.
        m_filterTradesViewModel.selectedFilters.observe(viewLifecycleOwner) { filters ->
            filters?.let {
                getSubscription()?.updateFilters(it)
            }
        }

        m_filterTradesViewModel.switches.observe(
            viewLifecycleOwner, switchesObserver(subscription)
        )

        subscription.tradeCountData.observe(viewLifecycleOwner) {
            // Search and filtering are allowed only once at least one trade exists.
            m_searchIcon.isEnabled = it > 0
            m_filterPill.isEnabled = it > 0
        }

        // Show contract clarifications for the trades
        subscription.tradeListData.observe(viewLifecycleOwner) { trades ->
            m_contractClarificationLogic?.run {
                // Previous clarifications are cleared before showing those for the new trade list,
                // so they do not pile up.
                clear()
                showClarifications(trades, ContractClarificationOrigin.POSITION_LIST)
            }
        }

        subscription.linksData.observe(viewLifecycleOwner) { linkItems ->
            linkItems?.let {
                // The statements button is added only when links exist and the session is ready;
                // nothing here removes it again.
                if (AllowedFeatures.isSessionReady()) {
                    m_filterTradesViewModel.setButtons(
                        listOf(
                            FilterItems.FilterButton(
                                R.drawable.ic_statements,
                                AndroidResources.getString(R.string.GO_TO_ACTIVITY_STATEMENTS),
                                activityStatementsAction(this@UnlimitedTradesFragment)
                            )
                        )
                    )
                }
            }
        }

        subscription.accountCodeData.observe(viewLifecycleOwner) {
            it?.let {
                // An account code hides the group-by-account switch; for example, true yields only
                // the partial-fill switch.
                setupFiltersScreenSwitches(!it)
            }
        }
    }

    /**
     * Builds the switches in a fixed order: account grouping with id 0, defaulting to false, then
     * partial-fill grouping with id 1, defaulting to true, using stored values when storage is
     * available.
     */
    private fun setupFiltersScreenSwitches(showAccountsSwitch: Boolean) {
        val switches = ArrayList<FilterItems.GroupBySwitchFilterItem>(1)
        if (showAccountsSwitch) {
            switches.add(
                FilterItems.GroupBySwitchFilterItem(
                0, groupByAccountTitle,
                UserPersistentStorage.getInstance()?.isUnlimitedTradesGroupByAccount() ?: false
                )
            )
        }
        switches.add(
            FilterItems.GroupBySwitchFilterItem(
                1,
                groupByIdTitle,
                UserPersistentStorage.getInstance()?.isUnlimitedTradesGroupById() ?: true
            )
        )
        m_filterTradesViewModel.setSwitches(switches)
    }

    /**
     * Active filters that appear on the filter screen are passed through, while the others narrow
     * the trade list first, so the screen offers choices only from trades matching those hidden
     * filters; a missing subscription passes a null list.
     */
    fun setupFilters() {
        val unlimitedTradesFilters =
            ArrayList<FilterTradesViewModel.TradeFilter>()
        val typeFilters = HashSet<FilterTradesViewModel.TradeFilter>()

        getSubscription()?.activeFiltersData?.value?.forEach {
            if (it.type.showOnFiltersScreen) {
                unlimitedTradesFilters.add(it)
            } else {
                typeFilters.add(it)
            }
        }

        val augmentedTradeList = getSubscription()
            ?.tradeList
            ?.filter { trade ->
                FilterTradesViewModel.TradeFilterType.matchesFilters(
                    trade,
                    typeFilters
                )
            }
            ?.toMutableList()

        m_filterTradesViewModel.setTrades(augmentedTradeList, unlimitedTradesFilters)
    }

    /**
     * Clears filters in both the subscription and the shared view model so the two stay in step.
     */
    override fun resetFilters() {
        getSubscription()?.resetFilters()
        m_filterTradesViewModel.clearSelectedFilters()
    }

    override fun resetFilter() {
    }

    /**
     * Removes the filter from both holders, matching resetFilters.
     */
    override fun removeFilter(filter: FilterTradesViewModel.TradeFilter) {
        getSubscription()?.removeFilter(filter)
        m_filterTradesViewModel.removeFilter(filter)
    }

    /**
     * Does nothing until linksData holds a value; otherwise it logs in to the resolved URL for the
     * linked activity.
     */
    internal fun openActivityStatements() {
        getSubscription()?.linksData?.value?.let {
            BaseClient.getInstance()
                .loginWithName(
                    it.resolvedUrl, true,
                    it.activity
                )
        }
    }

    /**
     * On resume the screen is refreshed only when the legacy screen should be shown and no filter
     * is applied.
     */
    override fun refreshUponResumeIfNeeded() {
        if (AppConfig.instance.shouldShowLegacyTradesScreen() && !filterApplied()) {
            refreshTradesFragment()
        }
    }

    override fun onEnterParameterizedQueryContractSearch() {
    }

    override fun onExitFromParameterizedQueryContractSearch() {
    }

    /**
     * Uses the activity as owner, so the same FilterTradesViewModel instance is shared with the
     * filter bottom sheet.
     */
    private fun findViewModels() {
        activity?.let {
            m_filterTradesViewModel = ViewModelProvider(it)[FilterTradesViewModel::class.java]
        }
    }
}
