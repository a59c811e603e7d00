/*
 * Tells the AsyncListDiffer which rows are the same item, by id, and whether their contents
 * changed, using data class equality for each item type.
 */
package app.shared.ui.manageitems

import androidx.recyclerview.widget.DiffUtil

import app.shared.ui.manageitems.IManageableItem.ManageableItemType.HEADER
import app.shared.ui.manageitems.IManageableItem.ManageableItemType.REGULAR
import app.shared.ui.manageitems.IManageableItem.ManageableItemType.RESET_TO_DEFAULT

object ManageableItemDiffCallback : DiffUtil.ItemCallback<IManageableItem>() {

    override fun areItemsTheSame(oldItem: IManageableItem, newItem: IManageableItem): Boolean = idsMatch(oldItem, newItem)
    override fun areContentsTheSame(oldItem: IManageableItem, newItem: IManageableItem): Boolean = contentsMatch(oldItem, newItem)

    private fun idsMatch(oldItem: IManageableItem, newItem: IManageableItem): Boolean = oldItem.id == newItem.id

    /**
     * Both items are cast to the old item's type; a type other than the three known ones counts as
     * changed, so its row is rebound.
     */
    private fun contentsMatch(oldItem: IManageableItem, newItem: IManageableItem): Boolean =
        if (oldItem.type == HEADER) (oldItem as ManageableHeaderItem) == (newItem as ManageableHeaderItem)
        else if (oldItem.type == REGULAR) (oldItem as ManageableRegularItem) == (newItem as ManageableRegularItem)
        else if (oldItem.type == RESET_TO_DEFAULT) (oldItem as ManageableResetToDefaultItem) == (newItem as ManageableResetToDefaultItem)
        else false
}
