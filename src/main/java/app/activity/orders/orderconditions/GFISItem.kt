/*
 * Represents a condition-list item of the GFIS_AD type that is identified only by its id string.
 * Equality and hash code both depend on the id alone, so two instances with the same id compare
 * equal and hash alike.
 */
package app.activity.orders.orderconditions

import app.activity.orders.orderconditions.IConditionItem.ConditionItemType

class GFISItem(private val itemId: String): IConditionItem  {
    override fun getId(): String = itemId
    override fun isEnabled(): Boolean = super.isEnabled()
    override fun getItemType(): ConditionItemType = ConditionItemType.GFIS_AD

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GFISItem) return false

        if (itemId != other.itemId) return false

        return true
    }

    override fun hashCode(): Int {
        return itemId.hashCode()
    }

    override fun toString(): String {
        return "GFISItem(id=${itemId})"
    }
}
