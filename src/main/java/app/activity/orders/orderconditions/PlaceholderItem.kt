/*
 * Defines the PLACEHOLDER condition list item, a data class tied to a condition ref through
 * conditionItemRefId; its generated equals and hashCode cover both properties.
 */
package app.activity.orders.orderconditions

/**Empty placeholder
 * */
data class PlaceholderItem(
    private val id: String,
    val conditionItemRefId: String
): IConditionItem {
    override fun getId(): String = id

    override fun getItemType(): IConditionItem.ConditionItemType = IConditionItem.ConditionItemType.PLACEHOLDER
    override fun isEnabled(): Boolean = IConditionItem.ConditionItemUtils.isDisabled(this)

    override fun toString(): String {
        return "PlaceholderItem(id=$id, conditionItemRefId=$conditionItemRefId)"
    }

}
