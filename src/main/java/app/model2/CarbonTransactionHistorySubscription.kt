/*
 * Keeps the carbon transaction history per account, plus one shared carbon library, for the
 * transaction history fragment, fetching both through CarbonLibraryService. loadData asks for the
 * current account's history unless that account is already flagged as loaded, and asks for the
 * library while it is null. Each callback stores what it got and asks the fragment to redraw.
 * clearCache empties both maps, so the next loadData fetches the history again. Both requests need
 * an attached fragment, because its context is passed to the service.
 */
package app.model2

import app.jaltavio.TradesSubscriptionBase
import cynefen.CarbonLibraryService
import cynefen.CarbonLibraryService.CarbonLibrary
import cynefen.CarbonLibraryService.TransactionsResult
import control.Control
import text.CoreUtils
import java.util.concurrent.ConcurrentHashMap
import orders.list.CaseInsensitiveKey
import sab.gt.activity.cynefen.ImpactCarbonTransactionHistoryFragment
import app.shared.activity.base.BaseSubscription
import utils.MessageUtils
import utils.StringCallback

class CarbonTransactionHistorySubscription(key: BaseSubscription.SubscriptionKey) : TradesSubscriptionBase(key) {

    /**
     * Keyed by account name; only successful responses are stored here.
     */
    private val transactionsByAccount = ConcurrentHashMap<String, TransactionsResult>()
    val transactions: ConcurrentHashMap<String, TransactionsResult>
        get() = transactionsByAccount

    // An account counts as loaded once a request finished, whether it succeeded or not
    private val loadStatusByAccount = ConcurrentHashMap<String, Boolean>()
    val loadStatus: ConcurrentHashMap<String, Boolean>
        get() = loadStatusByAccount

    /**
     * Shared across accounts; it stays null after a failure, so a later loadData asks for it
     * again.
     */
    var carbonLibrary: CarbonLibrary? = null

    override fun getFragment(): ImpactCarbonTransactionHistoryFragment? {
        return super.getFragment() as? ImpactCarbonTransactionHistoryFragment
    }

    override fun clearCache() {
        // Clearing comes before the redraw, so the fragment sees neither data nor a loaded flag
        // and shows its loading state.
        loadStatusByAccount.clear()
        transactionsByAccount.clear()
        val fragment = getFragment()
        fragment?.onDataSetChanged()
        super.clearCache()
    }

    override fun setFilter(tf: CaseInsensitiveKey?, set: Boolean): Boolean {
        // Filtering is not supported; this always reports false.
        return false
    }

    override fun loadData() {
        super.loadData()

        val currentAccountName = Control.getInstance().currentAccount?.accountName()
        val fragment = getFragment()
        // Accounts flagged as loaded are skipped, failed ones included, so a failure is only
        // retried after clearCache. The flag is set only when the response arrives, so repeated
        // loadData calls before then send repeated requests.
        if (currentAccountName != null && loadStatusByAccount[currentAccountName] != true && fragment != null) {
            CarbonLibraryService.requestTransactionHistory(fragment.requireContext(), currentAccountName, object : StringCallback<TransactionsResult> {
                override fun onFailure(result: String?) {
                    loadStatus.remove(currentAccountName)
                    // Marking a failed account as loaded lets the adapter switch from the loading
                    // text to the no-items text.
                    loadStatus[currentAccountName] = true
                    val fragment = getFragment()
                    fragment?.onDataSetChanged()
                    MessageUtils.logError("CarbonTransactionHistorySubscription: failed getting Donations Transaction History: $result")
                }

                override fun onResult(result: TransactionsResult) {
                    // The result is stored before the flag is set, so a redraw never sees a loaded
                    // account without its data.
                    transactions[currentAccountName] = result
                    loadStatus[currentAccountName] = true
                    val fragment = getFragment()
                    fragment?.onDataSetChanged()
                    MessageUtils.logInfo("CarbonTransactionHistorySubscription: received list of transactions.")
                }
            })
        }

        if (fragment != null && carbonLibrary == null) {
            // This request does not depend on the history branch. It runs whenever a fragment is
            // attached and the library is still null, even when there is no current account.
            CarbonLibraryService.requestCarbonLibrary(fragment.requireContext(), CoreUtils.notNull(currentAccountName), object : StringCallback<CarbonLibrary?> {
                override fun onFailure(result: String?) {
                    carbonLibrary = null
                    MessageUtils.logError("CarbonTransactionHistorySubscription: failed getting Carbon Library: $result")
                }

                override fun onResult(result: CarbonLibrary?) {
                    carbonLibrary = result

                    val fragment = getFragment()
                    fragment?.onDataSetChanged()
                }
            })
        }
    }

}
