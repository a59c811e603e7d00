/*
 * Holds one shared zero-length Continuation array, so callers can reuse it instead of allocating
 * empty arrays.
 */
package app.flow;

import kotlin.coroutines.Continuation;

public abstract class ContinuationArrays {
    public static final Continuation[] EMPTY = new Continuation[0];
}
