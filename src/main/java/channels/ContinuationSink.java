package channels;

import kotlin.coroutines.Continuation;

/**
 * Where a ForwardingCollector hands each value: a suspending send in its compiled form, which returns
 * COROUTINE_SUSPENDED when it suspends and resumes the continuation later, or its result when it completes at once.
 */
public interface ContinuationSink {
    Object send(Object value, Continuation continuation);
}
