package app.activity.orders.orderconditions

/**Empty placeholder
 * */
data class PlaceholderItem(
    override val id: String,
    val conditionItemRefId: String
): IConditionItem {
    override val itemType: IConditionItem.ConditionItemType
        get() = IConditionItem.ConditionItemType.PLACEHOLDER
    /**
     * Like the other items, isEnabled comes from ConditionItemUtils.isDisabled(this).
     */
    override val isEnabled: Boolean
        get() = IConditionItem.ConditionItemUtils.isDisabled(this)

    override fun toString(): String {
        return "PlaceholderItem(id=$id, conditionItemRefId=$conditionItemRefId)"
    }

}
