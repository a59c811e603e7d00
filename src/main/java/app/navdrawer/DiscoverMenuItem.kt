/*
 * Describes one navigation menu entry built from a JSON object. The display name becomes its label
 * and the container id builds the DiscoverActivity intent; a missing key throws JSONException from
 * the constructor. The icon is loaded lazily: the first deliverIcon call starts an image load from
 * the same JSON. On success or failure the drawable, or null, is stored and pushed to the most
 * recently supplied observer. The state moves from idle to loading to loaded and never goes back.
 */
package app.navdrawer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.lifecycle.Observer
import app.files.ImageLoader
import java.lang.ref.WeakReference
import org.json.JSONException
import org.json.JSONObject
import app.activity.navmenu.NavMenuItemDescriptor
import sab.gt.activity.melneno.restapiwebapp.discover.DiscoverActivity
import utils.MessageUtils
import utils.StringCallback

class DiscoverMenuItem @Throws(JSONException::class) constructor(context: Context, private val data: JSONObject) : NavMenuItemDescriptor(
    data.getString(KEY_DISPLAY_NAME),
    null,
    null,
    DiscoverActivity.buildIntent(context, data.getString(KEY_CONTAINER_ID))
) {
    private var image: Drawable? = null
    private var observerRef: WeakReference<Observer<Any?>?>? = null

    @Volatile
    private var state = STATE_IDLE

    override fun deliverIcon(context: Context, observer: Observer<Any?>?) {
        observerRef = WeakReference(observer)
        // While a load is running, the call only replaces the observer, so the callback notifies
        // the latest one. Once loaded, the cached drawable, which may be null, is delivered at
        // once.
        when (state) {
            STATE_IDLE -> loadImage(context)
            STATE_LOADED -> observerRef?.get()?.onChanged(image)
        }
    }

    private fun loadImage(context: Context) {
        state = STATE_LOADING
        ImageLoader.load(context, data, object : StringCallback<Any> {
            override fun onResult(o: Any?) {
                applyBitmap(o as Bitmap?)
            }

            override fun onFailure(s: String?) {
                MessageUtils.logError("Error loading DiscoverImage: $s")
                image = null
                state = STATE_LOADED
                observerRef?.get()?.onChanged(image)
            }

            private fun applyBitmap(bitmap: Bitmap?) {
                image = if (bitmap != null) {
                    BitmapDrawable(context.resources, bitmap)
                } else null
                state = STATE_LOADED
                observerRef?.get()?.onChanged(image)
            }
        })
    }

    companion object {
        private const val STATE_IDLE = 0
        private const val STATE_LOADING = 1
        private const val STATE_LOADED = 2
        const val KEY_CONTAINER_ID = "container_id"
        const val KEY_DISPLAY_NAME = "display_name"
    }
}
