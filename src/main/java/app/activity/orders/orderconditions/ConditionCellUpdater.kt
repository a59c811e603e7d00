/*
 * Keeps each condition cell's available price trigger methods in step with the record named by its
 * conditionCondIdEx. onItemChanged files the cell ref in cellsByKey under that key and refreshes
 * it at once. When this class is registered with RecordConditionTracker, each later record change
 * comes back through onCellChanged and runs the same refresh. Selecting an item removes it from
 * the index, while onRefresh and onClear do nothing.
 */
package app.activity.orders.orderconditions

import control.Control
import utils.CommonUtils2

class ConditionCellUpdater(private val listener: ConditionsRefreshable) : ConditionsListener, RecordConditionTracker.CellChangeListener {
    private val cellsByKey = mutableMapOf<String, MutableSet<ConditionItemRef>>()

    override fun onCellChanged(cellRef: ConditionItemRef) = refreshMarketData(cellRef)

    override fun onItemSelected(item: ConditionCellItem) {
        // Skips the selected item if it has no condIdEx, like onItemChanged, which skips such
        // items.
        val key = item.uiOrderConditionParam?.conditionCondIdEx ?: return
        CommonUtils2.removeFromSet(cellsByKey, key) { isSameItem(item, it) }
    }

    /**
     * Matches by item id, so a ref whose item was later replaced by a copy still matches.
     */
    private fun isSameItem(item: ConditionCellItem, cellRef: ConditionItemRef) = cellRef.item.id == item.id

    override fun onRefresh() = Unit

    override fun onItemChanged(conditionCellRef: ConditionItemRef) {
        (conditionCellRef.item as? ConditionCellItem)?.let { conditionCellItem ->
            conditionCellItem.uiOrderConditionParam?.conditionCondIdEx?.let { key ->
                CommonUtils2.putIntoSet(cellsByKey, key, conditionCellRef)
                refreshMarketData(conditionCellRef)
            }
        }
    }

    override fun onClear() = Unit

    /**
     * If the record gives no trigger method ids, the cell is left as it is and the listener is not
     * refreshed. Otherwise the ids go into marketDataParam, and a missing triggerMethodId takes
     * the first id. For example, ids [X, Y] with no selection pick X, and an empty list leaves it
     * null.
     */
    private fun refreshMarketData(cellRef: ConditionItemRef) {
        val currentItem = cellRef.item as ConditionCellItem
        Control.instance().getRecord(currentItem.uiOrderConditionParam.conditionCondIdEx).priceTriggerMethodIds()?.let { availablePriceTriggerMethodIds ->
            val newMarketData = currentItem.marketDataParam.copy(availablePriceTriggerMethodIds = availablePriceTriggerMethodIds)
            cellRef.item = currentItem.copy(
                uiOrderConditionParam = if (currentItem.uiOrderConditionParam.triggerMethodId == null) {
                    currentItem.uiOrderConditionParam.copy(triggerMethodId = availablePriceTriggerMethodIds.firstOrNull())
                } else {
                    currentItem.uiOrderConditionParam
                },
                marketDataParam = newMarketData
            )
            listener.refresh()
        }
    }
}
