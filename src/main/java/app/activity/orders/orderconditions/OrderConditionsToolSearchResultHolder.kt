/*
 * Holds a contract chosen from a search. applyTo copies its id, security type and symbol onto a
 * UIOrderConditionParam and overwrites those three fields even when a value is null.
 */
package app.activity.orders.orderconditions

data class OrderConditionsToolSearchResultHolder(
    val conIdEx: String,
    val tradeSecTypeString: String?,
    val tradeSymbol: String?
) {
    fun applyTo(uiOrderConditionParam: UIOrderConditionParam) {
        uiOrderConditionParam.conditionCondIdEx = conIdEx
        uiOrderConditionParam.tradeSecType = tradeSecTypeString
        uiOrderConditionParam.tradeSymbol = tradeSymbol
    }
}
