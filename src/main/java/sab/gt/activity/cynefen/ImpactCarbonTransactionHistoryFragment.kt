/*
 * Shows the carbon transaction history as a list, subscribing under the CARBON_TRANSACTIONS key
 * and rendering rows through an ImpactTransactionListAdapter. onViewCreatedGuarded must run first,
 * because it creates the subscription, adapter, list reference and scroll helper that the resume,
 * save and click paths rely on. The scroll position is written both to the saved-state bundle and
 * to the fragment arguments, so it comes back after recreation and again on each resume. Tapping a
 * row that has a primary value sends both halves of the pair, as JSON text, to the receipt
 * activity.
 */
package sab.gt.activity.cynefen

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView

import app.client.SubscriptionManager

import app.model2.CarbonTransactionHistorySubscription
import app.model2.DataPair
import app.model2.ImpactTransactionListAdapter

import app.activity.base.BaseFragment
import sab.gt.app.R
import app.shared.activity.base.BaseSubscription.SubscriptionKey
import app.shared.ui.table.BaseLayoutManager
import app.shared.util.BaseUIUtil
import app.shared.util.ScrollPositionHelper

class ImpactCarbonTransactionHistoryFragment : BaseFragment<CarbonTransactionHistorySubscription>() {
    private var adapter: ImpactTransactionListAdapter? = null
    private lateinit var transactionsList: ListView
    private lateinit var viewPortRestoreLogic: ScrollPositionHelper

    override fun createSubscription(key: SubscriptionKey, vararg extraData: Any): CarbonTransactionHistorySubscription {
        return CarbonTransactionHistorySubscription(key)
    }

    /**
     * The two extra keys must match the ones the receipt fragment reads, and each half of the pair
     * travels as its JSON text.
     */
    private fun openTransactionDetails(row: DataPair) {
        val intent = Intent(activity, ImpactCarbonTransactionReceiptActivity::class.java)
        intent.putExtra(
            "impact.carbon.transaction.receipt.data",
            row.primary?.json.toString()
        )
        intent.putExtra(
            "impact.carbon.transaction.receipt.library",
            row.secondary?.json.toString()
        )
        startActivity(intent)
    }

    override fun createSubscriptionKey(): SubscriptionKey {
        return SubscriptionManager.CARBON_TRANSACTIONS
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {}

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View {
        val layout = inflater.inflate(R.layout.transactions, null)
        return layout
    }

    /**
     * The reload is posted to the UI thread, so this can be called from whatever thread delivers
     * new data.
     */
    fun onDataSetChanged() {
        runOnUiThread {
            adapter?.reloadItems()
        }
    }

    override fun onResumeGuarded() {
        // Posting waits until the list has been laid out before restoring; the arguments hold the
        // position stored in onSaveInstanceGuarded.
        transactionsList.post {
            viewPortRestoreLogic.restoreViewport(arguments)
        }
        // make the updates when we resume
        adapter?.reloadItems()
    }

    override fun onSaveInstanceGuarded(outState: Bundle) {
        viewPortRestoreLogic.saveViewportToBundle(outState)
        // The position is also kept in the arguments, which outlive a plain pause, so that
        // onResumeGuarded can restore it.
        viewPortRestoreLogic.saveViewportToBundle(arguments)
        super.onSaveInstanceGuarded(outState)
    }

    override fun onViewCreatedGuarded(rootView: View, savedInstanceState: Bundle?) {
        getOrCreateSubscription()
        val layout = BaseLayoutManager.getCyneFenLayout()
        adapter = ImpactTransactionListAdapter(this, R.layout.impact_cd_order_row, layout)
        transactionsList = rootView.findViewById(R.id.transactions_list)
        viewPortRestoreLogic = ScrollPositionHelper(transactionsList)
        viewPortRestoreLogic.restoreViewport(savedInstanceState)
        transactionsList.setOnItemClickListener { _, _, index, _ ->
            val item = adapter?.getItem(index) as? DataPair
            // Rows without a primary value have nothing to show in a receipt, so taps on them are
            // ignored.
            if (item != null && item.primary != null) {
                openTransactionDetails(item)
            }
        }
        BaseUIUtil.hideDivider(transactionsList)
        // set up the empty text.
        BaseUIUtil.setupEmptyStateFromView(rootView, transactionsList, adapter)
    }
}
