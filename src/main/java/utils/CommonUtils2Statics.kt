package utils

import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import org.json.JSONArray
import org.json.JSONObject
import java.util.function.Predicate

/**
 * The helpers of CommonUtils2.kt called as statics (CommonUtils2.inflate(parent, id), also from Java).
 */
object CommonUtils2 {

    @JvmStatic
    @JvmOverloads
    fun inflate(parent: ViewGroup, @LayoutRes layoutId: Int, attachToRoot: Boolean = false): View =
        parent.inflate(layoutId, attachToRoot)

    @JvmStatic
    fun inflateView(parent: ViewGroup, @LayoutRes layoutId: Int): View = parent.inflate(layoutId, false)

    @JvmStatic
    fun inflateInto(container: ViewGroup, @LayoutRes layoutId: Int, attachToRoot: Boolean): View =
        container.inflate(layoutId, attachToRoot)

    /** Inflates the layout into the view group itself (a custom view's own content). */
    @JvmStatic
    fun setView(viewGroup: ViewGroup, @LayoutRes layoutId: Int, attachToRoot: Boolean): View =
        viewGroup.inflate(layoutId, attachToRoot)

    @JvmStatic
    fun <T> fromJsonOrNull(json: String?, clazz: Class<T>): T? = json?.fromJsonOrNull(clazz)

    @JvmStatic
    fun isEmptyCollection(collection: Collection<*>?): Boolean = collection == null || collection.isEmpty()

    @JvmStatic
    fun equalsIgnoreCaseSafe(a: String?, b: String?): Boolean = a != null && a.equals(b, ignoreCase = true)

    @JvmStatic
    fun <T> moveItem(list: MutableList<T>, from: Int, to: Int) = list.moveItem(from, to)

    @JvmStatic
    fun iterator(array: JSONArray): MutableIterator<JSONObject> = array.iterator()

    @JvmStatic
    fun <K, V> putIntoList(map: MutableMap<K, MutableList<V>>, key: K, v: V) = map.putIntoList(key, v)

    @JvmStatic
    fun <K, V> putIntoSet(map: MutableMap<K, MutableSet<V>>, key: K, v: V) = map.putIntoSet(key, v)

    @JvmStatic
    fun <K, V> removeFromSet(map: MutableMap<K, MutableSet<V>>, key: K, predicate: Predicate<V>) =
        map.removeFromSet(key, predicate)
}
