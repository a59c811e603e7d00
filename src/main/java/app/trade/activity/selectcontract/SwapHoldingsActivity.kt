/*
 * Shows the contract records delivered for the swap holdings screen and returns the chosen
 * contract to the caller. The screen starts with a loading view. companiesReceived or
 * companiesError then hides it and shows the empty-state view, shows a snackbar, or places an
 * ImpactQuotesPredefinedFragment filled with the records. exitActivity, the QueryContractActivity2
 * callback, finishes with RESULT_OK and an Intent holding the contract, its display fields and the
 * mirror data passed in by the launching Intent. The SwapHoldingsSubscription is found or created
 * lazily and kept in m_subscription.
 */
package app.trade.activity.selectcontract

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import app.compat.AndroidResources
import app.contract.state.ContractSelectedParcelable
import control.AllowedFeatures
import control.Control
import control.Record
import app.activity.base.BaseActivity
import sab.gt.app.R
import sab.gt.impact.quotes.ImpactQuotesPredefinedFragment
import app.shared.util.BaseUIUtil
import utils.MessageUtils
import app.contract2.SecType
import app.watchlist.QuotePersistentItem

class SwapHoldingsActivity : BaseActivity<SwapHoldingsSubscription>(), ImpactQuotesPredefinedFragment.QueryContractActivity2 {
    lateinit var m_contractListFragmentContainer: View
    lateinit var m_listLoading: View
    lateinit var m_noResultsView: View

    
    /**
     * Cached by getSubscription; null until its first call.
     */
    var m_subscription: SwapHoldingsSubscription? = null

    public override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // The title depends on whether the allocation holder reports a single account.
        setTitle(if (Control.instance().allocationHolder().isSingleAccount()) R.string.IMPACT_SWAP_HOLDINGS else R.string.IMPACT_PORTFOLIO_LISTTITLE_MULTIACCOUNT)
        setContentView(R.layout.swap_holdings)

        m_contractListFragmentContainer = findViewById(R.id.contract_list_view)
        m_listLoading = findViewById(R.id.list_loading)
        m_noResultsView = findViewById(R.id.no_results)

        val noResultsMessage = findViewById<TextView>(R.id.no_result_message)
        val noResultsDetails = findViewById<TextView>(R.id.no_result_details)
        noResultsMessage.text = AndroidResources.getString(R.string.IMPACT_NO_POSITIONS_TO_SWAP_)
        noResultsDetails.text = AndroidResources.getString(R.string.IMPACT_NO_POSITIONS_TO_SWAP_DESCRIPTION_)

        twsToolbar?.navigationView?.setOnClickListener { onBackPressed() }

