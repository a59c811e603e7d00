/*
 * Fetches A/B test features for internal builds from a REST service, keeps them in an in-memory
 * map, and stores the raw response in AppConfig so a later start can reuse it. refreshFeatures is
 * the entry point: it reloads the saved features first. When more than a day has passed since the
 * last fetch that returned features, it posts loadFeatures to a worker thread; otherwise it
 * reports ready at once. loadFeatures uses the requested flag to start only one request at a time
 * and adds callers as listeners. AbFeaturesCallback fills the map, marks the helper ready and
 * notifies those listeners.
 */
package shared.app

import control.AllowedFeatures
import control.AppServiceType
import control.AppType
import httprequester.HttpRequestTask
import httprequester.HttpRequester
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject
import app.shared.activity.login.LanguageManager
import app.shared.persistent.AppConfig
import text.CoreUtils
import utils.DebugSettings
import utils.FeatureToggle
import utils.FeaturesHelper
import utils.StringCallback

object RestFeaturesHelper : FeatureToggle("RestFeaturesHelper->") {
    /**
     * 86,400,000 ms; compared against the time of the last fetch that returned features.
     */
    private val ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1)
    /**
     * The pattern writes a literal 'Z', and the formatter uses the UTC time zone.
     */
    private val dateFormat =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", LanguageManager.getAppLocale())
            .apply { timeZone = TimeZone.getTimeZone("UTC") }

    /**
     * Feature name to value; entries are merged in and only resetFeatures clears them, so keys
     * from an earlier response stay until a reset.
     */
    private val abFeatures: ConcurrentHashMap<String, String> = ConcurrentHashMap()

    /**
     * One shared callback instance serves every features request.
     */
    private val featuresCallback = AbFeaturesCallback()

    /**
     * When a request can be started it is sent and the caller joins the listeners; when one is
     * already pending the caller only joins. If features are already ready the caller is also told
     * at once. Any error reports ready to the caller and wipes all feature state.
     */
    private fun loadFeatures(callback: FeaturesHelper.FeatureCallback) {
        try {
            when {
                isAvailable() -> {
                    requested.set(true)
                    sendFeaturesRequest()
                    addListener(callback)
                }

                requested.get() -> {
                    logger.log("Adding AB features listener for pending request", true)
                    addListener(callback)
                }
            }
            when {
                isReady() -> {
                    logger.log("Returning saved AB features", true)
                    callback.onReady()
                }
            }
        } catch (t: Throwable) {
            logger.err("Failed.", t)
            callback.onReady()
            resetFeatures()
        }
    }

    /**
     * Zeroing the check time makes the next refreshFeatures treat a refresh as due.
     */
    fun resetFeatures() {
        AppConfig.instance.abFeatures = ""
        AppConfig.instance.impactWelcomeAbFeatureCheckTime = 0
        abFeatures.clear()
        setReady(false)
        clearListeners()
    }

    @Throws(JSONException::class)
    fun buildFeaturesMessage(): String {
        val locale: Locale = LanguageManager.getAppLocale()
        val jsonObj = JSONObject()
        jsonObj.put("type", "featuresMsg")
        // Current time formatted in UTC with milliseconds and a trailing literal Z.
        jsonObj.put("datetime", dateFormat.format(Date()))

        val context = JSONObject()
        context.put("applicationId", AppType.currentApp().nameForExternalService(AppServiceType.AB_FEATURE_REST))
        context.put("userId", AppConfig.instance.effectiveAdid)
        jsonObj.put("context", context)

        val appFilters = JSONObject()
        appFilters.put("language", locale.language)
        // Three-letter country code, with a fallback when the locale has none.
        appFilters.put("country", getCountryIso3(locale))
        appFilters.put("buildVersion", DebugSettings.getInstance().buildIdForExtSrv())
        jsonObj.put("applicationFilters", appFilters)

        return jsonObj.toString()
    }

    @Throws(JSONException::class)
    fun sendFeaturesRequest() {
        // The path depends on whether the proxy is enabled in AppConfig.
        val url = "https://api.broker.example" + if (AppConfig.instance.isProxyEnabled) {
            "/tws.proxy/abtesting2/features"
        } else {
            "/public/abtesting/features"
        }
        val requestBody = buildFeaturesMessage()
        // Content-Length counts UTF-8 bytes, not characters, so a body holding one two-byte
        // character is one longer than its string length.
        val requestBodyLen = requestBody.toByteArray().size
        val headers = mapOf(
            "Accept" to "application/json",
            "Content-Type" to "application/json",
            "User-Agent" to "Mozilla/5.0",
            "Content-Length" to requestBodyLen.toString()
        )
        logger.log("requestABFeatures: $url->$requestBody", true)
        val httpRequester: HttpRequester = HttpRequester.getInstance()
        httpRequester.submit(
            HttpRequestTask(
                httpRequester,
                url,
                requestBody,
                headers,
                null
            ), featuresCallback
        )
    }

    fun getCountryIso3(locale: Locale): String {
        return try {
            // isO3Country throws MissingResourceException when the locale's country has no
            // three-letter code; any exception here yields USA.
            locale.isO3Country
        } catch (e: java.lang.Exception) {
            logger.warning(e.toString())
            "USA"
        }
    }

    /**
     * Merges the stored raw response into the map without removing keys already present; an empty
     * or unparsable stored value adds nothing.
     */
    fun loadSavedFeatures() {
        with(AppConfig.instance) {
            this.abFeatures.let { savedFeatures ->
                when {
                    !CoreUtils.isEmpty(savedFeatures) -> {
                        val parsedFeatures = parseFeatures(savedFeatures!!)
                        when {
                            !CoreUtils.isEmptyMap(parsedFeatures) -> this@RestFeaturesHelper.abFeatures.putAll(
                                parsedFeatures
                            )
                        }
                    }
                }
            }
        }
    }

    fun parseFeatures(featureResponse: String): Map<String, String> {
        val target = HashMap<String, String>()
        // Pairs are added as they are read, so a failure partway returns those read so far; errors
        // are logged, never thrown.
        try {
            with(JSONObject(featureResponse)) {
                // Expects the features as an object nested under context, with each value read as
                // a string.
                val features = this.getJSONObject("context").getJSONObject("features")
                val iterator = features.keys()

                while (iterator.hasNext()) {
                    val key = iterator.next()
                    val value = features.getString(key)
                    target[key] = value
                }
            }
        } catch (t: Throwable) {
            logger.err("Failed to parse $featureResponse", t)
        }
        return target
    }

    private class AbFeaturesCallback : StringCallback<Any> {
        override fun onFailure(reason: String) {
            logger.err("Failed to load AB features, reason: $reason")
            requested.set(false)
            // Zeroing the check time lets the next refreshFeatures request again, and notifying
            // still releases the waiting listeners.
            AppConfig.instance.impactWelcomeAbFeatureCheckTime = 0
            notifyListeners(true)
        }

        override fun onResult(result: Any?) {
            handleResult(result as ByteArray?)
        }

        private fun handleResult(data: ByteArray?) {
            val response = data?.let { String(it, Charset.defaultCharset()) }

            logger.log("received A/B features (raw):" + (response ?: "Null"), true)

            response?.let {
                val features = parseFeatures(it)
                // Only a response that yields at least one feature updates the check time; an
                // empty result keeps the old time, so the next refresh requests again.
                if (!CoreUtils.isEmptyMap(features)) {
                    abFeatures.putAll(features)
                    AppConfig.instance.impactWelcomeAbFeatureCheckTime =
                        System.currentTimeMillis()
                    logger.log("received A/B features (parsed):")
                    features.forEach { f: Map.Entry<String, String> -> logger.log("\t${f.key} = ${f.value}") }
                }
                // Any non-null response, even one without features, ends the pending request,
                // replaces the saved raw response and marks the helper ready.
                requested.set(false)
                AppConfig.instance.abFeatures = it
                setReady(true)
            }

            // Listeners are notified even for a null response, which leaves requested set and
            // readiness unchanged.
            notifyListeners(true)
        }
    }

    override fun refreshFeatures(callback: FeaturesHelper.FeatureCallback) {
        // Builds that are not internal never request features and report ready at once.
        if (!AllowedFeatures.isInternalBuild()) {
            callback.onReady()
            return
        }

        loadSavedFeatures()
        val lastCheckTime = AppConfig.instance.impactWelcomeAbFeatureCheckTime
        // features are requested again at most once a day
        val now = System.currentTimeMillis()
        val elapsed = now - lastCheckTime
        // With the check time at 0 after a reset or failure, elapsed is the whole current time in
        // ms, far above one day, so a refresh is due.
        val refreshDue = elapsed > ONE_DAY_MILLIS
        when {
            refreshDue -> {
                // If no worker is returned, loadFeatures is not posted and this call gives the
                // callback no onReady.
                WorkerThreadManager.getWorker()?.post {
                    loadFeatures(callback)
                }
            }

            else -> callback.onReady()
        }
    }
}
