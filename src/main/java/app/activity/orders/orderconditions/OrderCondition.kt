/*
 * Gson model for one order condition: its type, an optional logical operator and its parameters.
 */
package app.activity.orders.orderconditions

import com.google.gson.annotations.SerializedName

data class OrderCondition(
    @SerializedName("c")
    val conditionType: String,
    @SerializedName("logic_op")
    val logicalOperator: String?,
    @SerializedName("param")
    val param: OrderConditionParam
) {
    companion object Factory
}
