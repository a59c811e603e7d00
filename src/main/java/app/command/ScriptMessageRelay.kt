/*
 * Relays a JSON command to a Processor: handleJson converts the JSON into an object of the
 * processor's target class for sendResponse, and failWithMessage passes the raw text to
 * handleMessage.
 */
package app.command

import fix.message.ActionContext
import org.json.JSONObject
import utils.CommonUtils2

class ScriptMessageRelay(val processor: Processor) : JsonCommand() {
    interface Processor {
        fun getTargetClass(): Class<*>
        fun sendResponse(script: Any?)
        fun handleMessage(message: String?)
    }

    override fun failWithMessage(json: String?) {
        processor.handleMessage(json)
    }

    override fun handleJson(json: JSONObject?, context: ActionContext?) {
        processor.sendResponse(CommonUtils2.fromJsonOrNull(json.toString(), processor.getTargetClass()))
    }
}
