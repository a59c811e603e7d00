/*
 * Provides a single Continuation whose context is the empty coroutine context and whose resumeWith
 * does nothing. Any result or exception resumed on it is dropped.
 */
package app.flow;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

public final class EmptyContinuation implements Continuation {

    public final static EmptyContinuation INSTANCE;
    public final static CoroutineContext EMPTY_CONTEXT;

    public CoroutineContext getContext() {
        return EMPTY_CONTEXT;
    }

    public void resumeWith(Object result) {
    }

    static {
        // The instance and the context are both set in this static block, so both are ready once
        // the class is loaded.
        EmptyContinuation emptycontinuation = new EmptyContinuation();
        INSTANCE = emptycontinuation;
        EMPTY_CONTEXT = EmptyCoroutineContext.INSTANCE;
    }
}
