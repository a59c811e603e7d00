/*
 * Fetches carbon offset data for an account in two asynchronous hops: the cached restApi link is
 * resolved first, then an SSO request is sent to the URL built from it. Each public entry point
 * pairs one LinksListener with one SsoRequest host. Each host creates its own SsoCallback, which
 * parses the body into a result type and passes it to the caller's StringCallback. Each failure
 * shown here ends in onFailure on that same callback: a links error, a blank link, malformed JSON
 * or a service error. Results arrive typed as Any, so callers cast them to OffsetValue,
 * CarbonLibrary or TransactionsResult.
 */
package cynefen

import android.content.Context
import app.compat.AndroidResources
import app.net.HttpCallback
import app.network.DelegatingCallback
import app.network.SsoRequest
import api.LinkItem
import api.LinkType
import api.LinksListener
import app.net.HttpCallbackResult
import app.network.SsoCallback
import control.AllowedFeatures
import control.LinksCacheManager
import cqe.HttpRequestExecutorProvider
import org.json.JSONException
import org.json.JSONObject
import ssoserver.RestWebAppSsoParamsMgr
import java.util.Date
import text.CoreUtils
import utils.MessageUtils
import utils.StringCallback

/**
 * The carbon offsets REST service (the same REST API link and SSO request path as the other impact
 * services, e.g. TopImpactCompaniesRequest): offsets of a year, the carbon library (offset types)
 * and the transaction history, each for an account.
 * Each request has two steps. A links callback resolves the REST API URL, then an SSO callback
 * parses the response and reports it to the StringCallback.
 */
object CarbonLibraryService  {
    /** The service itself, for Java callers (CarbonLibraryService.service.fetchOffsets(...)). */
    @JvmField
    val service = this

    /**
     * Evaluated once, when the object is first used, so the path is fixed for the process.
     * Non-standard builds insert the gt segment before carbon/.
     */
    private val BASE_PATH = if (AllowedFeatures.isNonStandardBuild()) "tws.proxy/impact/gt/carbon/" else "tws.proxy/impact/carbon/"
    private const val OFFSETS = "offsets"
    private const val LIBRARY = "library"
    private const val TRANSACTIONS = "transactions"

    /**
     * Plain concatenation with no separator handling, so restApiUrl must end where BASE_PATH can
     * follow directly. For example, call OFFSETS, account A1 and extra "&year=$year" give
     * restApiUrl + "tws.proxy/impact/carbon/offsets?account=A1&year=" plus the year on a standard
     * build.
     */
    private fun url(restApiUrl: String, call: String, account: String?, extra: String = ""): String =
        restApiUrl + BASE_PATH + call + "?account=" + CoreUtils.notNull(account) + extra

    /**
     * The cast is unchecked and erased at run time, so it always succeeds here. A mismatch between
     * the caller's type argument and the parsed result only shows up as a ClassCastException where
     * the caller uses the result.
     */
    @Suppress("UNCHECKED_CAST")
    private fun anyCallback(callback: StringCallback<*>): StringCallback<Any> = callback as StringCallback<Any>

    /** The account's carbon offsets of the year (OffsetValue), e.g. for the nav menu's offsets item. */
    fun fetchOffsets(context: Context, account: String?, year: Int, callback: StringCallback<*>) {
        // Only starts the link lookup. The offsets request is sent from
        // CarbonActivitySummaryLinksCallback once the restApi link resolves, and the year is
        // carried along.
        LinksCacheManager.getInstance().requestLinks(LinkType.restApi,
            CarbonActivitySummaryLinksCallback(context, account, year, anyCallback(callback)))
    }

    /** The carbon library (the offset types and their factors). */
    @JvmStatic
    fun requestCarbonLibrary(context: Context, account: String?, callback: StringCallback<*>) {
        // This links callback leads to requestActivitySummaryFallback, which targets the library
        // endpoint, so the reply is parsed as CarbonLibrary.
        LinksCacheManager.getInstance().requestLinks(LinkType.restApi,
            CarbonActivitySummaryLinksFallbackCallback(context, account, anyCallback(callback)))
    }

