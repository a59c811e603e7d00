/*
 * Fetches the account "Cushion" value only while at least one condition cell needs it.
 * onItemChanged adds a cell ref and then calls onClear, which subscribes when cells exist and no
 * subscription is active. onData copies a new cushion string into every tracked cell and refreshes
 * the listener once, and only if some cell changed. onItemSelected drops a cell, and when none
 * remain it calls onRefresh, which unsubscribes and clears the subscribed flag.
 */
package app.activity.orders.orderconditions

import orders.AccountRelatedData
import orders.AccountRelatedDataListener
import orders.AccountRelatedDataManager
import orders.AccountRelatedDataProcessor

class CushionTracker(
    private val listener: ConditionsRefreshable,
    private val selectedAccountOrAllocId: String
) : ConditionsListener, AccountRelatedDataProcessor {
    //we will only subscribe if we really need this data
    private var subscribed = false
    /**
     * Every ref added here is cast to ConditionCellItem in onData, so only refs to cell items may
     * be added.
     */
    private val cellRefs = mutableSetOf<ConditionItemRef>()
    private val subscriber = AccountRelatedDataListener(
        keys = setOf("Cushion"),
        processor = this
    )

    private fun subscribe() {
        AccountRelatedDataManager.INSTANCE.addListener(selectedAccountOrAllocId, null, subscriber)
        subscribed = true
    }

    override fun onData(accountRelatedData: AccountRelatedData) {
        // Nothing happens when the map or its "Cushion" key is missing; cells keep their old
        // value.
        val cushionStr = accountRelatedData.accountRelatedDataMap?.get("Cushion")?.toString() ?: return
        var shouldNotify = false
        cellRefs.forEach {
            val cellItem = it.item as ConditionCellItem
            // Skipping cells whose value already matches means a repeated identical cushion
            // triggers no refresh.
            if (cellItem.marketDataParam.marginCushion != cushionStr) {
                // The ref gets a new copied item rather than a mutated one, so anything holding
                // the old item still sees the old value.
                it.item = cellItem.copy(
                    marketDataParam = cellItem.marketDataParam.copy(
                        marginCushion = cushionStr
                    )
                )
                shouldNotify = true
            }
        }
        if (shouldNotify) {
            listener.refresh()
        }
    }

    override fun onItemSelected(item: ConditionCellItem) {
        // Matches by item id, so a ref is removed even if its item was replaced by a copy.
        cellRefs.removeIf { it.item.id == item.id }
        if (cellRefs.isEmpty() && subscribed) {
            //unsubscribe. no need to fetch cushion if no cells with cushion.
            onRefresh()
        }
    }

    override fun onRefresh() {
        AccountRelatedDataManager.INSTANCE.removeListener(selectedAccountOrAllocId, subscriber)
        subscribed = false
    }

    /**
     * A cell added while already subscribed gets the cached value at once; before the first
     * subscription it stays empty until onData runs.
     */
    override fun onItemChanged(conditionCellRef: ConditionItemRef) {
        //update with cached value if we have it
        if (subscribed) {
            val cellItem = conditionCellRef.item as ConditionCellItem
            // Sets the field to null when no cached data or key exists for the account.
            cellItem.marketDataParam.marginCushion = AccountRelatedDataManager.INSTANCE.getCachedAccountRelatedDataForAccount(selectedAccountOrAllocId)
                ?.accountRelatedDataMap?.get("Cushion")?.toString()
        }
        cellRefs.add(conditionCellRef)
        // Because cellRefs now has at least one entry, this subscribes unless a subscription is
        // already active.
        onClear()
    }

    override fun onClear() {
        if (cellRefs.isEmpty() || subscribed) return
        subscribe()
    }
}
