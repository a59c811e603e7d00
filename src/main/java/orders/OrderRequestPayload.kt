/*
 * Bundles optional order-conditions text and a cost report into one JSON string for an order
 * request, with value equality over both fields.
 */
package orders

import org.json.JSONObject
import text.CoreUtils

/**
 * Дополнительные данные запроса ордера: условия и отчёт о затратах.
 */
class OrderRequestPayload(
    var orderConditions: String? = null,
    var costReport: JSONObject? = null
) {

    fun toJsonString(): String? {
        // Null and empty conditions count as absent only for this check.
        if (CoreUtils.isEmpty(orderConditions) && costReport == null) {
            return null
        }

        val root = JSONObject()

        // orderConditions must hold JSON object text, since it is parsed here; an empty string
        // with a cost report present makes the parse throw JSONException.
        orderConditions?.let { root.put("condition_list", JSONObject(it)) }
        costReport?.let { root.put("eu_cost_report", it) }

        return root.toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OrderRequestPayload) return false

        if (orderConditions != other.orderConditions) return false
        if (costReport != other.costReport) return false

        return true
    }

    override fun hashCode(): Int {
        var result = orderConditions?.hashCode() ?: 0
        result = 31 * result + (costReport?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "OrderRequestPayload(orderConditions=$orderConditions, costReport=$costReport)"
    }

    companion object
}
