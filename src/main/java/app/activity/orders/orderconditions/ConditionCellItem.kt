/*
 * Describes one editable condition row in the order-conditions list. Its view type follows from
 * its condition type, and a comparator tells when a row's live market data is the only thing that
 * moved.
 */
package app.activity.orders.orderconditions

data class ConditionCellItem(
    private val id: String,
    val conditionItemRefId: String,
    val groupId: String,
    val isModifyMode: Boolean,
    var isError: Boolean,
    val conditionType: OrderConditionType,
    var inputCellValueString: String?,
    val uiOrderConditionParam: UiOrderConditionParam,
    val marketDataParam: OrderConditionMarketDataParam,
) : IConditionItem {
    override fun getId(): String = id


    override fun isEnabled(): Boolean = true
    /**
     * The view type comes from the condition type, so cells of the same condition type share one
     * row layout.
     */
    override fun getItemType(): IConditionItem.ConditionItemType = conditionType.itemViewType()

    companion object ConditionCellItemComparator {
        // True only when every field but the market data is the same and the market data differs.
        fun areContentsChanged(oldItem: ConditionCellItem, newItem: ConditionCellItem): Boolean {
            // For example, two items that differ in both input value and market data give false,
            // because the input check fails before the market data check is reached.
            return (oldItem.id == newItem.id
                && oldItem.conditionItemRefId == newItem.conditionItemRefId
                && oldItem.groupId == newItem.groupId
                && oldItem.isModifyMode == newItem.isModifyMode
                && oldItem.isError == newItem.isError
                && oldItem.conditionType == newItem.conditionType
                && oldItem.inputCellValueString == newItem.inputCellValueString
                && oldItem.uiOrderConditionParam == newItem.uiOrderConditionParam
                && oldItem.marketDataParam != newItem.marketDataParam)
        }
    }
}
