/*
 * Immutable list item for the modification disclaimer row, giving its id and the
 * MODIFICATION_DISCLAIMER item type.
 */
package app.activity.orders.orderconditions

import app.activity.orders.orderconditions.IConditionItem.ConditionItemType

data class ModificationDisclaimerItem(
    private val id: String
) : IConditionItem {
    override fun getId(): String = id

    override fun getItemType(): ConditionItemType = ConditionItemType.MODIFICATION_DISCLAIMER
}
