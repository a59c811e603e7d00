package sab.gt.activity.orders.pendingOcaOrderList

import sab.gt.activity.orders.oca.OneCancelsAnotherGroupType

data class PendingOcaOrderListFooterItem(
    override val id: String,
    val groupType: OneCancelsAnotherGroupType
) : IPendingOcaOrderItem {
    /**
     * The fixed FOOTER type makes the adapter create a FooterViewHolder for this item.
     */
    override val itemType: IPendingOcaOrderItem.ItemType
        get() = IPendingOcaOrderItem.ItemType.FOOTER
}
