/*
 * Lets DiffUtil match ribbon elements across list updates. Identity is decided by element type,
 * and for regular elements also by id plus placeholder flag; content equality uses equals.
 */
package app.activity.account

import androidx.recyclerview.widget.DiffUtil

// DiffUtil.ItemCallback for DiffUtil callbacks to find out the differences between list items
object RibbonElementDiffCallback : DiffUtil.ItemCallback<IRibbonElement>() {
    /**
     * A placeholder copy shares its id with a real element, so the flag keeps the two distinct
     * items. The summary and funds-on-hold elements each count as the single item of their kind.
     */
    override fun areItemsTheSame(
        oldItem: IRibbonElement,
        newItem: IRibbonElement
    ): Boolean =
            oldItem.ribbonElementType == newItem.ribbonElementType &&
            when {
                oldItem is RibbonElement && newItem is RibbonElement ->
                    oldItem.portfolioRibbonData.id ==
                            newItem.portfolioRibbonData.id && oldItem.isPlaceHolder == newItem.isPlaceHolder
                oldItem is RibbonFundsOnHoldElement && newItem is RibbonFundsOnHoldElement -> true
                oldItem is RibbonNlvAndPnlMetricsElement && newItem is RibbonNlvAndPnlMetricsElement -> true
                else -> false
            }

    /**
     * Pairs of different kinds are never equal. Pairs of the same kind compare with equals.
     */
    override fun areContentsTheSame(
        oldItem: IRibbonElement,
        newItem: IRibbonElement
    ): Boolean =
            when {
                oldItem is RibbonElement && newItem is RibbonElement ->
                    oldItem == newItem
                oldItem is RibbonFundsOnHoldElement && newItem is RibbonFundsOnHoldElement ->
                    oldItem == newItem
                oldItem is RibbonNlvAndPnlMetricsElement && newItem is RibbonNlvAndPnlMetricsElement ->
                    oldItem == newItem
                else -> false
            }

}
