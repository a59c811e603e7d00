/*
 * Defines the AND_OR condition list item, a data class whose generated equals and hashCode cover
 * all seven constructor properties, the private id included; isAnd chooses between "and" and "or".
 */
package app.activity.orders.orderconditions

data class AndOrItem(
    private val id: String,
    val conditionItemRefId: String,
    val isAnd: Boolean, //true == "and" item; false == "or" item
    val isClicked: Boolean,
    val isClickable: Boolean,
    val groupId:String,
    val isModifyMode: Boolean
): IConditionItem {
    override fun getId(): String = id

    override fun getItemType(): IConditionItem.ConditionItemType = IConditionItem.ConditionItemType.AND_OR
    override fun isEnabled(): Boolean = IConditionItem.ConditionItemUtils.isDisabled(this)

    /**
     * Written out by hand so the private id appears alongside every other property.
     */
    override fun toString(): String {
        return "AndOrItem(id=$id, conditionItemRefId=$conditionItemRefId, isAnd=$isAnd, isClicked=$isClicked, isClickable=$isClickable, groupId=$groupId, isModifyMode=$isModifyMode)"
    }

}
