/*
 * Callback for ServiceRequestBase requests that keeps SsoCallback's handling and adds logging of
 * each response body as JSON.
 */
package app.network

import app.net.HttpCallbackResult
import org.json.JSONException
import org.json.JSONObject
import utils.BaseLogger
import utils.StringCallback

class ServiceResponseCallback(
    stringCallback: StringCallback<Any>?,
    request: ServiceRequestBase?,
    tag: String?
) :
    SsoCallback(tag, stringCallback, request) {
    private val logger = BaseLogger("ServiceResponseCallback")

    public override fun handleResponse(result: HttpCallbackResult) {
        super.handleResponse(result)
        // Runs after super has already handled the result; a body that is not a JSON object is
        // logged with its raw text instead of thrown.
        try {
            val results = JSONObject(result.body)
            logger.log(results.toString())
        } catch (e: JSONException) {
            logger.err(
                "Service response (" + result.body + ") processing error: "
                        + e.message
            )
        }
    }

    override fun isRetryable(): Boolean = true
}
