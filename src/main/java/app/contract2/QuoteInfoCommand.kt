/*
 * Parses a JSON response and passes its "placeholders" object to the Processor; failures are
 * logged and sent to the same Processor's onError.
 */
package app.contract2

import fix.message.ActionContext
import app.command.JsonCommand
import org.json.JSONObject
import utils.BaseLogger

class QuoteInfoCommand(val processor: Processor) : JsonCommand() {
    private val logger = BaseLogger("QuoteInfoDataCommand")

    override fun handleJson(response: JSONObject?, actionContext: ActionContext?) {
        // A null response, or one without a "placeholders" object, is ignored, so neither
        // Processor callback runs.
        response?.optJSONObject("placeholders")?.let { placeholders ->
            processor.onPlaceholders(placeholders)
        }
    }

    interface Processor {
        fun onPlaceholders(placeholders: JSONObject)
        fun onError(error: String?)
    }

    override fun failWithMessage(err: String?) {
        logger.err(err)
        processor.onError(err)
    }
}
