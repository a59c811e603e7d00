package sab.gt.activity.orders.posttrade

import androidx.recyclerview.widget.DiffUtil

/**
 * A summary row is the same row while its order id stays; its contents compare by equality.
 */
object OrderSummaryDiffCallback : DiffUtil.ItemCallback<OrderSummaryItem>() {

    override fun areItemsTheSame(oldItem: OrderSummaryItem, newItem: OrderSummaryItem): Boolean = oldItem.id == newItem.id

    override fun areContentsTheSame(oldItem: OrderSummaryItem, newItem: OrderSummaryItem): Boolean = oldItem == newItem
}
