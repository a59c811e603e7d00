/*
 * Provides a single FlowCollector that discards every emitted value.
 */
package app.flow;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

public final class NoOpCollector implements FlowCollector {
    public final static NoOpCollector INSTANCE;

    public Object emit(Object value, Continuation continuation) {
        // Returns Unit at once, so an emit to this collector never suspends and never keeps the
        // value.
        return Unit.INSTANCE;
    }

    static {
        NoOpCollector noopcollector = new NoOpCollector();
        INSTANCE = noopcollector;
    }
}
