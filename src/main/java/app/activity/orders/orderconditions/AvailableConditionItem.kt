package app.activity.orders.orderconditions

/**
 * Row for a condition type that can still be added; isFirst and isLast mark its position at the
 * ends of the list.
 */
data class AvailableConditionItem(
    override val id: String,
    val groupId: String?,
    val orderConditionType: OrderConditionType,
    val isFirst: Boolean,
    val isLast: Boolean,
    val conIdEx: String?
) : IConditionItem {

    override val itemType: ConditionItemType
        get() = ConditionItemType.AVAILABLE_CONDITION_ITEM
}
