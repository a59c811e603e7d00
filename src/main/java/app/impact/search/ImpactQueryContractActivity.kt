/*
 * Runs a contract search screen: text typed into the editor produces type-ahead results in a
 * RecyclerView, and with no active search a suggestions container shows either tabbed quote-list
 * and scanner pages or a single quote-list fragment. Intent extras for required derivative sec
 * type, swap search, redirect and fund family decide which of those layouts is built and whether
 * the industry filter is allowed. Results arrive through typeAheadLoaded or typeAheadFailed, which
 * fill the adapter and swap visibility between the list and the no-results view, while
 * setScreenStateInt switches between the recent and type-ahead views. The logo listener lives from
 * onCreateGuarded to onDestroy, and the watchlist receiver is registered only between onStart and
 * onStop.
 */
package app.impact.search

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.android.material.textfield.TextInputLayout

import contract.ContractMessage.SearchBy
import contract.ContractMessage.SearchType
import contract.ContractSelector.QuickAddToWatchlist
import app.contract2.OptionChain

import control.Control

import ixrivik.IxriVik

import app.trade.activity.selectcontract.BaseQueryContractActivity
import app.trade.activity.selectcontract.BaseQuoteListContainerFragment
import app.trade.activity.selectcontract.QueryContractSubscription
import app.trade.activity.selectcontract.QueryContractSubscription.ScreenState
import app.trade.activity.selectcontract.SelectContractAdapter
import sab.gt.app.R
import sab.gt.impact.quotes.ImpactQuotesPredefinedFragment
import sab.gt.impact.quotes.ImpactQuotesUtils
import sab.gt.impact.quotes.ImpactQuotesUtils.SimpleAddToWatchlistResultBroadcastReceiver
import sab.gt.impact.search.scanner.ImpactQuoteListContainerFragment
import sab.gt.impact.search.scanner.QuoteListAndScannerFragmentAdapter
import sab.gt.impact.search.scanner.ScannerType
import sab.gt.shared.interfaces.IOptionsUserCapabilitiesHelper
import sab.gt.shared.logos.CompanyLogoLoader
import sab.gt.shared.selectcontract.RedirectTarget
import app.shared.ui.table.DividerItemDecoration2
import app.shared.util.BaseUIUtil
import sab.gt.ui.AsciiEditText

import utils.MessageUtils

import app.contract2.BaseOrder
import app.contract2.SecType
import app.contract2.ContractSearchResult.ResultNote
import app.contract4.ImpactSearchAdapter
import app.watchlist.QuotePersistentItem
import app.contract.state.ContractSelectedParcelable
import app.compat.AndroidResources

/**
 * Search activity that builds on BaseQueryContractActivity and also serves as the
 * QueryContractActivity2 host for the predefined quotes fragment.
 */
