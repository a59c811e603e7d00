/*
 * Represents a condition-list item that marks the top or bottom edge of a group, identified by an
 * id together with the isTop flag. Equality requires both values to match, so a top edge and a
 * bottom edge that share one id are distinct items.
 */
package app.activity.orders.orderconditions

import app.activity.orders.orderconditions.IConditionItem.ConditionItemType

/**
 * Indicates the top or bottom edge of the group.
 */
class GroupVerticalEdgeItem(private val itemId: String, val isTop: Boolean): IConditionItem  {
    override fun getId(): String = itemId
    override fun isEnabled(): Boolean = super.isEnabled()
    override fun getItemType(): ConditionItemType = ConditionItemType.GROUP_VERTICAL_EDGE

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GroupVerticalEdgeItem) return false

        if (itemId != other.itemId) return false
        return isTop == other.isTop
    }

    override fun hashCode(): Int {
        var result = itemId.hashCode()
        // The id hash is multiplied by 31 and isTop adds 1 or 0, so the two edges of one id hash
        // one apart.
        result = 31 * result + (if (isTop) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "GroupVerticalEdgeItem(id=${itemId}, isTop=$isTop)"
    }
}
