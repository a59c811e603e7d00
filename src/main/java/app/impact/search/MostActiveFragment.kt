/*
 * Shows a list of most active contracts fed by a MostActiveOptionsSubscription, with a ViewFlipper
 * switching between loading, empty and list states. The subscription pushes data through
 * setInstruments, which turns raw contract data into parcelables and swaps a child quotes fragment
 * when the list changes. The child fragment's own arguments hold the current contracts, and the
 * next update compares against them. A local broadcast receiver is registered while the view
 * exists and shows watchlist results as a snackbar.
 */
package app.impact.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ViewFlipper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.contract.state.ContractSelectedParcelable
import app.contract2.ContractDescriptor
import app.watchlist.QuotePersistentItem
import com.google.android.material.snackbar.Snackbar
import control.AllowedFeatures
import app.activity.base.BaseFragment
import app.activity.base.FragmentDelegate
import app.activity.quotes.QuotesPredefinedFragment
import app.activity.quotes.SimpleQuotesFragment
import sab.gt.app.R
import sab.gt.impact.quotes.ImpactQuotesPredefinedFragment
import sab.gt.impact.quotes.ImpactQuotesUtils.SimpleAddToWatchlistResultBroadcastReceiver
import app.impact.search.MostActiveOptionsSubscription.ContractData
import app.shared.activity.base.BaseSubscription.SubscriptionKey

class MostActiveFragment : BaseFragment<MostActiveOptionsSubscription>() {
    private val m_broadcastReceiver: SimpleAddToWatchlistResultBroadcastReceiver =
            object : SimpleAddToWatchlistResultBroadcastReceiver() {
                override fun onWatchlistMessage(message: String) {
                    makeSnackbar(message)
                }
            }
    /**
     * Read from arguments in onCreateGuarded and passed to the child quotes fragment as its
     * redirect flag.
     */
    private var m_startedForResult = false
    private var m_contentVF: ViewFlipper? = null
    /**
     * Also restored by tag after recreation, so updates can compare against it and remove it.
     */
    private var m_quotesFragment: SimpleQuotesFragment<*>? = null

    /**
     * Option mode comes from the arguments set by createFragment and defaults to false when they
     * are absent.
     */
    override fun createSubscription(key: SubscriptionKey, vararg extraData: Any?): MostActiveOptionsSubscription {
        return MostActiveOptionsSubscription(key, arguments?.getBoolean(OPTION_MODE_KEY, false)
                ?: false)
    }

    private fun addQuoteListFragment(contracts: Array<ContractSelectedParcelable>) {
        // Internal builds use the impact quotes fragment with the MOST_ACTIVE_OPTIONS layout;
        // other builds use the plain one with RECENT_CONTRACTS. Both get the same contracts, page
        // name and redirect flag.
        val fragment = if (AllowedFeatures.isInternalBuild()) {
            ImpactQuotesPredefinedFragment().apply {
                arguments = Bundle().apply {
                    putParcelableArray("sab.gt.quotes.contracts", contracts)
                    putString("sab.gt.layout_id", "MOST_ACTIVE_OPTIONS")
                    putString("sab.gt.quotes.pageName", "MostActiveOptionsList")
                    putBoolean("sab.gt.show_logos", true)
                    putBoolean("sab.gt.quotes.KEEP_ACTIVITY", true)
                    putBoolean("sab.gt.selectcontract.redirect", m_startedForResult)
                }
            }
        } else {
            QuotesPredefinedFragment().apply {
                arguments = Bundle().apply {
                    putParcelableArray("sab.gt.quotes.contracts", contracts)
                    putString("sab.gt.layout_id", "RECENT_CONTRACTS")
                    putString("sab.gt.quotes.pageName", "MostActiveOptionsList")
                    putBoolean("sab.gt.show_logos", true)
                    putBoolean("sab.gt.quotes.KEEP_ACTIVITY", true)
                    putBoolean("sab.gt.selectcontract.redirect", m_startedForResult)
                }
            }
        }

        // The tag lets onCreateGuarded find this fragment again after the fragment is recreated.
        childFragmentManager.beginTransaction().replace(R.id.quotesFragmentContainer, fragment, QUOTES_TAG).commit()
        m_quotesFragment = fragment
    }

    /**
     * Lists count as equal only if they have the same length and the same symbols in the same
     * order. Contract ids are not compared, so [AAPL, MSFT] against [AAPL, MSFT] with other ids
     * gives true, and the fragment is not rebuilt.
     */
    private fun contractsEquals(oldContracts: Array<ContractSelectedParcelable>?, newContracts: Array<ContractSelectedParcelable>?) = when {
        oldContracts === newContracts -> true
        oldContracts == null || newContracts == null -> false
        oldContracts.size != newContracts.size -> false
        else -> (oldContracts.indices).all { oldContracts[it].symbol == newContracts[it].symbol }
    }

    /**
     * A null input gives null, which selects flipper child 1. An empty list gives an empty array,
     * which still counts as content and selects child 2.
     */
    private fun createContracts(rawContracts: ArrayList<ContractData>?): Array<ContractSelectedParcelable>? {
        return rawContracts?.let { myRawContracts ->
            Array(myRawContracts.size) { i ->
                val contractDescriptor = ContractDescriptor(myRawContracts[i].conId)
                val quoteItem = QuotePersistentItem(contractDescriptor)
                quoteItem.setListingNameValue(myRawContracts[i].symbol)
                quoteItem.setSecType(myRawContracts[i].secType)
                ContractSelectedParcelable(quoteItem)
            }
        }
    }

