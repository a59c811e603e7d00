/*
 * Binds the history fragment's list view to rows built from the subscription's data for the
 * current account. reloadItems turns each transaction into a DataPair with the shared carbon
 * library and then notifies the list. getText supplies the message shown when there are no rows,
 * chosen from the subscription's load flag. Both read fragment.subscription with !!, so the
 * fragment's subscription must be set before either is called.
 */
package app.model2

import android.widget.ListView
import app.compat.AndroidResources
import app.shared.ui.table.ColumnListBase
import app.shared.ui.table.ColumnLayout
import control.Control
import sab.gt.activity.cynefen.ImpactCarbonTransactionHistoryFragment
import sab.gt.app.R

class ImpactTransactionListAdapter(val fragment: ImpactCarbonTransactionHistoryFragment, container: Int, layout: ColumnLayout) : ColumnListBase(fragment, container, layout) {
    /**
     * Initialized before the init block below runs, since property initializers and init blocks
     * run in declaration order.
     */
    var transactionsList: ListView = findCellView(R.id.transactions_list) as ListView

    override fun isHeaderVisible(): Boolean = false

    override fun getText(): String {
        val currentAccountName = Control.getInstance().currentAccount?.accountName()
        val subscription = fragment.subscription!!
        // An account flagged as loaded gives NO_ITEMS_TO_DISPLAY. A missing flag or no current
        // account gives LOADING.
        return if (currentAccountName?.let { subscription.loadStatus[it] } == true)
            AndroidResources.getString(R.string.NO_ITEMS_TO_DISPLAY)
        else
            AndroidResources.getString(R.string.LOADING)
    }

    init {
        transactionsList.adapter = this
    }

    fun reloadItems() {
        // Rows are rebuilt from scratch; a missing or empty result leaves the list empty, and
        // getText then decides the message.
        // ColumnListBase's row list (a raw Java list)
        @Suppress("UNCHECKED_CAST")
        val rows = items as MutableList<Any?>
        rows.clear()

        val subscription = fragment.subscription!!
        val currentAccountName = Control.getInstance().currentAccount?.accountName()
        val transactionsResult = currentAccountName?.let { subscription.transactions[it] }
        val transactionItems = transactionsResult?.transactions()
        if (!transactionItems.isNullOrEmpty()) {
            for (transactionItem in transactionItems) {
                // Each row captures the library as it is now; a library that arrives later only
                // shows up after another reloadItems.
                rows.add(DataPair(transactionItem, subscription.carbonLibrary))
            }
        }

        notifyChange()
    }
}
