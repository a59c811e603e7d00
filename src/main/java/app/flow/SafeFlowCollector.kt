package app.flow

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.withContext

internal class SafeFlowCollector<T>(
    downstream: FlowCollector<T>,
    val context: CoroutineContext
) : FlowCollector<T> {
    /**
     * Computed once at construction from the fixed context, so each emit reuses the same state
     * instead of recomputing it.
     */
    val threadContextState: Any = context.fold(0) { count: Int, element ->
        if (element is ThreadContextElement<*>) count + 1 else count
    }
    val collectBlock: suspend (T) -> Unit = { value ->
        downstream.emit(value)
    }

    /**
     * Every value goes through emitCoroutine with the stored context and state before it reaches
     * the downstream collector.
     */
    override suspend fun emit(value: T) {
        emitCoroutine(context, value, threadContextState, collectBlock)
    }
}

/**
 * Runs the collect block for the value in the collector's context (withContext restores the
 * caller's context and thread-context elements afterwards); threadContextState is the count of
 * those elements the collector computed once.
 */
private suspend fun <T> emitCoroutine(
    context: CoroutineContext,
    value: T,
    @Suppress("UNUSED_PARAMETER") threadContextState: Any,
    block: suspend (T) -> Unit
) {
    withContext(context) { block(value) }
}
