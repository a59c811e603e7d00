package sab.gt.activity.orders.pendingOcaOrderList

import app.order2.OrderRecord

/**
 * One row in the pending OCA list. first and last mark the row's place in the list.
 */
data class PendingOcaOrderItem(
    private val id: String,
    val orderRecord: OrderRecord,
    val first: Boolean,
    val last: Boolean
) : IPendingOcaOrderItem {

    /**
     * Returns the id passed in, which is the row's identity in the list.
     */
    override fun getId(): String = id

    override fun getItemType(): IPendingOcaOrderItem.ItemType =
        IPendingOcaOrderItem.ItemType.OCA_ORDER
}
