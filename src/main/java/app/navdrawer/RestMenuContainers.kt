/*
 * Holds the shared list of REST menu containers as LiveData and loads it at most once per process.
 * The first observeContainers call starts a handshake request; every later call only adds the
 * observer. The response's containers array is turned into DiscoverMenuItem objects and posted to
 * the LiveData. A failed request or a missing array posts an empty list instead, so observers get
 * an empty list rather than nothing.
 */
package app.navdrawer

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import org.json.JSONException
import org.json.JSONObject
import app.shared.web.ImpactRemoteApi
import utils.CommonUtils2
import utils.MessageUtils
import utils.StringCallback

object RestMenuContainers {
    private val liveContainers = MutableLiveData<List<DiscoverMenuItem>>()
    private var loaded = false
    val containers: List<DiscoverMenuItem>?
        get() = liveContainers.value

    fun observeContainers(context: Context, observer: Observer<Any>) {
        ensureLoaded(context)
        liveContainers.observeForever(observer)
    }

    fun unobserveContainers(observer: Observer<Any>) {
        liveContainers.removeObserver(observer)
    }

    private fun ensureLoaded(context: Context) {
        if (!loaded) {
            ImpactRemoteApi.handshake(context, ContainersCallback(context))
            // The flag is set as soon as the request starts, not when it completes. A failed load
            // is therefore not retried, and observers keep the empty list.
            loaded = true
        }
    }

    internal class ContainersCallback(private val context: Context) : StringCallback<Any> {
        private val containersKey = "containers"

        override fun onResult(result: Any?) {
            onResponse(result as JSONObject)
        }

        private fun onResponse(jsonObject: JSONObject) {
            // postValue hands the value to the main thread, so this callback may run on any
            // thread.
            liveContainers.postValue(parseContainers(jsonObject))
        }

        private fun parseContainers(json: JSONObject): List<DiscoverMenuItem> {
            var containers: List<DiscoverMenuItem>
            try {
                val array = json.getJSONArray(containersKey)
                val parsed = ArrayList<DiscoverMenuItem>(array.length())
                containers = parsed
                for (o in CommonUtils2.iterator(array)) {
                    val itemJson = o
                    try {
                        // A bad item is logged and skipped, so one malformed entry does not drop
                        // the others.
                        parsed.add(DiscoverMenuItem(context, itemJson))
                    } catch (e: JSONException) {
                        MessageUtils.logErrorWithCause("A REST Menu item from incoming JSON is dropped.", e)
                    }
                }
            } catch (e: JSONException) {
                MessageUtils.logErrorWithCause("CONTAINER_ARRAY is missing from REST MenuItem's incoming JSON.", e)
                containers = emptyList()
            }
            return containers
        }

        override fun onFailure(reason: String) {
            MessageUtils.logWarning("REST MenuItem's request is failed. Reason: $reason")
            liveContainers.postValue(emptyList<DiscoverMenuItem>())
        }
    }
}