class ImpactQueryContractActivity(): BaseQueryContractActivity(), ImpactQuotesPredefinedFragment.QueryContractActivity2 {
    /**
     * These lateinit views are assigned in onCreateGuarded; reading any of them before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var m_typeAheadRecyclerView: RecyclerView
    lateinit var m_typeAheadLoading: View
    lateinit var m_typeAheadAdapter: ImpactSearchAdapter
    lateinit var m_typeAheadNoResults: View
    lateinit var m_instrumentSuggestionsContainer: LinearLayout

    // Tabs are hidden for swap searches and redirects unless a derivative sec type is required
    private fun allowTabs(): Boolean {
        // Example: with a required derivative extra this is true even for a swap search; with no
        // such extra, a swap search or a redirect makes it false.
        return intent.hasExtra("sab.gt.selectcontract.required_derivative_sec_type") || (!intent.getBooleanExtra("sab.gt.form.selectcontract.swap_contract_search", false) && !hasRedirect())
    }
    /**
     * True only when there is no required derivative, the search is a swap search or has a
     * redirect, and no fund family extra is present. Example: a plain redirect gives no tabs and
     * allows the filter.
     */
    private val m_allowIndustryFilter: Boolean
        get() {
            return !intent.hasExtra("sab.gt.selectcontract.required_derivative_sec_type") && (intent.getBooleanExtra(
                "sab.gt.form.selectcontract.swap_contract_search",
                false
            ) || hasRedirect()) && !intent.hasExtra("sab.gt.form.selectcontract.fund_family_conidex")
        }
    /**
     * This getter and the next ones re-read the intent on every access rather than caching a
     * value.
     */
    private val m_hasRequiredDerivative: Boolean
        get() {
            return intent.hasExtra("sab.gt.selectcontract.required_derivative_sec_type")
        }
    private val m_requiredDerivativeSecType: SecType
        get() {
            return SecType.fromCode(intent.getStringExtra("sab.gt.selectcontract.required_derivative_sec_type"))
        }
    private val m_requiredDerivativeString: String?
        get() {
            return intent.getStringExtra("sab.gt.selectcontract.required_derivative_sec_type")
        }
    private val m_swapContractSearch: Boolean
        get() {
            return intent.getBooleanExtra("sab.gt.form.selectcontract.swap_contract_search", false)
        }
    /**
     * Both loader arguments are ignored; any logo update just triggers a list refresh.
     */
    private val m_companyLogoCallback = IxriVik.LoaderListener { _, _ ->
            onCompanyLogoUpdate()
    }

    private val m_broadcastReceiver = object : SimpleAddToWatchlistResultBroadcastReceiver() {
        override fun onWatchlistChanged(message: String) {
            super.onWatchlistChanged(message)
            // The type-ahead list is redrawn only while it is the visible state; the recent view
            // is left alone.
            if (screenState() == ScreenState.TYPE_AHEAD_SEARCH) {
                m_typeAheadAdapter.notifyDataSetChanged()
            }
        }

        // Watchlist result text is shown as a short snackbar over the content view.
        override fun onWatchlistMessage(text: String) {
            makeSnackbar(text)
        }
    }
    /**
     * Snapshot of hasRecents, taken at creation and compared again in onResumeGuarded to tell when
     * the single quote-list fragment must be rebuilt.
     */
    private var m_hasRecents = false
    lateinit var m_editor: AsciiEditText
    override fun editor(): AsciiEditText {
        return m_editor
    }

    private fun onCompanyLogoUpdate() {
        if (screenState() == ScreenState.TYPE_AHEAD_SEARCH) {
            m_typeAheadAdapter.notifyDataSetChanged()
        }
    }

    override fun allowShowNavMenu(): Boolean {
        return false
    }

    override fun customTitleLayoutId(): Int {
        return R.layout.window_title_impact_search
    }

    override fun loggerName(): String {
        return "ImpactQueryContractActivity"
    }

