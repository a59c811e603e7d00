/*
 * Gson model for an order's condition set: the condition list plus cancel-order and
 * outside-trading-hours flags.
 */
package app.activity.orders.orderconditions

import com.google.gson.annotations.SerializedName

data class OrderConditionDetails(
    @SerializedName("cancel_order")
    val isCancelOrder: Boolean,
    @SerializedName("allow_orth")
    val allowOutsideTradingHours: Boolean,
    @SerializedName("list")
    val conditionList: List<OrderCondition>
)
