/*
 * Searches contracts without an industry filter, building its subscription from the derivative sec
 * type and the conidExchange argument. On each resume it shows recent searches as a child
 * QuotesPredefinedFragment, or a no-recent-searches panel when there are none. A QuoteRowHolder
 * shows the active contract, and while that row is visible the panel stays hidden. A picked quote
 * goes to the host QueryContractActivity.
 */
package app.trade.activity.selectcontract

import android.os.Bundle
import android.view.View
import control.Record
import app.contract.state.ContractSelectedParcelable
import app.watchlist.QuotePersistentItem
import org.json.JSONException
import app.activity.quotes.QuotesPredefinedFragment
import sab.gt.app.R
import sab.gt.impact.quotes.ImpactQuotesPredefinedFragment
import app.impact.search.IndustrySearchSubscription
import app.shared.activity.base.BaseSubscription
import app.shared.util.BaseUIUtil
import app.compat.AndroidResources

class QuoteListContainerFragment: BaseQuoteListContainerFragment() {

    /**
     * Null before the view is created and after destroy, so every ?. call on it does nothing
     * outside that span.
     */
    private var activeQuoteWrapper: QuoteRowHolder? = null

    override fun allowIndustryFilter(): Boolean = false

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): IndustrySearchSubscription? {
        val secType    = arguments?.getString("sab.gt.selectcontract.required_derivative_sec_type")
        val conidExchg = arguments?.getString("sab.gt.activity.conidExchange")
        return ContractSearchSelection(key, allowIndustryFilter(), secType, conidExchg)
    }

    override fun layoutRes(): Int = R.layout.quote_list_container_fragment

    @Throws(JSONException::class)
    override fun onViewCreatedGuarded(view: View, bundle: Bundle?) {
        super.onViewCreatedGuarded(view, bundle)

        // Initialize the active contract row holder
        activeQuoteWrapper = QuoteRowHolder(view.findViewById<View>(R.id.active_quote_container))
    }

    override fun loadContracts( view: View ) {
        val subscription = getOrCreateSubscription()
        // The branch tests recentItems but displays recentRecords.
        if ( !subscription.recentItems().isEmpty() ) {
            showRecents()
            displayContractListFragment( subscription.recentRecords(), true)
        } else {
            onAllQuotesInvalidated()
        }
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        // The logo listener is registered only while resumed and removed again on pause.
        activeQuoteWrapper?.registerLogoListener()
    }

    override fun onPauseGuarded() {
        // Unregistering before super pairs with the registration done after super in
        // onResumeGuarded.
        activeQuoteWrapper?.unregisterLogoListener()
        super.onPauseGuarded()
    }

    override fun loadMore(query: String?, listener: ImpactQuotesPredefinedFragment.RecordsLoadListener) {
    }

    override fun onDestroyGuarded() {
        // Clearing it makes a late updateActiveContract bind nothing.
        activeQuoteWrapper = null
        super.onDestroyGuarded()
    }

    /**
     * If the host activity is not a QueryContractActivity, the selection is dropped.
     */
    override fun onQuoteSelected(record: Record) {
        (activity as? QueryContractActivity)?.let { activity ->
            activity.searchForContract(record);
        }
    }

    override fun onAllQuotesInvalidated() {
        removeContractListFragment()
        showNoRecents()
    }

    fun showNoRecents() {
        // A null row counts as no active contract, so the panel shows.
        val hasActiveContract = activeQuoteWrapper?.isVisible() ?: false
        m_noResults.visibility    = if (hasActiveContract) {View.GONE} else {View.VISIBLE}
        m_listLoading.visibility  = View.GONE
        m_recentHeader.visibility = View.GONE
        m_noResultsText.text      = AndroidResources.getString( R.string.NO_RECENT_SEARCHES )
        m_noResultsMessage.text   = AndroidResources.getString( R.string.SEARCH_BY_SYMBOL_COMPANY_NAME_OR_ISIN )
        m_noResultsMessage.setOnClickListener(null)
    }

    fun updateActiveContract(record: Record) {
        // The body returns early when getActivityIfSafe gives null, so nothing is bound once the
        // fragment has lost its activity.
        BaseUIUtil.runOnUiOrPlatform {
            // Show this contract in the "active" contract row...
            if (getActivityIfSafe() == null) {
                return@runOnUiOrPlatform
            }
            activeQuoteWrapper?.bind(record, this)

            // Don't show "no recents" if there's a contract
            if (activeQuoteWrapper?.isVisible() ?: false && !hasListChildFragment()) {
                m_noResults.visibility = View.GONE
            }
        }
    }

    override fun displayContractListFragment(contracts: List<Record?>, recents: Boolean) {
        val subscription = getOrCreateSubscription()
        // This makes any call do nothing while the subscription has no recent items, including
        // calls from the base class's popular and top callbacks.
        if (subscription.recentItems().isEmpty()) {
            return
        }

        val context = activity as? BaseQueryContractActivity
        if (null == context) {
            return
        }
        // No transaction is started for an activity that is finishing.
        if (context.isFinishing) {
            return
        }

        m_listLoading.visibility  = View.GONE
        m_noResults.visibility    = View.GONE

        val contractFragment   = QuotesPredefinedFragment()
        val fragArgs           = Bundle()
        // Builds one parcelable per record in the same order. A null record still yields an item,
        // built from a null contractKey.
        val selectedContracts  = Array<ContractSelectedParcelable?>(contracts.size) { index ->
            val record = contracts[index]
            val qpi = QuotePersistentItem(record?.contractKey);
            qpi.updateFromRecord( record )

            ContractSelectedParcelable(qpi)
        }
        fragArgs.putParcelableArray("sab.gt.quotes.contracts", selectedContracts)
        // extra args
        fragArgs.putString ("sab.gt.quotes.pageName", "")
        fragArgs.putString ("sab.gt.layout_id", "RECENT_CONTRACTS")
        fragArgs.putBoolean("sab.gt.gfis_data_in_use", false)
        // Set to true when the host returns on exit or has a redirect.
        fragArgs.putBoolean("sab.gt.selectcontract.redirect", context.getReturnOnExit() || context.hasRedirect())
        fragArgs.putBoolean("sab.gt.show_logos", true)
        // extra fields
        fragArgs.putString ("impact.search.industry_code", getSubscription()!!.industryCode())
        contractFragment.arguments = fragArgs
        // listener
        contractFragment.setOnImpactQuotesPredefinedFragmentListener(this)
        // put the contract fragment into the list frame
        val transaction = childFragmentManager.beginTransaction()
        transaction.replace(R.id.contract_list_fragment_frame, contractFragment)
        // replace drops any earlier list fragment, and commitNow makes hasListChildFragment true
        // before this method returns.
        transaction.commitNow()
    }
}
