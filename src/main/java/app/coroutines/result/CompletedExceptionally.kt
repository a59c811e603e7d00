package app.coroutines.result

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

/**
 * Completion state that carries the failure [cause]; [isHandled] tells whether the
 * exception has already been handled.
 */
open class CompletedExceptionally(
    @JvmField
    val cause: Throwable,
    handled: Boolean = false
) {
    /**
     * Stored as an Int because AtomicIntegerFieldUpdater needs a volatile int field.
     */
    @Volatile
    private var _handled: Int = if (handled) 1 else 0

    val isHandled: Boolean get() = _handled != 0

    /**
     * Only the first caller flips 0 to 1 and gets true; later calls return false, so the exception
     * is handled once.
     */
    fun markHandled() = handledUpdater.compareAndSet(this, 0, 1)

    override fun toString(): String = "${this::class.java.simpleName}[$cause]"

    companion object {
        @JvmField
        val handledUpdater = AtomicIntegerFieldUpdater.newUpdater(CompletedExceptionally::class.java, "_handled")
    }
}
