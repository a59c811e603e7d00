/*
 * Runs suspend lambdas at once on the calling thread instead of dispatching them, by invoking the
 * lambda directly with the completion as its continuation. The suppressions give access to
 * internal kotlinx.coroutines members and allow the cast of a suspend lambda to a plain function
 * that takes a Continuation. The two start functions set the completion's thread context around
 * the call and restore it afterwards. They resume the completion themselves only when the lambda
 * finished without suspending. A suspended lambda resumes the completion later by itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

/**
 * Starts suspending functions directly in the caller's thread.
 */
public abstract class CoroutineStarter {

    public companion object {
        /**
         * Starts coroutine without additional receivers.
         */
        public fun <T> startCoroutine(
            start: suspend () -> T,
            completion: Continuation<T>
        ) {
            // probeCoroutineCreated returns the continuation to use, which debug probes may wrap,
            // so every resume below goes to that continuation and not to the raw completion.
            val actualCompletion = probeCoroutineCreated(completion)
            val result = try {
                val context = completion.context
                // Applies the context's thread-local elements for this call and returns the
                // previous state, which the finally block restores even when the lambda throws.
                val owner = updateThreadContext(context, null)
                try {
                    (start as Function1<Continuation<T>, Any?>).invoke(actualCompletion)
                } finally {
                    restoreThreadContext(context, owner)
                }
            } catch (e: Throwable) {
                // A throw before the first suspension is delivered as a failure, and the early
                // return skips the success resume.
                actualCompletion.resumeWith(Result.failure(e))
                return
            }
            // COROUTINE_SUSPENDED means the lambda will resume the completion itself later, so
            // resuming here as well would complete it twice.
            if (result !== COROUTINE_SUSPENDED) actualCompletion.resumeWith(Result.success(result as T))
        }

        /**
         * Starts coroutine with receiver type [V] and result type [T].
         * in a given [receiver] object.
         */
        public fun <V, T> startCoroutineWithValue(
            start: suspend V.() -> T,
            receiver: V,
            completion: Continuation<T>
        ) {
            val actualCompletion = probeCoroutineCreated(completion)
            val result = try {
                val context = completion.context
                val owner = updateThreadContext(context, null)
                try {
                    (start as Function2<V, Continuation<T>, Any?>).invoke(receiver, actualCompletion)
                } finally {
                    restoreThreadContext(context, owner)
                }
            } catch (e: Throwable) {
                actualCompletion.resumeWith(Result.failure(e))
                return
            }
            if (result !== COROUTINE_SUSPENDED) actualCompletion.resumeWith(Result.success(result as T))
        }

        /**
         * Invokes [block] on [receiver] with this coroutine as its completion and returns
         * the final state, or [COROUTINE_SUSPENDED] if the block or the completion is still pending.
         */
        internal fun <V, T> ScopeCoroutine<T>.startUndispatchedCoroutine(
            receiver: V,
            block: suspend V.() -> T
        ): Any? {
            val result = try {
                (block as Function2<V, Continuation<T>, Any?>).invoke(receiver, this)
            } catch (e: Throwable) {
                // A thrown exception becomes a CompletedExceptionally state, so it goes through
                // makeCompletingOnce like a normal result.
                CompletedExceptionally(e, false)
            }
            when {
                result === COROUTINE_SUSPENDED -> return COROUTINE_SUSPENDED
                else -> return when (val state = makeCompletingOnce(result)) {
                    // Child coroutines are still running, so the scope cannot finish yet and the
                    // caller is told that it is suspended.
                    COMPLETING_WAITING_CHILDREN -> COROUTINE_SUSPENDED
                    is CompletedExceptionally -> throw state.cause
                    else -> state.unboxState()
                }
            }
        }

    }
}