        // Shows the loading view and hides the empty-state view until a result or error arrives.
        showLoading()
    }

    override fun supportsTheming(): Boolean {
        return true
    }

    override fun customTitleLayoutId(): Int {
        return R.layout.window_title_nofyi_noom_back
    }
    
    override fun allowShowNavMenu(): Boolean {
        return false
    }

    override fun supportsWideScreen(): Boolean {
        return true
    }

    /**
     * Prefers a subscription found by locateSubscription and creates one with a new key only if
     * none exists. Either way the field caches it, so later calls return the same object.
     */
    override fun getSubscription(): SwapHoldingsSubscription {
        if (m_subscription == null) {
            val existingSubscription = locateSubscription()
            if (existingSubscription != null) {
                m_subscription = existingSubscription
            } else {
                val subkey = createSubscriptionKey()
                m_subscription = SwapHoldingsSubscription(subkey)
            }
        }
        return m_subscription!!
    }

    private fun showLoading() {
        m_listLoading.visibility = View.VISIBLE
        m_noResultsView.visibility = View.GONE
    }

    fun companiesReceived(topContracts: List<Record?>) {
        m_listLoading.visibility = View.GONE
        // An empty list shows the empty-state view and places no fragment.
        if (topContracts.isEmpty()) {
            m_noResultsView.visibility = View.VISIBLE
        } else {
            displayContractListFragment(topContracts)
        }
    }

    fun companiesError() {
        MessageUtils.logError("ImpactQueryContractActivity - Could not load top movers.")
        // Only the loading view is hidden here; the empty-state view stays hidden and the message
        // appears as a snackbar.
        m_listLoading.visibility = View.GONE
        makeSnackbar(AndroidResources.getString(R.string.IMPACT_COULD_NOT_LOAD_CONTRACTS))
    }

    private fun displayContractListFragment(searchResults: List<Record?>) {
        val activity = this
        // Skips the fragment transaction when the activity is already finishing.
        if (activity.isFinishing) {
            return
        }
        val contractFragment: Fragment = ImpactQuotesPredefinedFragment()
        val args = Bundle()
        // Holds one parcelable per record, in the same order. A null record is still passed on, as
        // a QuotePersistentItem built from a null descriptor.
        val contracts = arrayOfNulls<ContractSelectedParcelable>(searchResults.size)
        for (i in searchResults.indices) {
            val record = searchResults[i]
            val quoteItem = QuotePersistentItem(record?.contractDescriptor())
            quoteItem.updateFromRecord(record)
            contracts[i] = ContractSelectedParcelable(quoteItem)
        }
        // The array is cast to Array<Parcelable?> for putParcelableArray. The page name is empty,
        // and the layout id depends on AllowedFeatures.isNonStandardBuild().
        args.putParcelableArray("sab.gt.quotes.contracts", contracts as Array<Parcelable?>)
        args.putString("sab.gt.quotes.pageName", "")
        args.putString(
            "sab.gt.layout_id",
            if (AllowedFeatures.isNonStandardBuild()) "GLOBAL_SWAP_HOLDINGS_CONTRACTS" else "IMPACT_SWAP_HOLDINGS_CONTRACTS"
        )
        args.putBoolean("sab.gt.selectcontract.redirect", true)
        contractFragment.arguments = args
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.contract_list_fragment_frame, contractFragment)
        // commitNow runs the replacement at once, so the fragment is attached when this method
        // returns; a later result replaces the previous fragment.
        transaction.commitNow()
    }

    private fun removeContractListFragment() {
        // Does nothing when the frame holds no fragment.
        val existingFragment = supportFragmentManager.findFragmentById(R.id.contract_list_fragment_frame)
        if (existingFragment != null) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.remove(existingFragment)
            transaction.commitNow()
        }
    }

    fun makeSnackbar(str: String?) {
        val rootView = findViewById<View>(R.id.contract_list_view)
        // The snackbar is anchored on the contract list view, and a null str throws here.
        Snackbar.make(rootView, str!!, Snackbar.LENGTH_SHORT).show()
    }

    override fun exitActivity(item: ContractSelectedParcelable) {
        val data = Intent()
        data.putExtra("sab.gt.contractdetails.data", item)
        // The result carries the parcelable under one key. Through putContractExtras it also
        // carries the label, secType, built symbol and display exchange under separate keys.
        putContractExtras(data, item)
        val intentBundle = intent.extras
        data.putExtra(
            "sab.gt.form.selectcontract.mirror_data",
            intentBundle?.getString("sab.gt.form.selectcontract.mirror_data")
        )
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    private fun putContractExtras(data: Intent, item: ContractSelectedParcelable) {
        val quote = item.description()
        val secType = quote.secType
        // The symbol text combines the label with the quote's secType, symbol, category, sector,
        // details and event trader flag.
        val symbol = BaseUIUtil.buildOrderDescription(
            item.label, SecType.fromCode(secType),
            quote.symbol, quote.category,
            quote.sector, quote.details,
            quote.isEventTrader
        )
        data.putExtra("sab.gt.activity.conidExchange", item.label)
        data.putExtra("sab.gt.activity.secType", secType)
        data.putExtra("sab.gt.activity.symbol", symbol)
        data.putExtra("sab.gt.activity.exchange", item.quoteItem.displayName)
    }
}
