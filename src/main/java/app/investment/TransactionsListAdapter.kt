/*
 * Adapter for the transactions list view that pairs each filtered recurring investment with its
 * market data record. reloadItems rebuilds all rows from the fragment's
 * RecurringInvestmentSubscription; updateRecord swaps the record into matching rows and redraws
 * only those.
 */
package app.investment

import android.widget.ListView
import app.compat.AndroidResources
import control.Record
import sab.gt.activity.recurringinvesttment.BaseRecurringInvestmentFragment
import sab.gt.app.R
import app.shared.recurringinvestment.RecurringInvestmentManager
import app.shared.ui.table.ColumnLayout
import app.shared.ui.table.ColumnListBase

class TransactionsListAdapter(
    private val fragment: BaseRecurringInvestmentFragment,
    defaultLayout: Int,
    layout: ColumnLayout
) : ColumnListBase(fragment, defaultLayout, layout) {
    lateinit var listView2: ListView
        private set

    init {
        // The adapter attaches itself to the list view while it is built, so the layout must
        // contain transactions_list.
        listView2 = findCellView(R.id.transactions_list) as ListView
        listView2.adapter = this
    }

    override fun isHeaderVisible(): Boolean {
        return false
    }

    override fun getText(): String {
        return AndroidResources.getString(if (RecurringInvestmentManager.getInstance().isLoading) R.string.LOADING else R.string.NO_ITEMS_TO_DISPLAY)
    }

    fun reloadItems() {
        items.clear()
        // The cast throws if the fragment's subscription is of another type.
        val subscription = fragment.subscription as RecurringInvestmentSubscription
        val list = subscription.filteredItems

        if (!list.isEmpty()) {
            val records = subscription.getRecordMap()
            for (c in list) {
                // An investment whose conId has no record in the map gets a null record.
                items.add(InvestmentRecordHolder(c, records[c.conId]))
            }
        }

        notifyChange()
    }

    fun updateRecord(record: Record) {
        val list = items
        if (list.isEmpty()) return
        val cnt = list.size
        for (i in 0 until cnt) {
            val holder = list[i] as InvestmentRecordHolder
            if (holder.investment == null) continue
            // Every row with this conid is updated, not only the first.
            if (holder.investment!!.conId == record.contract().conid()) {
                holder.record = record
                notifyRowChanged(i)
            }
        }
    }
}
