package sab.gt.activity.tradelaunchpad

import androidx.recyclerview.widget.DiffUtil

/**
 * A counter is the same item while its counter type stays, a separator while its id stays; the
 * contents compare by equality (both column kinds define it over all their fields).
 */
object TradePageCounterDiffCallback : DiffUtil.ItemCallback<TradePageCounterColumn>() {

    override fun areItemsTheSame(oldItem: TradePageCounterColumn, newItem: TradePageCounterColumn): Boolean {
        if (oldItem.typeId != newItem.typeId) {
            return false
        }
        return when (oldItem) {
            is PageCounterColumn -> oldItem.tradePageCounterType == (newItem as PageCounterColumn).tradePageCounterType
            is SeparatorColumn -> oldItem.id == (newItem as SeparatorColumn).id
            else -> oldItem == newItem
        }
    }

    override fun areContentsTheSame(oldItem: TradePageCounterColumn, newItem: TradePageCounterColumn): Boolean {
        return oldItem == newItem
    }
}
