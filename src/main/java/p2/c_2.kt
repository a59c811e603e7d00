/*
 * Builds a Handler on the main looper at load and passes it to a_2; any failure, such as a missing
 * createAsync method, leaves the field null.
 */
@file:JvmName("c_2")

package p2

import android.os.Handler
import android.os.Looper
import android.view.Choreographer

@JvmField
val a: b_2? = runCatching { a_2(a(Looper.getMainLooper(), true)) }.getOrElse { null }

fun a(looper: Looper, async: Boolean): Handler {
    if (async) {
        return Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).invoke(null, looper) as Handler
    }
    return Handler(looper)
}

@Volatile
private var choreographer: Choreographer? = null
