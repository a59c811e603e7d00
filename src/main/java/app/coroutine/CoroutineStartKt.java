/*
 * Starts or resumes coroutines by intercepting the continuation and resuming it with Unit through
 * the cancellable dispatch path. If any step throws, the exception is delivered as a failure to
 * the given continuation and then rethrown unchecked to the caller.
 */
package app.coroutine;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

public abstract class CoroutineStartKt {
    /**
     * Delivers e as a failed result and then rethrows it, so the method never returns normally.
     */
    public static final void resumeWithException(Continuation continuation, Throwable e) {
        Result.Companion companion = Result.Companion;
        continuation.resumeWith(ResultKt.createFailure(e) /* a Result is passed as its boxed value */);
        throw sneakyThrow(e);
    }

    /**
     * Resumes an existing continuation; failures are reported to completion, not to the
     * continuation itself.
     */
    public static final void resumeIntercepted(Continuation continuation, Continuation completion) {
        try {
            Continuation intercepted = IntrinsicsKt.intercepted(continuation);
            Result.Companion companion = Result.Companion;
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, null);
        } catch (Throwable e) {
            resumeWithException(completion, e);
        }
    }

    public static final void startCoroutine(Function1 block, Continuation continuation) {
        try {
            Continuation intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, continuation));
            Result.Companion companion = Result.Companion;
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, null);
        } catch (Throwable e) {
            resumeWithException(continuation, e);
        }
    }

    /**
     * When bit 4 of mask is set, onCancellation counts as omitted and becomes null before
     * delegating.
     */
    public static void startCoroutineWithHandler$default(Function2 block, Object receiver, Continuation continuation, Function1 onCancellation, int mask, Object defaultsMarker) {
        if ((mask & 4) != 0) {
            onCancellation = null;
        }
        startCoroutineWithHandler(block, receiver, continuation, onCancellation);
    }

    /**
     * Like startCoroutine but with a receiver, and onCancellation is handed to the dispatch
     * resume.
     */
    public static final void startCoroutineWithHandler(Function2 block, Object receiver, Continuation continuation, Function1 onCancellation) {
        try {
            Continuation intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, continuation));
            Result.Companion companion = Result.Companion;
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, onCancellation);
        } catch (Throwable e) {
            resumeWithException(continuation, e);
        }
    }

    // rethrows any throwable without having to declare it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception escape without a throws clause; the
        // RuntimeException return type exists only so callers can write throw before the call.
        throw (T) thrown;
    }
}
