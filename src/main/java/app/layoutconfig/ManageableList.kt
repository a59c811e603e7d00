/*
 * Holds two ordered item groups, plus optional header and reset items and the index range of the
 * visible group. `buildDisplayList` flattens all of these into one list for display. `copyFrom`
 * replaces every field from another instance, so the object itself stays the same. `equals`,
 * `hashCode` and `toString` cover all six fields.
 */
package app.layoutconfig

import app.shared.ui.manageitems.ManageableHeaderItem
import app.shared.ui.manageitems.ManageableRegularItem
import app.shared.ui.manageitems.ManageableResetToDefaultItem

class ManageableList(
    var visibleItems: MutableList<ManageableRegularItem>,
    var availableItems: MutableList<ManageableRegularItem>,
    var visibleHeaderItem: ManageableHeaderItem?,
    var availableHeaderItem: ManageableHeaderItem?,
    var resetToDefaultItem: ManageableResetToDefaultItem?,
    var visibleGroupIntRange: IntRange
) {

    /**
     * Items are added in this order: visible header, visible items, available header, available
     * items, reset item. A header is added only when its group is non-empty, and the reset item
     * only when at least one group is non-empty. For example, an empty visible group with
     * available [x] gives [availableHeader, x, reset].
     */
    fun buildDisplayList(): MutableList<Any?> {
        val displayList: MutableList<Any?> = ArrayList()
        if (visibleHeaderItem != null && !visibleItems.isEmpty()) {
            displayList.add(visibleHeaderItem)
        }
        displayList.addAll(visibleItems)
        if (availableHeaderItem != null && !availableItems.isEmpty()) {
            displayList.add(availableHeaderItem)
        }
        displayList.addAll(availableItems)
        if (resetToDefaultItem != null && (!availableItems.isEmpty() || !visibleItems.isEmpty())) {
            displayList.add(resetToDefaultItem)
        }
        return displayList
    }

    /**
     * Only references are assigned, so after this call both instances share the same item lists
     * and header objects.
     */
    fun copyFrom(other: ManageableList) {
        this.visibleItems = other.visibleItems
        this.availableItems = other.availableItems
        this.visibleHeaderItem = other.visibleHeaderItem
        this.availableHeaderItem = other.availableHeaderItem
        this.resetToDefaultItem = other.resetToDefaultItem
        this.visibleGroupIntRange = other.visibleGroupIntRange
    }

    override fun equals(obj: Any?): Boolean {
        if (this === obj) return true
        if (obj !is ManageableList) return false
        return this.visibleItems == obj.visibleItems && this.availableItems == obj.availableItems && this.visibleHeaderItem == obj.visibleHeaderItem && this.availableHeaderItem == obj.availableHeaderItem && this.resetToDefaultItem == obj.resetToDefaultItem && this.visibleGroupIntRange == obj.visibleGroupIntRange
    }

    /**
     * Combines the same six fields that `equals` compares, multiplying by 31 at each step, and
     * counts a null item as 0.
     */
    override fun hashCode(): Int {
        var result = visibleItems.hashCode()
        result = 31 * result + availableItems.hashCode()
        result = 31 * result + (visibleHeaderItem?.hashCode() ?: 0)
        result = 31 * result + (availableHeaderItem?.hashCode() ?: 0)
        result = 31 * result + (resetToDefaultItem?.hashCode() ?: 0)
        result = 31 * result + visibleGroupIntRange.hashCode()
        return result
    }

    override fun toString(): String {
        return "ManageableList(visibleItems=" + this.visibleItems + ", availableItems=" + this.availableItems + ", visibleHeaderItem=" + this.visibleHeaderItem + ", availableHeaderItem=" + this.availableHeaderItem + ", resetToDefaultItem=" + this.resetToDefaultItem + ", visibleGroupIntRange=" + this.visibleGroupIntRange + ")"
    }
}
