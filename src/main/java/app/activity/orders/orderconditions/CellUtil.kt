package app.activity.orders.orderconditions

import android.annotation.SuppressLint
import androidx.recyclerview.widget.DiffUtil

/**
 * Diffs the order-conditions rows: the same row when type and id match, content by equality; a condition cell whose
 * only change is its market data gets the MARKET_DATA payload (the adapter then refreshes just the market data).
 */
object CellUtil : DiffUtil.ItemCallback<IConditionItem>() {
    override fun areItemsTheSame(oldItem: IConditionItem, newItem: IConditionItem): Boolean =
        oldItem.itemType == newItem.itemType && oldItem.id == newItem.id

    @SuppressLint("DiffUtilEquals")
    override fun areContentsTheSame(oldItem: IConditionItem, newItem: IConditionItem): Boolean =
        oldItem == newItem

    override fun getChangePayload(oldItem: IConditionItem, newItem: IConditionItem): Any? =
        if (oldItem is ConditionCellItem && newItem is ConditionCellItem &&
            ConditionCellItem.areContentsChanged(oldItem, newItem)) ConditionCellChangePayloadType.MARKET_DATA else null
}
