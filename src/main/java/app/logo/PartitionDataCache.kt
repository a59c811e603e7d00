/*
 * Keeps partition data, parsed from JSON, that is fetched over an SSO-backed HTTP request and
 * cached in memory by partition id. fetchPartitionData answers straight from the cache when a
 * fresh entry exists. Otherwise it builds the request URL and hands a PartitionDataRequest to
 * RestWebAppSsoParamsMgr. When the response arrives, PartitionDataCallback parses the body into
 * PartitionData, stores it with the current time and then passes it to the caller's callback.
 * Entries created before the most recent cutoff at refreshHour count as expired; getCachedData
 * removes them when looked up, and removeExpired sweeps them all.
 */
package app.logo

import android.content.Context
import control.LinksCacheManager
import cqe.HttpRequestExecutorProvider
import app.net.HttpCallback
import app.net.HttpCallbackResult
import app.network.DelegatingCallback
import app.network.SsoCallback
import app.network.SsoRequest
import api.LinkType
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import org.json.JSONException
import org.json.JSONObject
import ssoserver.RestWebAppSsoParamsMgr
import text.CoreUtils
import utils.MessageUtils
import utils.StringCallback

object PartitionDataCache {
    /** The cache itself, under the name Java callers use (PartitionDataCache.instance). */
    @JvmField
    val instance: PartitionDataCache = this

    private val baseUrl: String = "https://service.example/"
    private val partitionPath: String = "tws.proxy/impact/model/"
    /**
     * Entries are keyed by the id found in the response body, so a lookup hits only when that id
     * matches the partitionId that was requested.
     */
    private val cache: HashMap<String, CacheEntry> = HashMap()
    /**
     * This is the local hour of day at which cached entries go stale.
     */
    private val refreshHour:Int = 23


    @JvmStatic
    fun getCache() :HashMap<String, CacheEntry>{
        return cache
    }
    /**
     * Unlike getCachedData, this lookup ignores expiry and returns stale entries too.
     */
    fun getPartitionData(partitionId :String):PartitionData? {
        return  this.cache[partitionId]?.getData()
    }
    class CacheEntry(private val creationDate: Date, private val data: PartitionData) {

        fun getData() :PartitionData {
            return data
        }

        /**
         * An entry created exactly at the cutoff is not expired; only a strictly earlier creation
         * time is.
         */
        fun isExpired(invalidationDate: Date): Boolean {
            return creationDate.before(invalidationDate)
        }

    }

    /**
     * Every field comes from default arguments read from the parsed JSON, so a malformed string
     * throws JSONException from the JSONObject constructor, and a missing key yields an empty
     * string.
     */
    class PartitionData (
        jsonString: String,
        private val json: JSONObject = JSONObject(jsonString),
        private val id: String = json.optString("id"),
        private val name: String = json.optString("name"),
        private val description: String = json.optString("description"),
        private val iconURL: String = json.optString("icon"),
        private val url: String = json.optString("url"),
        private val managerName: String = json.optString("managerName"),
        private val fee: String = json.optString("fee"),
        private val riskScore: String = json.optString("riskScore"),
        private val positionCount: String = json.optString("position_count"),
        private val lastRebalance: String = json.optString("rebalance")
    ) {

        fun getFee(): String {
            return fee
        }
        fun getIconUrl(): String {
            return iconURL
        }
        fun getPartitionId(): String {
            return id
        }
        fun getJson(): JSONObject {
            return json
        }
        fun getLastRebalance(): String {
            return lastRebalance
        }
        fun getManagerName(): String {
            return managerName
        }
        fun getName(): String {
            return name
        }
        fun getPositionCount(): String {
            return positionCount
        }
        fun getRiskScore(): String {
            return riskScore
        }
        companion object {
            @JvmStatic
            fun parse(jsonString: String): PartitionData {
                return PartitionData(jsonString)
            }
        }
    }

