/*
 * Immutable list item for an available condition type, giving its private id and the
 * AVAILABLE_CONDITION_ITEM item type through IConditionItem.
 */
package app.activity.orders.orderconditions

import app.activity.orders.orderconditions.IConditionItem.ConditionItemType

data class AvailableConditionItem(
    private val id: String,
    val groupId: String?,
    val orderConditionType: OrderConditionType,
    val isFirst: Boolean,
    val isLast: Boolean,
    val conIdEx: String?
) : IConditionItem {
    override fun getId(): String = id


    override fun getItemType(): ConditionItemType = ConditionItemType.AVAILABLE_CONDITION_ITEM
}
