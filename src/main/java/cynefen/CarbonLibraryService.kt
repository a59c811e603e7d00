package cynefen

import android.content.Context
import api.LinkItem
import api.LinkType
import api.LinksListener
import app.net.HttpCallbackResult
import app.network.SsoCallback
import org.json.JSONException
import text.CoreUtils
import utils.MessageUtils
import utils.StringCallback

/**
 * Each request has two steps. A links callback resolves the REST API URL, then an SSO callback
 * parses the response and reports it to the StringCallback.
 */
object CarbonLibraryService  {
    class CarbonActivitySummaryLinksCallback(
        private val c: Context,
        private val htmlSessionId: String?,
        private val instanceCount: Int,
        private val listener: StringCallback<Any>
    ) :
        LinksListener {
        override fun onFailure(errorMessage: String?) {
            listener.onFailure(errorMessage)
        }

        override fun onLinksLoaded(links: Map<String, List<LinkItem>>) {
            // Only the first restApi link is used. A missing key or a null URL gives null, which
            // isNotBlank rejects before the !! below.
            val str =
                links[LinkType.restApi.code]?.get(0)?.resolvedUrl
            if (CoreUtils.isNotBlank(str)) {
                CarbonLibraryService.requestActivitySummary(
                    str!!,
                    c,
                    htmlSessionId,
                    instanceCount,
                    listener
                )
            } else {
                // A blank or absent URL ends the chain here, and no request is made.
                listener.onFailure(
                    "CyneFenDataManager: Could not get LinksRequestMessage.REST_API url for Carbon Activity Summary request."
                )
            }
        }
    }

    class CarbonActivitySummaryLinksFallbackCallback(
        private val c: Context,
        private val htmlSessionId: String?,
        private val listener: StringCallback<Any>
    ) :
        LinksListener {
        override fun onFailure(errorMessage: String?) {
            listener.onFailure(errorMessage)
        }

        override fun onLinksLoaded(links: Map<String, List<LinkItem>>) {
            val str =
                links[LinkType.restApi.code]?.get(0)?.resolvedUrl
            if (CoreUtils.isNotBlank(str)) {
                // This uses the same lookup as above, but the fallback request takes no instance
                // count.
                CarbonLibraryService.requestActivitySummaryFallback(
                    str!!,
                    c,
                    htmlSessionId,
                    listener
                )
            } else {
                listener.onFailure(
                    "CyneFenDataManager: Could not get LinksRequestMessage.REST_API url for Carbon Activity Summary request."
                )
            }
        }
    }

    class CarbonActivitySummarySsoCallback(
        listener: StringCallback<Any>, host: SummaryHost
    ) : SsoCallback("CarbonActivitySummarySSOCallback", listener, host) {

        override fun onResult(result: Any) {
            // The cast expects an HttpCallbackResult. Any other type throws ClassCastException.
            handleResponse(result as HttpCallbackResult)
        }

        /**
         * Marked retryable, so the SSO layer may send the request again.
         */
        override val isRetryable: Boolean
            get() = true

        override fun handleResponse(result: HttpCallbackResult) {
            // Base handling runs before the body is parsed.
            super.handleResponse(result)
            try {
                // Parse errors arrive as JSONException and become onFailure with the raw body.
                // Other exceptions are not caught here.
                val data = CarbonLibrary(
                    result.responseData()
                )
                listener.onResult(data)
                // This is logged only after the listener has received the data.
                MessageUtils.logInfo("Received JSON: " + result.responseData())
            } catch (e: JSONException) {
                listener.onFailure("Service response (" + result.responseData() + ") processing error: " + e.message)
            }
        }
    }

    class CarbonActivitySummaryDetailSsoCallback(
        listener: StringCallback<Any>, host: DetailHost
    ) : SsoCallback("CarbonActivitySummarySSOCallback", listener, host) {

        override fun onResult(result: Any) {
            handleResponse(result as HttpCallbackResult)
        }

        override val isRetryable: Boolean
            get() = true

        override fun handleResponse(result: HttpCallbackResult) {
            super.handleResponse(result)
            try {
                val data = OffsetValue(result.responseData())
                listener.onResult(data)
                MessageUtils.logInfo("Received JSON: " + result.responseData())
            } catch (e: JSONException) {
                listener.onFailure("Service response (" + result.responseData() + ") processing error: " + e.message)
            }
        }
    }

    class TransactionHistoryLinksCallback(
        private val c: Context,
        private val htmlSessionId: String?,
        private val listener: StringCallback<Any>
    ) :
        LinksListener {
        override fun onFailure(errorMessage: String?) {
            listener.onFailure(errorMessage)
        }

        override fun onLinksLoaded(links: Map<String, List<LinkItem>>) {
            val str = links[LinkType.restApi.code]?.get(0)?.resolvedUrl
            if (CoreUtils.isNotBlank(str)) {
                CarbonLibraryService.requestTransactionHistory(
                    str!!,
                    c,
                    htmlSessionId,
                    listener
                )
            } else {
                listener.onFailure(
                    "CyneFenDataManager: Could not get LinksRequestMessage.REST_API url for Carbon Offsets Transaction History request."
                )
            }
        }
    }

    class TransactionHistorySsoCallback(
        listener: StringCallback<Any>, host: HistoryHost?
    ) : SsoCallback("TransactionHistorySSOCallback", listener, host) {

        override fun onResult(result: Any) {
            handleResponse(result as HttpCallbackResult)
        }

        override val isRetryable: Boolean
            get() = true

        override fun handleResponse(result: HttpCallbackResult) {
            super.handleResponse(result)
            try {
                val data = TransactionsResult(
                    result.responseData()
                )
                // Handle outer level error.
                if (CoreUtils.isEmpty(data.errorCode) && CoreUtils.isEmpty(data.errorMessage)) {
                    listener.onResult(data)
                } else {
                    MessageUtils.logError(
                        "Carbon Offsets Transaction History request returned error. Code: " + data.errorCode +
                            ", message: " + data.errorMessage
                    )
                    listener.onFailure(data.errorMessage)
                }
                // This is logged whether or not the body reported an error.
                MessageUtils.logInfo("Received JSON: " + result.responseData())
            } catch (e: JSONException) {
                listener.onFailure("Service response (" + result.responseData() + ") processing error: " + e.message)
            }
        }
    }
}
