package app.activity.orders.orderconditions

/**
 * Header row of the list. Its view type is always HEADER, whatever its flags.
 */
data class ConditionHeaderItem(
    override val id: String,
    val isCancelOrder: Boolean,
    val allowConditionalCancellation: Boolean,
    val isModifyMode: Boolean,
) : IConditionItem {

    override val itemType: IConditionItem.ConditionItemType
        get() = IConditionItem.ConditionItemType.HEADER
}
