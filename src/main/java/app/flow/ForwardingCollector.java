/*
 * Adapts a ContinuationSink to a FlowCollector, so each value a flow emits is sent to the sink
 * under the same continuation.
 */
package app.flow;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.FlowCollector;

import channels.ContinuationSink;

public final class ForwardingCollector implements FlowCollector {
    public final ContinuationSink collector;

    public Object emit(Object value, Continuation continuation) {
        Object sendResult = collector.send(value, continuation);
        // If the send suspended, the suspension marker is passed on so the caller suspends too.
        // Any other send result is replaced by Unit, which signals that the emit finished.
        return sendResult == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? sendResult : Unit.INSTANCE;
    }

    public ForwardingCollector(ContinuationSink continuationSink) {
        collector = continuationSink;
    }
}
