/*
 * Describes the header row of the conditions list, carrying cancel and modify flags and always
 * reporting the header view type.
 */
package app.activity.orders.orderconditions

data class ConditionHeaderItem(
    private val id: String,
    val isCancelOrder: Boolean,
    val allowConditionalCancellation: Boolean,
    val isModifyMode: Boolean,
) : IConditionItem {
    override fun getId(): String = id


    override fun getItemType(): IConditionItem.ConditionItemType = IConditionItem.ConditionItemType.HEADER
}
