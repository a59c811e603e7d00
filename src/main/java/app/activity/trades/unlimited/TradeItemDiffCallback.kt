package app.activity.trades.unlimited

import android.annotation.SuppressLint
import androidx.recyclerview.widget.DiffUtil

/**
 * Items of the unlimited trades list are the same item when type and id match; their content is compared by equality.
 */
object TradeItemDiffCallback : DiffUtil.ItemCallback<IUnlimitedTradeItem>() {
    override fun areItemsTheSame(oldItem: IUnlimitedTradeItem, newItem: IUnlimitedTradeItem): Boolean =
        oldItem.itemType == newItem.itemType && oldItem.id == newItem.id

    @SuppressLint("DiffUtilEquals")
    override fun areContentsTheSame(oldItem: IUnlimitedTradeItem, newItem: IUnlimitedTradeItem): Boolean =
        oldItem == newItem
}
