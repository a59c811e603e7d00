/*
 * Declares a flow that can be fused with a context, a capacity and a buffer overflow policy. It
 * also supplies a static helper that fills in the defaults for any arguments the caller left out.
 */
package app.flow;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.Flow;

public interface FusibleFlow extends Flow {
    Flow fuse(
            CoroutineContext context,
            int capacity,
            BufferOverflow onBufferOverflow);

    abstract class FusibleFlowDefaults {
        public static Flow fuse$default(
                FusibleFlow flow,
                CoroutineContext context,
                int capacity,
                BufferOverflow onBufferOverflow,
                int mask,
                Object marker
        ) {
            // A non-null marker means a super call that uses default arguments, and that case is
            // rejected before any argument is touched.
            if (marker != null)
                throw new UnsupportedOperationException(
                        "Super calls with default arguments not supported in this target, function: fuse"
                );

            // Each bit of mask marks one omitted argument: 1 for context, 2 for capacity, 4 for
            // onBufferOverflow. For example, mask 6 keeps the given context, sets capacity to -3
            // and sets the policy to SUSPEND, while mask 0 passes all three values through
            // unchanged.
            if ((mask & 1) != 0) {
                context = EmptyCoroutineContext.INSTANCE;
            }

            if ((mask & 2) != 0) {
                capacity = -3;
            }

            if ((mask & 4) != 0) {
                onBufferOverflow = BufferOverflow.SUSPEND;
            }

            return flow.fuse(context, capacity, onBufferOverflow);
        }
    }
}
