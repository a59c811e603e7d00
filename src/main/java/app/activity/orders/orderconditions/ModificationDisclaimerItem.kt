package app.activity.orders.orderconditions

/**
 * List row whose only data is its id; the text comes from the item type.
 */
data class ModificationDisclaimerItem(
    override val id: String
) : IConditionItem {
    override val itemType: ConditionItemType
        get() = ConditionItemType.MODIFICATION_DISCLAIMER
}
