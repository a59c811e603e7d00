package sab.gt.activity.orders.pendingOcaOrderList

import androidx.recyclerview.widget.DiffUtil

/**
 * Rows are the same item when type and id match; their content is the same when the (data class)
 * items are equal.
 */
object PendingOcaItemDiffCallback : DiffUtil.ItemCallback<IPendingOcaOrderItem>() {
    override fun areItemsTheSame(oldItem: IPendingOcaOrderItem, newItem: IPendingOcaOrderItem): Boolean =
        oldItem.itemType == newItem.itemType && oldItem.id == newItem.id

    override fun areContentsTheSame(oldItem: IPendingOcaOrderItem, newItem: IPendingOcaOrderItem): Boolean =
        oldItem == newItem
}
