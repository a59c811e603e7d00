/*
 * Pairs a result value with a callback that receives a Throwable cause.
 */
package app.coroutines.result

internal data class CompletedWithCancellation(
    val result: Any?,
    val onCancellation: (cause: Throwable) -> Unit
)
