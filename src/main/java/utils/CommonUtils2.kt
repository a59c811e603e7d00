/*
 * Kotlin extension helpers used across the app: multimap-style insertion and removal on maps of
 * sets or lists, layout inflation into a view group, iteration over JSON arrays, parsing of JSON
 * strings, joining strings with a localized final separator and moving a list item. The functions
 * are independent of each other and share no state.
 */
package utils

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import com.google.gson.GsonBuilder
import app.compat.AndroidResources
import org.json.JSONArray
import org.json.JSONObject
import res.StringIds
import java.util.Collections
import java.util.function.Predicate

@Suppress( "unused" )
fun <K,V> MutableMap<K,MutableSet<V>>.putIntoSet( key: K, v: V ) {
    // A missing key gets a new set holding the first value. Later values join the existing set,
    // where duplicates are dropped.
    val set = this[ key ]
    if ( set == null ) {
        this[ key ] = mutableSetOf( v )
    } else {
        set.add( v )
    }
}

@Suppress( "unused" )
fun <K,V> MutableMap<K,MutableList<V>>.putIntoList( key: K, v: V ) {
    // Works the same way as putIntoSet, but the list keeps duplicates and insertion order.
    val set = this[ key ]
    if ( set == null ) {
        this[ key ] = mutableListOf( v )
    } else {
        set.add( v )
    }
}

fun ViewGroup.inflate( @LayoutRes layoutId: Int, attachToRoot: Boolean = false): View {
    return LayoutInflater.from( context ).inflate( layoutId, this, attachToRoot )
}

/**
 * Walks indices 0 until length(), so next throws if an element is not a JSON object. remove always
 * throws.
 */
fun JSONArray.iterator(): MutableIterator<JSONObject> = object: MutableIterator<JSONObject> {
    var index = 0
    override fun next(): JSONObject = getJSONObject( index++ )
    override fun hasNext(): Boolean = index < length()
    override fun remove() =
        throw UnsupportedOperationException("Operation is not supported for read-only collection")
}

fun List<String>.joinWithLastSeparator(): String {
    return when ( this.size ) {
        0 -> ""
        1 -> this[0]
        else -> {
            // For [a, b, c] this yields "a, b", then the localized separator padded by single
            // spaces, then "c". Two items give no comma at all.
            val lastSeperator = String.format(
                " %s ", AndroidResources.getString( StringIds.listLastSeparator )
            )
            subList( 0, size-1 ).joinToString( ", ", postfix = lastSeperator ) + this[ size-1 ]
        }
    }
}
/**
 * Moves the item by adjacent swaps, so the items between from and to each shift one step toward
 * from. Equal indices change nothing. For example, moving 0 to 2 in [A, B, C, D] gives [B, C, A,
 * D].
 */
fun <T> MutableList<T>.moveItem( from: Int, to: Int ) {
    if ( from < to ) {
        var i = from
        while (i < to) {
            Collections.swap( this, i, i+1 )
            i++
        }
    } else {
        var i = from
        while (i > to) {
            Collections.swap( this, i, i-1 )
            i--
        }
    }
}

fun <T> String.fromJsonOrNull( clazz: Class<T> ): T? {
    return if ( isEmpty() ) {
        null
    } else {
        val gson = GsonBuilder().create()
        // Any parse failure is logged with the type name and turned into null, as is an empty
        // string.
        try {
            gson.fromJson( this, clazz )
        } catch ( e: Exception ) {
            MessageUtils.logError( "Failed to parse object of type ${clazz.name} from json." )
            null
        }
    }
}

fun <K,V> MutableMap<K, MutableSet<V>>.removeFromSet(key: K, predicate: Predicate<V>) {
    val set = this[ key ] ?: return
    set.removeIf( predicate )
    // Removes the key once its set is empty, so the map keeps no empty set for that key.
    if ( set.isEmpty() ) {
        this.remove( key )
    }
}

/**
 * The value, or the default when it is null.
 */
fun Int?.intOrDefault( default: Int ): Int = this ?: default

/**
 * Inflates a row of this view group; the caller adds it.
 */
fun ViewGroup.inflateLayout( @LayoutRes layoutId: Int, attachToRoot: Boolean = false ): View {
    return LayoutInflater.from( context ).inflate( layoutId, this, attachToRoot )
}
