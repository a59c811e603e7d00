/*
 * Header entry of the pending OCA list. It reports the HEADER type and returns the id it was built
 * with.
 */
package sab.gt.activity.orders.pendingOcaOrderList

data class PendingOcaOrderListHeaderItem(private val itemId: String) : IPendingOcaOrderItem {
    override fun getItemType(): IPendingOcaOrderItem.ItemType = IPendingOcaOrderItem.ItemType.HEADER

    override fun getId(): String = itemId
}