    /**
     * The caller's callback is wrapped in a DelegatingCallback and sent with the IA_PARTITION
     * request type.
     */
    private class PartitionDataRequest(
        url: String,
        callback: StringCallback<Any>
    ) : SsoRequest(
        "IAPartitionDataRequest", url, null, null,
        DelegatingCallback(callback), HttpRequestExecutorProvider.RequestType.IA_PARTITION) {

        override fun createCallback(callbackOfTheWholeRequest: StringCallback<Any>): HttpCallback {
            return PartitionDataCallback(callbackOfTheWholeRequest, this)
        }

        private class PartitionDataCallback(
            callbackOfTheWholeRequest: StringCallback<Any>?,
            request: PartitionDataRequest
        ) : SsoCallback(
            "IAPartitionDataSSOCallback",
            callbackOfTheWholeRequest,
            request
        ) {

            /**
             * Failed attempts for this request are marked as retryable.
             */
            override fun isRetryable(): Boolean {
                return true
            }

            /**
             * The entry is cached before the caller is notified, so a lookup made from inside
             * onResult already finds it; on a JSONException nothing is cached and only onFailure
             * is called.
             */
            override fun handleResponse(result: HttpCallbackResult) {
                super.handleResponse(result)
                try {
                    val s = result.body
                    val data = PartitionData(s)
                    getCache()[data.getPartitionId()] = CacheEntry(Date(), data)
                    callback.onResult(data)
                    MessageUtils.logInfo("Received JSON: " + result.body)
                } catch (e: JSONException) {
                    callback.onFailure("Service response (" + result.body + ") processing error: " + e.message)

                }
            }
        }

    }

    // Most recent refresh time; entries created before it are expired.
    fun getCutoffDate(): Date {
        // For example, at 10:00 the calendar is set to today at 23:00, which lies after now, so it
        // is moved back to yesterday at 23:00; at 23:30 today's 23:00 is kept.
        val now = Calendar.getInstance()
        val calendar = Calendar.getInstance()
        calendar[Calendar.HOUR_OF_DAY] = refreshHour
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0


        if (calendar.after(now)) {
            calendar.add(Calendar.DAY_OF_YEAR, -1)
        }
        return calendar.time

    }
    /**
     * On a cache hit, the callback runs before this method returns; on a miss it runs from
     * PartitionDataCallback once the request completes.
     */
    fun fetchPartitionData(context: Context, partitionId:String, callback: StringCallback<Any>) {
        val partitionData = getCachedData(partitionId)
        if (partitionData != null) {
            callback.onResult(partitionData)
        } else {
            var url = PartitionDataCache.baseUrl
            val lItem = LinksCacheManager.getInstance().getLink(LinkType.restApi)
            // A resolved restApi link replaces the built-in base URL, but only when it is
            // non-empty.
            if (lItem != null && CoreUtils.isNotEmpty(lItem.getResolvedUrl())) {
                url = lItem.getResolvedUrl()
            }
            // The path is appended without a separator, so the base must end with a slash; for
            // example, a base ending in "/" plus partition "42" gives base +
            // "tws.proxy/impact/model/42".
            url += partitionPath +partitionId
            val request = PartitionDataRequest(url,callback)
            MessageUtils.logWithFlag("Requesting IAPartitionData for " +partitionId, true)
            // The request is handed over together with the SSO type; nothing is cached at this
            // point.
            RestWebAppSsoParamsMgr.requestSsoParams(
                context,
                RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2,
                request)
        }
    }



    /**
     * Expired entries are removed here when looked up, so a stale hit returns null and forces a
     * new fetch.
     */
    fun getCachedData(partitionId: String): PartitionData? {
        val partitionData: CacheEntry? = getCache()[partitionId]
        if (partitionData != null) {
            if (partitionData.isExpired(getCutoffDate())) {
                getCache().remove(partitionId)
            } else {
                return partitionData.getData()
            }
        }
        return null
    }

    fun removeExpired() {
        val cutoffDate: Date = getCutoffDate()
        // This removes every expired entry in one pass, all measured against a single cutoff
        // computed once.
        this.cache.entries.removeAll{entry -> entry.value.isExpired(cutoffDate)}
    }

}
