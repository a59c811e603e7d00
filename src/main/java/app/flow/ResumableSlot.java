/*
 * Declares how a slot gives up its waiting continuations and tests a value for resumption.
 */
package app.flow;

import kotlin.coroutines.Continuation;

public abstract class ResumableSlot {
    public abstract Continuation[] takeContinuations(Object State);

    public abstract boolean canResume(Object Value);
}
