package sab.gt.activity.orders.pendingOcaOrderList

internal data class PendingOcaOrderListHeaderItem(override val id: String) : IPendingOcaOrderItem {
    /**
     * HEADER falls to the adapter's default branch, so it gets a HeaderViewHolder that is never
     * bound.
     */
    override val itemType: IPendingOcaOrderItem.ItemType
        get() = IPendingOcaOrderItem.ItemType.HEADER
}