    private fun makeSnackbar(message: String) {
        getView()?.let { Snackbar.make(it, message, Snackbar.LENGTH_SHORT).show() }
    }

    private fun removeQuotesFragmentIfPossible() {
        m_quotesFragment?.let {
            childFragmentManager.beginTransaction().remove(it).commit()
        }
        m_quotesFragment = null
    }

    fun setInstruments(contracts: ArrayList<ContractData>?, isLoading: Boolean) {
        // Fragment transactions and view changes are posted to the UI thread.
        runOnUiThread {
            // While loading, child 0 is shown and any existing quotes fragment is removed.
            if (isLoading) {
                updateViewFlipper(null, isLoading)
                updateContractsFragment(null, isLoading)
            } else {
                val arg = m_quotesFragment?.arguments?.getParcelableArray("sab.gt.quotes.contracts")
                // The stored array may not be a ContractSelectedParcelable array at runtime, so
                // the cast can fail. In that case its elements are copied into a properly typed
                // array made by CREATOR.
                val oldContracts = try {
                    @Suppress("UNCHECKED_CAST")
                    arg as Array<ContractSelectedParcelable>?
                } catch (e: ClassCastException) {
                    ContractSelectedParcelable.CREATOR.newArray(arg!!.size).also {
                        System.arraycopy(arg, 0, it, 0, it.size)
                    }
                }

                val newContracts = createContracts(contracts)
                // The flipper is always refreshed, but the child fragment is replaced only when
                // the symbol list differs from the one it already shows.
                updateViewFlipper(newContracts, isLoading)
                if (!contractsEquals(oldContracts, newContracts)) {
                    updateContractsFragment(newContracts, isLoading)
                }
            }
        }
    }

    private fun updateContractsFragment(contracts: Array<ContractSelectedParcelable>?, isLoading: Boolean) {
        // Without a usable activity no transaction is attempted. The call is logged and skipped.
        if (activityIfSafe == null) {
            logger().err(".updateContractsFragment(...) is called while Activity is finishing. This should not happen.")
            return
        }
        removeQuotesFragmentIfPossible()
        // A null list only removes the old fragment, leaving the flipper on its empty child.
        if (!isLoading && contracts != null) {
            addQuoteListFragment(contracts)
        }
    }

    private fun updateViewFlipper(contracts: Array<ContractSelectedParcelable>?, isLoading: Boolean) {
        when {
            // Children are indexed 0 for loading, 1 for no contracts and 2 for the list.
            isLoading -> m_contentVF?.displayedChild = 0
            contracts == null -> m_contentVF?.displayedChild = 1
            else -> m_contentVF?.displayedChild = 2
        }
    }

    override fun createFragmentLogic() = object : FragmentDelegate(this) {
        override fun shouldDetachSubscription(): Boolean {
            return true
        }
    }

    override fun loggerName(): String {
        return "MostActiveFragment"
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // A missing bundle is treated as not started for result.
        m_startedForResult = (arguments ?: Bundle()).getBoolean(RESULT_KEY, false)
        getOrCreateSubscription()
        if (savedInstanceState != null) {
            // Recovering the existing child fragment avoids adding a second one and keeps the
            // comparison in setInstruments working after recreation.
            m_quotesFragment = childFragmentManager.findFragmentByTag(QUOTES_TAG) as SimpleQuotesFragment<*>?
        }
    }

    override fun onCreateViewGuarded(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val layoutId = if (AllowedFeatures.isInternalBuild()) {
            R.layout.impact_most_active_options_fragment
        } else {
            R.layout.most_active_fragment
        }
        val view = inflater.inflate(layoutId, container, false)

        // Cleared again in onDestroyViewGuarded, so flipper updates between views are skipped
        // through the null-safe calls.
        m_contentVF = view?.findViewById(R.id.contentViewFlipper)
        return view
    }

    override fun onDestroyViewGuarded() {
        // Pairs with the registration in onViewCreatedGuarded, so the receiver is active only
        // while a view exists.
        LocalBroadcastManager.getInstance(requireActivity()).let {
            m_broadcastReceiver.unregister(it)
        }
        m_contentVF = null
        super.onDestroyViewGuarded()
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        // Starts on the empty child until the subscription delivers data.
        updateViewFlipper(null, false)

        // Registration is tied to the view because the snackbar needs getView() to be non-null.
        LocalBroadcastManager.getInstance(requireActivity()).let {
            m_broadcastReceiver.register(it)
        }
    }

    companion object {
        private const val RESULT_KEY = "result"
        private const val OPTION_MODE_KEY = "option_mode"
        private const val QUOTES_TAG = "most_active_quotes"

        @JvmStatic
        fun createFragment(bundle: Bundle?, forResult: Boolean, isOptionMode: Boolean): MostActiveFragment {
            // A caller's bundle gets both flags added to it; without one, a fresh bundle is used.
            val realBundle = bundle ?: Bundle()
            realBundle.putBoolean(RESULT_KEY, forResult)
            realBundle.putBoolean(OPTION_MODE_KEY, isOptionMode)
            return MostActiveFragment().apply { arguments = realBundle }
        }
    }
}
