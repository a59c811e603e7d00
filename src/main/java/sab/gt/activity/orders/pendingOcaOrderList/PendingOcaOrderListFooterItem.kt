/*
 * Footer entry of the pending OCA list. It reports the FOOTER type and carries the group type that
 * FooterViewHolder binds.
 */
package sab.gt.activity.orders.pendingOcaOrderList

import sab.gt.activity.orders.oca.OneCancelsAnotherGroupType

data class PendingOcaOrderListFooterItem(
    private val id: String,
    val groupType: OneCancelsAnotherGroupType
) : IPendingOcaOrderItem {
    override fun getItemType(): IPendingOcaOrderItem.ItemType = IPendingOcaOrderItem.ItemType.FOOTER

    override fun getId(): String = id
}
