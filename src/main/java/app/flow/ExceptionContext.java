/*
 * Wraps a parent coroutine context together with a Throwable. Every context operation is passed
 * straight to the parent, so the exception can be read only through the m_Exception field.
 * Lookups, folds and plus or minus results never include the wrapper itself.
 */
package app.flow;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

public final class ExceptionContext implements CoroutineContext {
    public final Throwable m_Exception;
    public final CoroutineContext m_parent;

    public ExceptionContext(Throwable t, CoroutineContext c) { m_Exception = t; m_parent = c; }

    public Object fold(Object o, Function2 p) { return m_parent.fold(o, p); }
    public CoroutineContext.Element get(CoroutineContext.Key k) { return m_parent.get(k); }
    public CoroutineContext minusKey(CoroutineContext.Key k) { return m_parent.minusKey(k); }
    /**
     * plus returns the parent's result, so the wrapper and its exception are not part of the
     * combined context.
     */
    public CoroutineContext plus(CoroutineContext m) { return m_parent.plus(m); }
}
