/*
 * Requests a set of miscellaneous URLs from a REST endpoint and hands the returned key-to-URL map
 * to a MiscUrls callback. The request adds one alias query parameter for each requested alias.
 * Headers carry the build id and a build type, plus a branding style on mobile builds. On success
 * the callback gets onResponse then onClosed, and the update time and sync flag are stored in
 * AppConfig. On failure the sync flag is cleared and the callback gets onConnected instead.
 */
package shared.app

import control.AllowedFeatures
import httprequester.HttpRequestTask
import httprequester.HttpRequester
import app.misc.MiscUrls
import org.json.JSONObject
import app.shared.persistent.AppConfig
import utils.DebugSettings
import utils.MessageUtils
import utils.StringCallback
import utils.UrlParams

object MiscUrlsApi {

    @JvmStatic
    fun fetchMiscUrls(
        callback: MiscUrls.MiscUrlsCallback,
        vararg aliases: String,
    ) {
        val headers: MutableMap<String, String> = HashMap()
        headers["version"] = DebugSettings.getInstance().buildIdForExtSrv()
        // The checks run in order, so a build that is both non-standard and internal-only is
        // reported as gt.
        val buildType = if (AllowedFeatures.isNonStandardBuild()) {
            "gt"
        } else if (AllowedFeatures.isInternalOnlyBuild()) {
            "impact"
        } else {
            "android"
        }
        headers["buildType"] = buildType

        if (control.Control.isMobileBuild()) {
            headers["whiteBrandingStyle"] = "Northwind Markets Suite"
        }

        val callbackRest: StringCallback<Any> = object : StringCallback<Any> {
            override fun onFailure(reason: String) {
                MessageUtils.logError("MiscUrlsAPI.updateMiscUrls failed to update Misc URLs. Reason: '$reason'")
                // Leaves miscUrlsUpdateTime as it was, so only a success moves the recorded update
                // time.
                AppConfig.instance.miscUrlsRestSync = false
                callback.onConnected()
            }

            /**
             * Handles the response and passes the received URLs to the callback.
             * @param result - response in the JSON format
             */
            private fun handleResult(result: ByteArray) {
                val response = String(result)
                if (MessageUtils.hasExtLog() || DeviceInfo.isCountryOverrideEnabled()) {
                    MessageUtils.logInfo(
                        "MiscUrlsAPI.updateMiscUrls Misc urls updated: $response"
                    )
                }
                val jsonResponse = JSONObject(response)
                // Each top-level key of the response object becomes a map key, with its value read
                // as a string.
                callback.onResponse(
                    jsonResponse.keys().asSequence()
                        .associateWith { key -> jsonResponse.getString(key) })
                AppConfig.instance.miscUrlsUpdateTime = System.currentTimeMillis()
                AppConfig.instance.miscUrlsRestSync = true
                callback.onClosed()
            }


            override fun onResult(result: Any?) {
                val value = result as ByteArray
                handleResult(value)
            }
        }

        val httpRequester: HttpRequester = HttpRequester.getInstance()
        val uriBuilder = StringBuilder("https://api.broker.example/tws.proxy/url-delivery/urls")
        // With no aliases the request goes out with no alias parameters.
        aliases.forEach { aliasIt ->
            UrlParams.append(uriBuilder, "alias", aliasIt)
        }
        val uri = uriBuilder.toString()
        val task: HttpRequestTask = RestAccessTask(httpRequester, uri, headers)
        httpRequester.submit(task, callbackRest)
    }

    /**
     * Request task built from only the URI and headers, with a fixed tag.
     */
    class RestAccessTask(
        httpRequester: HttpRequester,
        uri: String, headers: MutableMap<String, String>
    ) : HttpRequestTask(httpRequester, uri, null, null, headers) {
        override fun getTag(): String {
            return "MiscUrlAPI.RestAPIAccessHTTPTask"
        }
    }

}
