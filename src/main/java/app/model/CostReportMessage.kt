/*
 * Reads cost report data from an incoming message's fields once, at construction. The payload
 * string is kept as is, while the payload text, when present, is parsed as JSON to set the cost
 * report flag and the EU cost report object.
 */
package app.model

import fix.tag.FieldTags
import org.json.JSONObject
import fix.message.ActionContext

class CostReportMessage(message: ActionContext) {
    private val message: ActionContext
    val payload: String?
    private val payloadText: String?
    private val payloadJson: JSONObject?
    val isCostReport: Boolean
    val euCostReport: JSONObject?

    init {
        this.message = message
        payload = FieldTags.PAYLOAD.getString(message.fields)
        payloadText = FieldTags.PAYLOAD_TEXT.getString(message.fields)
        // Malformed payload text makes JSONObject throw, which fails the constructor.
        payloadJson = if (payloadText != null) JSONObject(payloadText) else null
        isCostReport = payloadJson != null && payloadJson.optBoolean("COST_REPORT")
        euCostReport = if (payloadJson != null) payloadJson.optJSONObject("eu_cost_report") else null
    }
}
