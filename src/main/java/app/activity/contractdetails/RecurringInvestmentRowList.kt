/*
 * Extends the filtered order list for one contract by adding recurring-investment rows and a "see
 * all" row after each load. onListLoaded appends these rows and records the investment rows in
 * addedRows. prepareList strips them out again before the next load, so repeated loads do not pile
 * up duplicates.
 */
package app.activity.contractdetails

import app.contract2.ContractDescriptor
import orders.list.FilteredOrdersLogic
import orders.list.LogicCallbacks
import app.contractdetails.orders.OrderSeeAllRow
import app.orders.ui.RecurringRow
import app.shared.recurringinvestment.RecurringInvestmentManager
import app.tablemodel.ListModelBase
import java.util.concurrent.CopyOnWriteArrayList

class RecurringInvestmentRowList(
    listModel: ListModelBase?,
    logicCallbacks: LogicCallbacks?,
    contract: ContractDescriptor?,
    id: Long,
    scripts: List<*>?,
    listCount: Int,
    exchangesIds: String?,
    fieldIds: String?,
    private val cdData: ContractDetailsState?) : FilteredOrdersLogic(listModel, logicCallbacks, contract, id, scripts, listCount, exchangesIds, fieldIds, true, null, true, null) {

    /**
     * Holds only the rows this class inserted, so prepareList can remove exactly those.
     */
    private val addedRows: CopyOnWriteArrayList<RecurringRow> = CopyOnWriteArrayList<RecurringRow>()
    // The contract details state can still be null here: a table model that builds this list from
    // its base constructor passes its own state before that is set. The "see all" row needs it.
    private val orderRowEntry: OrderSeeAllRow? = cdData?.let { OrderSeeAllRow(it) }

    /**
     * Investment rows are added only for an existing account that either shows all investments
     * while the manager has accounts, or is itself eligible. The first case takes every investment
     * for the conId; the second takes only the current account's investments. A missing descriptor
     * or conId throws.
     */
    override fun onListLoaded(entries: MutableList<Any>, isSnapshot: Boolean) {
        val records = dataModel().records()
        val acc = control.Control.instance().account()
        if (acc != null && (acc.showsAllInvestments() && RecurringInvestmentManager.getInstance().hasAccounts()
            || RecurringInvestmentManager.getInstance().isCurrentAccountEligible)) {
            val investments =
                if (acc.showsAllInvestments()) RecurringInvestmentManager.getInstance().getAllInvestmentsForConId(contractDescriptor()?.conId!!)
                else RecurringInvestmentManager.getInstance().getCurrentInvestmentsForConId(contractDescriptor()?.conId!!)
            // Without the screen's state the rows take the contract's live record.
            val record = cdData?.record ?: control.Control.getInstance().getRecord(contractDescriptor())
            for (investment in investments) {
                val recurringRow = RecurringRow(investment, record)
                addedRows.add(recurringRow)
                entries.add(recurringRow)
            }
        }
        // The "see all" row is added once, and only when the data model has records.
        if (orderRowEntry != null && !records.isNullOrEmpty() && !entries.contains(orderRowEntry)) {
            entries.add(orderRowEntry)
        }
    }

    /**
     * Undoes everything onListLoaded added.
     */
    override fun prepareList(list: MutableList<Any>) {
        list.removeAll(addedRows)
        addedRows.clear()
        orderRowEntry?.let { list.remove(it) }
    }
}
