/*
 * A list row with a stable id, a title, and flags for whether it can be selected and whether it is
 * selected. equals and hashCode compare all four fields. The DiffUtil callback splits identity
 * (the id) from content (the other three fields), so a RecyclerView adapter can rebind rows whose
 * selection changed.
 */
package app.shared.ui

import androidx.recyclerview.widget.DiffUtil

class SelectableItem(
    val localId: String,
    val title: String,
    val isSelectable: Boolean,
    var isSelected: Boolean,
) {
    override fun toString(): String {
        return "SelectableItem(localId=$localId, title=$title, isSelectable=$isSelectable, isSelected=$isSelected)"
    }

    /**
     * All four fields must match, so two items with the same id but a different selection are not
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SelectableItem) return false

        if (localId != other.localId) return false
        if (title != other.title) return false
        if (isSelectable != other.isSelectable) return false
        if (isSelected != other.isSelected) return false

        return true
    }

    /**
     * isSelected is a var and feeds the hash, so an item's hash changes after it is toggled while
     * kept in a hash-based collection.
     */
    override fun hashCode(): Int {
        var result = localId.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + (if (isSelectable) 1 else 0)
        result = 31 * result + (if (isSelected) 1 else 0)
        return result
    }

    object SelectableItemDiffCallback : DiffUtil.ItemCallback<SelectableItem>() {
        /**
         * Identity uses localId only, so toggling isSelected is seen by DiffUtil as a content change.
         */
        override fun areItemsTheSame(oldItem: SelectableItem, newItem: SelectableItem): Boolean {
            return oldItem.localId == newItem.localId
        }

        /**
         * Leaves out localId because areItemsTheSame has already matched it.
         */
        override fun areContentsTheSame(oldItem: SelectableItem, newItem: SelectableItem): Boolean {
            return (oldItem.title == newItem.title
              && oldItem.isSelected == newItem.isSelected
              && oldItem.isSelectable == newItem.isSelectable)
        }
    }
}