    public override fun showFeedbackButton(): Boolean {
        return false
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        setContentView(R.layout.impact_search)

        // window's generic lookup (the activity's findViewById is ambiguous with ActivityHost's)
        m_typeAheadRecyclerView = window.findViewById(R.id.type_ahead_result_list)
        m_typeAheadLoading = window.findViewById(R.id.type_ahead_loading)
        m_instrumentSuggestionsContainer = window.findViewById(R.id.instrumentSuggestionsContainer)
        m_editor = window.findViewById<AsciiEditText>(R.id.EditTextContractSelect)
        // Characters rejected by the AsciiEditText produce a long toast warning instead of being
        // inserted.
        editor().setInvalidCharacterListener {
            Toast.makeText(this, AndroidResources.getString(R.string.INVALID_CHARACTER_WARNING), Toast.LENGTH_LONG).show()
        }
        // The end icon clears the query text and dismisses the keyboard.
        window.findViewById<TextInputLayout>(R.id.search_symbols).setEndIconOnClickListener {
            m_editor.setText("")
            BaseUIUtil.hideKeyboardFromBinder(this, m_editor.windowToken)
        }
        m_editor.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) BaseUIUtil.hideKeyboardFromBinder(this, m_editor.windowToken)
        }
        m_typeAheadNoResults = window.findViewById(R.id.type_ahead_no_results)
        // The view fields above are set before the base setup runs, so anything reached from it
        // that reads them finds them assigned.
        super.onCreateGuarded(savedInstanceState)

        m_hasRecents = hasRecents()
        if (allowTabs()) {
            val pagerAdapter = QuoteListAndScannerFragmentAdapter(this, returnOnExit || hasRedirect(), requiredDerivativeSecType(), m_hasRecents)
            val tabLayout = m_instrumentSuggestionsContainer.findViewById<TabLayout>(R.id.instrumentSuggestionsTabLayout)
            val viewPager = m_instrumentSuggestionsContainer.findViewById<ViewPager2>(R.id.instrumentSuggestionsViewPager)
            viewPager.adapter = pagerAdapter
            TabLayoutMediator(tabLayout, viewPager) { tab, position ->
                tab.text = pagerAdapter.pageTitle(position)
            }.attach()
            // The starting page is chosen from the intent only on first creation, so a recreated
            // activity does not have its page reset from the intent.
            if (savedInstanceState == null) {
                val scannerTypeOrdinal = intent.getIntExtra("sab.gt.selectcontract.scanner_type", -1)
                // An ordinal of -1 means no scanner type; any other value indexes
                // ScannerType.entries, so an out-of-range ordinal throws. Example: 0 selects the
                // first entry.
                val scannerType = if (scannerTypeOrdinal == -1) null else ScannerType.entries[scannerTypeOrdinal]
                viewPager.setCurrentItem(pagerAdapter.positionForScannerType(scannerType), false)
            }
        } else {
            setFragmentsForNoTabs()
        }

        // Picking a contract from the type-ahead list marks the subscription as an exact match.
        m_typeAheadAdapter = ImpactSearchAdapter(this, SelectContractAdapter.ContractSelectListener {
            subscription.setExactMatch(true)
        })
        m_typeAheadRecyclerView.adapter = m_typeAheadAdapter
        m_typeAheadRecyclerView.addItemDecoration(DividerItemDecoration2(this))

        // The screen always opens in the recent-search state with the suggestions container
        // visible.
        setScreenState(ScreenState.RECENT_SEARCH)

        // This is paired with unregisterListener in onDestroy, so logo updates keep refreshing the
        // list for the whole life of the activity.
        CompanyLogoLoader.getInstance().registerListener(m_companyLogoCallback)
        m_editor.requestFocus()
    }

    fun setFragmentsForNoTabs() {
        // The container's existing children are cleared before the quote-list fragment replaces
        // its content; the commit runs asynchronously.
        m_instrumentSuggestionsContainer.removeAllViews()
        supportFragmentManager.beginTransaction()
            .replace(R.id.instrumentSuggestionsContainer, quoteListContainerFragment(intent.extras))
            .commit()
    }

    override fun setTypeAheadLoading(loading: Boolean) {
        // When loading stops only the spinner is hidden; the list and no-results visibility are
        // left for typeAheadLoaded or setScreenStateInt to decide.
        m_typeAheadLoading.visibility = if(loading) View.VISIBLE else View.GONE
        if (loading) {
            m_typeAheadRecyclerView.visibility = View.VISIBLE
            m_typeAheadNoResults.visibility = View.GONE
        }
    }
    override fun setScreenStateInt(mode: ScreenState) {
        // Each branch acts only when the requested state differs from the current one, so
        // repeating the same state changes no visibility.
        when(mode) {
            ScreenState.RECENT_SEARCH -> {
                if (screenState() != mode) {
                    setTypeAheadLoading(false)
                    m_typeAheadRecyclerView.visibility = View.GONE
                    m_typeAheadNoResults.visibility = View.GONE
                    m_instrumentSuggestionsContainer.visibility = View.VISIBLE
                }
            }
            ScreenState.TYPE_AHEAD_SEARCH -> if (screenState() != mode) {
                // Example: an empty adapter with the spinner gone shows the no-results view; an
                // empty adapter while still loading keeps the list visible instead.
                if (m_typeAheadAdapter.isEmpty && m_typeAheadLoading.visibility == View.GONE) {
                    m_typeAheadRecyclerView.visibility = View.GONE
                    m_typeAheadNoResults.visibility = View.VISIBLE
                } else {
                    m_typeAheadRecyclerView.visibility = View.VISIBLE
                    m_typeAheadNoResults.visibility = View.GONE
                }
                m_instrumentSuggestionsContainer.visibility = View.GONE
            }
            else -> logger().warning("Unsupported ListViewMode arrived. " + mode)
        }
    }

    override fun checkEmptyList() {
        // The empty-list message is shown only in the type-ahead state and only when the adapter
        // holds zero items.
        if (screenState() == ScreenState.TYPE_AHEAD_SEARCH && m_typeAheadAdapter.itemCount == 0) {
            showMessage(AndroidResources.getString(R.string.QUOTES_MSG_1))
        }
    }

    override fun makeSnackbar(text: String?) {
        // A null text throws NullPointerException here because of the non-null assertion.
        Snackbar.make(contentView(), text!!, Snackbar.LENGTH_SHORT).show()
    }

    override fun executeSearch() {
    }

    override fun onStart() {
        super.onStart()
        // The receiver listens only while the activity is started, so watchlist messages sent
        // while stopped do not reach this screen.
        m_broadcastReceiver.register(LocalBroadcastManager.getInstance(this))
    }

    override fun onStop() {
        m_broadcastReceiver.unregister(LocalBroadcastManager.getInstance(this))
        super.onStop()
    }

    override fun toggleVisibilities(s: Editable?) {

    }

    override fun supportsWideScreen(): Boolean {
        return true
    }

    override fun supportsTheming(): Boolean {
        return true
    }

    override fun query(text: String, type: SearchBy?, date: String?, sectype: SearchType?, activeType: String?, status: String?) {
        // For a swap search the active type is replaced with "*"; otherwise the caller's value is
        // passed through unchanged.
        super.query(text, type, date, sectype, if (intent.getBooleanExtra("sab.gt.form.selectcontract.swap_contract_search", false)) "*" else activeType, status)
    }

    private fun quoteListContainerFragment(args: Bundle?): BaseQuoteListContainerFragment {
        // A null extras bundle is replaced with an empty Bundle before the fragment arguments are
        // built.
        val bundle = args ?: Bundle()
        return ImpactQuoteListContainerFragment().apply {
            arguments = ImpactQuoteListContainerFragment.createArguments(bundle, m_allowIndustryFilter)
        }
    }

    override fun exitActivity(contractSelectedParcelable: ContractSelectedParcelable) {
        // The single-argument form forwards to the two-argument exitActivity with null as the
        // second argument.
        exitActivity(contractSelectedParcelable, null)
    }

    override fun typeAheadLoaded(data: MutableList<out BaseOrder>?, notes: MutableList<ResultNote>?, grouped: MutableMap<String, MutableList<BaseOrder>>?) {
        if (data == null) {
            // A null result set scrolls back to the top and clears the adapter; the non-null
            // layout manager assertion requires one to be set on the list.
            m_typeAheadRecyclerView.layoutManager!!.scrollToPosition(0)
            m_typeAheadAdapter.submitItems(ArrayList())
        } else {
            val items: MutableList<OptionChain> = ArrayList<OptionChain>()
            for (order: BaseOrder in data) {
                // Every result is cast to OptionChain. A BaseOrder that is not one throws
                // ClassCastException here.
                items.add(order as OptionChain)
            }

            val subscription = subscription
            val exactMatch = MessageUtils.boolOrDefault(subscription.exactMatch, false)

            // Items go through filterDerivatives, the query is turned into a match pattern, and
            // the subscription's conids and exact-match flag (false when unset) are passed along
            // with the rest.
            m_typeAheadAdapter.updateItems(filterDerivatives(items), createPattern(subscription.query), !returnOnExit, subscription.getConIds(null), exactMatch, false)
        }

        // Visibility and the accessibility count are updated only for a non-empty adapter; an
        // empty result leaves the current views as they are.
        if (!m_typeAheadAdapter.isEmpty) {
            m_typeAheadRecyclerView.visibility = View.VISIBLE
            m_typeAheadNoResults.visibility = View.GONE
            editor().announceForAccessibility(AndroidResources.getFormattedString(R.string.X_RESULTS_FOUND, m_typeAheadAdapter.itemCount))
        }
    }

    override fun typeAheadFailed(lastSearchType: SearchType) {
        // The view changes are posted to the UI thread, so this callback can be delivered from a
        // background thread.
        runOnUiThread {
            m_typeAheadRecyclerView.visibility = View.GONE
            m_typeAheadNoResults.visibility = View.VISIBLE
            editor().announceForAccessibility(AndroidResources.getString(R.string.IMPACT_NO_RESULTS_FOUND))
        }
    }

    override fun handleRedirect(target: RedirectTarget?): Boolean {
        // Whether a redirect is handled depends only on RedirectTarget.shouldHandle for the given
        // target.
        return RedirectTarget.shouldHandle(target)
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        // Without tabs, the quote-list fragment is rebuilt only when recents availability has
        // changed since the last check, and the snapshot is updated first.
        if (!allowTabs() && m_hasRecents != hasRecents()) {
            m_hasRecents = hasRecents()
            setFragmentsForNoTabs()
        }
        val subscription = subscription
        // If no traditional results are present yet, the type group is marked as loading again on
        // resume.
        if (subscription.getTraditionalResults() == null) {
            subscription.markTypeGroupLoading()
        }
    }

    override fun createSubscription(): QueryContractSubscription {
        val createSubscription = super.createSubscription()
        // The subscription created here is told not to reuse its task.
        createSubscription.setReuseTask(false)
        return createSubscription
    }

    override fun onDestroy() {
        // Removes the listener registered in onCreateGuarded before the base teardown runs.
        CompanyLogoLoader.getInstance().unregisterListener(m_companyLogoCallback)
        super.onDestroy()
    }

    override fun quickAddToWatchlist(contractList: List<QuotePersistentItem>, quickAddToWatchlist: QuickAddToWatchlist) {
        // Results are broadcast through LocalBroadcastManager, the same singleton
        // m_broadcastReceiver registers with while started.
        ImpactQuotesUtils.addAllToWatchlist(contractList, quickAddToWatchlist, LocalBroadcastManager.getInstance(this))
    }

    override fun redirect(
        intent: Intent,
        selected: ContractSelectedParcelable?,
        redirect: RedirectTarget?
    ) {
        // Nothing happens when the redirect is not handled. When the options capabilities check is
        // enabled the subscription is refreshed instead of exiting, and the cast throws if the
        // subscription is not an IOptionsUserCapabilitiesHelper.
        if (handleRedirect(redirect)) {
            if (Control.getInstance().getCacheManager().isOptionsCapabilitiesCheckEnabled()) {
                val subscription = subscription as IOptionsUserCapabilitiesHelper
                subscription.refresh()
            } else {
                finishExit(intent, redirect, returnOnExit)
            }
        }
    }

    override fun requiredDerivativeSecType(): SecType {
        // Reads the same extra as m_requiredDerivativeSecType, so both always give the same
        // result.
        return SecType.fromCode(intent.getStringExtra("sab.gt.selectcontract.required_derivative_sec_type"))
    }

    override fun requiredDerivativeString(): String? {
        // Returns the raw extra, or null when the intent lacks it.
        return intent.getStringExtra("sab.gt.selectcontract.required_derivative_sec_type")
    }

}