    /** The account's carbon offset transactions (TransactionsResult). */
    @JvmStatic
    fun requestTransactionHistory(context: Context, account: String?, callback: StringCallback<*>) {
        // Overload resolution picks this method because its first argument is a Context. The
        // String overload below is the second hop, called by TransactionHistoryLinksCallback.
        LinksCacheManager.getInstance().requestLinks(LinkType.restApi,
            TransactionHistoryLinksCallback(context, account, anyCallback(callback)))
    }

    /**
     * Second hop for the offsets. Called with an already resolved, non-blank REST URL, it asks
     * RestWebAppSsoParamsMgr for REUTERS2 SSO parameters, with DetailHost as the request.
     */
    fun requestActivitySummary(restApiUrl: String, c: Context, account: String?, year: Int, listener: StringCallback<Any>) {
        RestWebAppSsoParamsMgr.requestSsoParams(c, RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2,
            DetailHost(url(restApiUrl, OFFSETS, account, "&year=$year"), listener))
    }

    fun requestActivitySummaryFallback(restApiUrl: String, c: Context, account: String?, listener: StringCallback<Any>) {
        RestWebAppSsoParamsMgr.requestSsoParams(c, RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2,
            SummaryHost(url(restApiUrl, LIBRARY, account), listener))
    }

    fun requestTransactionHistory(restApiUrl: String, c: Context, account: String?, listener: StringCallback<Any>) {
        RestWebAppSsoParamsMgr.requestSsoParams(c, RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2,
            HistoryHost(url(restApiUrl, TRANSACTIONS, account), listener))
    }

    /** The SSO request of the carbon library; its reply goes to CarbonActivitySummarySsoCallback. */
    class SummaryHost(url: String, listener: StringCallback<Any>) : SsoRequest("CarbonLibraryRequest", url, null, null,
        DelegatingCallback(listener), HttpRequestExecutorProvider.RequestType.CARBON) {
        /**
         * The !! turns a null callback into a NullPointerException; the other two hosts behave the
         * same way.
         */
        override fun createCallback(callback: StringCallback<Any>?): HttpCallback =
            CarbonActivitySummarySsoCallback(anyCallback(callback!!), this)
    }

    /** The SSO request of the year's offsets; its reply goes to CarbonActivitySummaryDetailSsoCallback. */
    class DetailHost(url: String, listener: StringCallback<Any>) : SsoRequest("CarbonOffsetsRequest", url, null, null,
        DelegatingCallback(listener), HttpRequestExecutorProvider.RequestType.CARBON) {
        override fun createCallback(callback: StringCallback<Any>?): HttpCallback =
            CarbonActivitySummaryDetailSsoCallback(anyCallback(callback!!), this)
    }

    /** The SSO request of the transaction history; its reply goes to TransactionHistorySsoCallback. */
    class HistoryHost(url: String, listener: StringCallback<Any>) : SsoRequest("CarbonTransactionsRequest", url, null, null,
        DelegatingCallback(listener), HttpRequestExecutorProvider.RequestType.CARBON) {
        override fun createCallback(callback: StringCallback<Any>?): HttpCallback =
            TransactionHistorySsoCallback(anyCallback(callback!!), this)
    }

    /** The offsets of a year: {"value": tons}; NaN when the reply has none. */
    class OffsetValue(json: String) {
        /**
         * optDouble yields NaN when "value" is missing or not numeric, so callers must test isNaN
         * rather than compare with zero. Malformed JSON throws JSONException, which the SSO
         * callback turns into onFailure.
         */
        val value: Double = JSONObject(json).optDouble("value")
    }

    /** An offset type of the library: its title (string resource CARBON_FACTOR_<type>) and tons per unit. */
    class CarbonFactor(type: String, val divisor: Double) {
        /**
         * getIdentifier returns 0 for an unknown name, which takeIf maps to null, as it does when
         * resources are unavailable. For example, type X with no CARBON_FACTOR_X string gives a
         * null title. The lookup runs once per factor, at construction.
         */
        val titleResId: Int? = AndroidResources.resources?.getIdentifier("CARBON_FACTOR_$type", "string",
            sab.gt.app.TwsApp.getInstance().packageName)?.takeIf { it != 0 }

