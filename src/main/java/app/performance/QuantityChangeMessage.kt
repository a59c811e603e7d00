/*
 * Builds the string sent to the web page when the user changes quantity. For example, 2 gives
 * {"action":"user_input","data":{"user_action":"quantity_change","context":{"quantity":2}}}.
 */
package app.performance

import org.json.JSONObject

abstract class QuantityChangeMessage {
    companion object {
        @JvmStatic
        fun buildMessage(quantity: Int): String {
            val root: JSONObject = JSONObject()
            root.put("action", "user_input")
            val data: JSONObject = JSONObject()
            data.put("user_action", "quantity_change")
            val context: JSONObject = JSONObject()
            context.put("quantity", quantity)
            data.put("context", context)
            root.put("data", data)
            return root.toString()
        }
    }
}
