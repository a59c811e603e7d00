/*
 * Gson model whose single field is read from and written to the "condition_list" key. EMPTY is one
 * shared instance with no conditions and both flags false.
 */
package app.activity.orders.orderconditions

import com.google.gson.annotations.SerializedName

/**
 * Maps the order conditions json object
 */
data class OrderConditionsMessage(
    @SerializedName("condition_list")
    val orderConditions: OrderConditionDetails
) {
    companion object MessageFactory {
        @JvmStatic
        val EMPTY: OrderConditionsMessage = OrderConditionsMessage(
            OrderConditionDetails(
                isCancelOrder = false,
                allowOutsideTradingHours = false,
                conditionList = listOf()
            ))
    }
}
