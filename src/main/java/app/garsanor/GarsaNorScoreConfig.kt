/*
 * Keeps customer effort score survey configurations in a process-wide singleton, keyed by config
 * id, together with which triggers were answered and the counters that decide when a survey may
 * appear. fetchConfigs empties the map and, if the REUTERS2 SSO type is allowed, posts the output
 * of buildPayload to ImpactRemoteApi. ConfigCallback then stores each object of the returned array
 * under its "ccid". loadDefaultConfigs can fill three built-in entries instead. showIfEligible
 * asks shouldShow, which advances shared call-count and time state on every call, and reset
 * returns all of this state to its start values.
 */
package app.garsanor

import android.content.Context
import androidx.fragment.app.FragmentManager
import control.AllowedFeatures
import control.TelemetryManager
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import sab.gt.activity.customereffortscore.BaseGarsaNorScoreBottomSheet
import app.shared.activity.login.LanguageManager
import shared.app.BaseTwsPlatform
import app.shared.web.ImpactRemoteApi
import ssoserver.RestWebAppSsoParamsMgr
import utils.BuildInfo
import utils.CommonUtils2 as JsonUtils
import utils.Logger
import utils.StringCallback

object GarsaNorScoreConfig {

    /**
     * Written by loadDefaultConfigs and ConfigCallback.done. fetchConfigs clears it before each
     * request, so it stays empty until the reply arrives, or for good if the request is skipped.
     */
    private val configs = mutableMapOf<String, JSONObject>() // trigger -> config mapping
    /**
     * Only true is ever stored, and isPending checks for the key alone. fetchConfigs does not
     * clear this map; only reset does.
     */
    private val answeredTriggers = mutableMapOf<String, Boolean>()
    /**
     * -1 means shouldShow has not been called since start or the last reset.
     */
    private var firstCallTime: Long = -1
    private var scheduleCount = 0

    @JvmStatic
    fun getConfigs() : MutableMap<String, JSONObject>{
        return configs
    }

    fun reset() {
        configs.clear()
        answeredTriggers.clear()
        firstCallTime = -1
        scheduleCount = 0
    }

    /**
     * Without a ccid the payload has only the four base keys. With a ccid whose config is not
     * held, getConfig returns null, and org.json's put with a null value removes the key, so
     * "cesConfig" is left out.
     */
    fun buildPayload(ccid: String? = null): JSONObject {
        val ret = JSONObject()
        ret.put("sstm", System.currentTimeMillis())
        ret.put("lang", LanguageManager.getAppLanguageTag())
        ret.put("device", TelemetryManager.getDeviceId())
        ret.put("version", BuildInfo.instance().version())
        ccid?.run { ret.put("cesConfig", getConfig(ccid)) }
        return ret
    }

    fun showIfEligible(manager : FragmentManager){
        // The && short-circuits, so on internal builds shouldShow is never called and its counters
        // do not advance.
        if(!AllowedFeatures.isInternalBuild() && shouldShow()) {
            BaseGarsaNorScoreBottomSheet.showIfTriggerMatches("593637324", manager)
        }
    }

    fun markAnswered(trigger: String) {
        answeredTriggers[trigger] = true
    }

    fun isPending(trigger: String): Boolean {
        // A trigger is pending only when a config for it is held and it has not been marked
        // answered.
        return configs.containsKey(trigger) && !answeredTriggers.containsKey(trigger)
    }

    fun getConfig(configId: String): JSONObject? {
        return configs[configId]
    }

    fun fetchConfigs(context: Context) {
        // The map is cleared even when the request below is not sent.
        configs.clear()
        if( RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2.isAllowed()){
            ImpactRemoteApi.postConfig(context, buildPayload().toString(), ConfigCallback())
        }
    }

    fun shouldShow(): Boolean {
        val currentTime = Calendar.getInstance().getTimeInMillis()
        if (firstCallTime < 0) {
            firstCallTime = currentTime
        }
        scheduleCount++
        // at least 4 minutes since the first check and at least 8 checks
        return (currentTime - firstCallTime) > 240000L && scheduleCount >= 8
    }

    @Throws(JSONException::class)
    fun loadDefaultConfigs() {
        configs["367669969"] = JSONObject("{\"trigger\":{\"c\":\"\",\"e\":\"\"},\"question\":{\"tag\":\"place_an_order\",\"text\":\"It was easy to place an order.\"},\"aq\":\"MAX 3\",\"ccid\":\"367669969\"}")
        configs["367669982"] = JSONObject("{\"trigger\":{\"c\":\"\",\"e\":\"\"},\"question\":{\"tag\":\"add_scanner_to_watchlist\",\"text\":\"It was easy to add a new scanner to my watchlist.\"},\"aq\":\"MAX 3\",\"ccid\":\"367669982\"}")
        configs["593637324"] = JSONObject("{\"trigger\":{\"c\":\"\",\"e\":\"\"},\"question\":{\"tag\":\"nav_phase_3\",\"text\":\"It was easy to find this - phase_3.\"},\"aq\":\"MAX 3\",\"ccid\":\"593637324\"}")
    }

    /** Reply of the configuration request (ImpactRemoteApi.postConfig: a JSON array, or a failure text). */
    class ConfigCallback : StringCallback<Any> {

        override fun onFailure(reason: String?) {
            fail(reason)
        }

        // postConfig's JsonArrayCallback delivers the parsed JSONArray
        override fun onResult(result: Any?) {
            done(result as JSONArray)
        }

        fun fail(reason: String?) {
            Logger.err("Customer effort score configuration fetch failed. Reason: ${reason ?: ""}")
        }

        fun done(result: JSONArray) {
            // Logging and map updates run inside the block given to BaseTwsPlatform.post, not
            // directly in the network callback.
            BaseTwsPlatform.post {
                if (Logger.extLogEnabled()) {
                    Logger.log("CES configuration response: $result", true)
                }
                val iterator = JsonUtils.iterator(result)
                while (iterator.hasNext()) {
                    val config = iterator.next()
                    // Each element is stored under its "ccid", so if the array has duplicate ids,
                    // the later element wins. getString throws JSONException when "ccid" is
                    // missing.
                    val ccid = config.getString("ccid")
                    GarsaNorScoreConfig.getConfigs()[ccid!!] = config
                }
            }
        }
    }
}