        fun nameResId(): Int? = titleResId

        fun tonsPerUnit(): Double = divisor
    }

    /** The carbon library: {"factors": {type: {"divisor": tons per unit}}}. json is the reply as received. */
    class CarbonLibrary(val json: String) {
        val factors: Map<String, CarbonFactor>

        /**
         * LinkedHashMap keeps the order in which JSONObject.keys() yields the types. A missing or
         * non-object "factors" gives an empty map. A single factor without a numeric divisor makes
         * getJSONObject or getDouble throw, which fails the whole library rather than skipping
         * that entry.
         */
        init {
            val map = LinkedHashMap<String, CarbonFactor>()
            val factorsJson = JSONObject(json).optJSONObject("factors")
            factorsJson?.keys()?.forEach { type ->
                map[type] = CarbonFactor(type, factorsJson.getJSONObject(type).getDouble("divisor"))
            }
            factors = map
        }

        fun offsetTypes(): Map<String, CarbonFactor> = factors
    }

    /**
     * One offset transaction: {"id", "category", "status", "tons", "amount", "price", "fee", "totalCost",
     * "date" (epoch millis)}. json is the item as received.
     */
    class TransactionItem(val json: String) {
        /**
         * Parsed once. Absent string keys read as null through the null fallback, a missing tons
         * reads as NaN, and a missing date reads as Date(0), the epoch.
         */
        private val data = JSONObject(json)
        val id: String? = data.optString("id", null)
        val category: String? = data.optString("category", null)
        val status: String? = data.optString("status", null)
        val tons: Double = data.optDouble("tons")
        val amount: String? = data.optString("amount", null)
        val price: String? = data.optString("price", null)
        val fee: String? = data.optString("fee", null)
        val totalCost: String? = data.optString("totalCost", null)
        val date: Date = Date(data.optLong("date"))

        fun offsetType(): String? = category
        fun statusCode(): String? = status
        fun tons(): Double = tons
        fun amountText(): String? = amount
        fun date(): Date = date
    }

    /** The history reply: {"errorCode", "errorMessage", "transactions": array of TransactionItem objects}. */
    class TransactionsResult(json: String) {
        private val data = JSONObject(json)
        /**
         * isNull is true for both an absent key and a JSON null, so either reads as null here
         * without relying on how optString renders a JSON null.
         */
        val errorCode: String? = if (data.isNull("errorCode")) null else data.optString("errorCode", null)
        val errorMessage: String? = if (data.isNull("errorMessage")) null else data.optString("errorMessage", null)
        /**
         * Each element is serialized again and reparsed by TransactionItem. A missing array gives
         * an empty list, and a non-object element makes getJSONObject throw JSONException.
         */
        private val items: List<TransactionItem> = data.optJSONArray("transactions")?.let { array ->
            (0 until array.length()).map { TransactionItem(array.getJSONObject(it).toString()) }
        } ?: emptyList()

        fun transactions(): List<TransactionItem> = items
    }
    /**
     * First hop for the offsets. It forwards link errors unchanged and, on success, passes the
     * first restApi link's resolved URL to requestActivitySummary.
     */
    class CarbonActivitySummaryLinksCallback(
        private val c: Context,
        private val account: String?,
        private val year: Int,
        private val listener: StringCallback<Any>
    ) :
        LinksListener {
        override fun onFailure(errorMessage: String?) {
            listener.onFailure(errorMessage)
        }

        override fun onLinksLoaded(links: Map<String, List<LinkItem>>) {
            val str =
                links[LinkType.restApi.code]?.get(0)?.resolvedUrl
            // A null or blank URL fails the listener without sending any request.
            if (CoreUtils.isNotBlank(str)) {
                CarbonLibraryService.requestActivitySummary(
                    str!!,
                    c,
                    account,
                    year,
                    listener
                )
            } else {
                listener.onFailure(
                    "CyneFenDataManager: Could not get LinksRequestMessage.REST_API url for Carbon Activity Summary request."
                )
            }
        }
    }

    /**
     * Same flow as CarbonActivitySummaryLinksCallback but without a year, ending in the library
     * request. Its failure text names the activity summary.
     */
    class CarbonActivitySummaryLinksFallbackCallback(
        private val c: Context,
        private val account: String?,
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
                CarbonLibraryService.requestActivitySummaryFallback(
                    str!!,
                    c,
                    account,
                    listener
                )
            } else {
                listener.onFailure(
                    "CyneFenDataManager: Could not get LinksRequestMessage.REST_API url for Carbon Activity Summary request."
                )
            }
        }
    }

    /**
     * Parses the library reply. onResult only unwraps the raw result and passes it to
     * handleResponse.
     */
    class CarbonActivitySummarySsoCallback(
        listener: StringCallback<Any>, host: SummaryHost
    ) : SsoCallback("CarbonActivitySummarySSOCallback", listener, host) {

        override fun onResult(result: Any) {
            // The cast assumes the result is an HttpCallbackResult; any other type throws
            // ClassCastException.
            handleResponse(result as HttpCallbackResult)
        }

        override fun isRetryable(): Boolean = true

        override fun handleResponse(result: HttpCallbackResult) {
            super.handleResponse(result)
            try {
                // callback.onResult runs before the info log. A JSONException from parsing reports
                // failure with the raw body and skips that log.
                val data = CarbonLibrary(
                    result.responseData()
                )
                callback.onResult(data)
                MessageUtils.logInfo("Received JSON: " + result.responseData())
            } catch (e: JSONException) {
                callback.onFailure("Service response (" + result.responseData() + ") processing error: " + e.message)
            }
        }
    }

    /**
     * Same shape as CarbonActivitySummarySsoCallback, but it parses OffsetValue, so a reply
     * without "value" still succeeds with NaN.
     */
    class CarbonActivitySummaryDetailSsoCallback(
        listener: StringCallback<Any>, host: DetailHost
    ) : SsoCallback("CarbonActivitySummarySSOCallback", listener, host) {

        override fun onResult(result: Any) {
            handleResponse(result as HttpCallbackResult)
        }

        override fun isRetryable(): Boolean = true

        override fun handleResponse(result: HttpCallbackResult) {
            super.handleResponse(result)
            try {
                val data = OffsetValue(result.responseData())
                callback.onResult(data)
                MessageUtils.logInfo("Received JSON: " + result.responseData())
            } catch (e: JSONException) {
                callback.onFailure("Service response (" + result.responseData() + ") processing error: " + e.message)
            }
        }
    }

    /**
     * First hop for the history. With a resolved URL it calls the String overload of
     * requestTransactionHistory.
     */
    class TransactionHistoryLinksCallback(
        private val c: Context,
        private val account: String?,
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
                    account,
                    listener
                )
            } else {
                listener.onFailure(
                    "CyneFenDataManager: Could not get LinksRequestMessage.REST_API url for Carbon Offsets Transaction History request."
                )
            }
        }
    }

    /**
     * host is nullable here, unlike in the other two SSO callbacks; HistoryHost always passes
     * itself.
     */
    class TransactionHistorySsoCallback(
        listener: StringCallback<Any>, host: HistoryHost?
    ) : SsoCallback("TransactionHistorySSOCallback", listener, host) {

        override fun onResult(result: Any) {
            handleResponse(result as HttpCallbackResult)
        }

        override fun isRetryable(): Boolean = true

        override fun handleResponse(result: HttpCallbackResult) {
            super.handleResponse(result)
            try {
                val data = TransactionsResult(
                    result.responseData()
                )
                // Handle outer level error.
                if (CoreUtils.isEmpty(data.errorCode) && CoreUtils.isEmpty(data.errorMessage)) {
                    callback.onResult(data)
                } else {
                    MessageUtils.logError(
                        "Carbon Offsets Transaction History request returned error. Code: " + data.errorCode +
                            ", message: " + data.errorMessage
                    )
                    callback.onFailure(data.errorMessage)
                }
                // Runs for both the success and the error branch, but not when parsing throws.
                MessageUtils.logInfo("Received JSON: " + result.responseData())
            } catch (e: JSONException) {
                callback.onFailure("Service response (" + result.responseData() + ") processing error: " + e.message)
            }
        }
    }
}
