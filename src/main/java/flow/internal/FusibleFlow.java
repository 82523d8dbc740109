/*
 * Flow that can be fused with a context, buffer capacity and overflow policy; Defaults fills in
 * omitted arguments before delegating to fuse.
 */
package flow.internal;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.channels.BufferOverflow;

public interface FusibleFlow extends Flow {
    public Flow fuse(CoroutineContext context, int capacity, BufferOverflow onBufferOverflow);

    public abstract class Defaults {
        // Each set bit in $mask selects the default value of one argument
        public static Flow fuse(final FusibleFlow _this, CoroutineContext context, int capacity, BufferOverflow onBufferOverflow, int $mask, final Object _default_constructor_marker) {
            // A non-null marker signals a super call, which this helper rejects.
            if(_default_constructor_marker != null)
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: fuse");
            // Bit 1 defaults the context, bit 2 the capacity and bit 4 the overflow policy; mask 5
            // replaces the context and policy but keeps the given capacity.
            if(($mask & 1) != 0) {
                context = EmptyCoroutineContext.INSTANCE;
            }

            if(($mask & 2) != 0) {
                capacity = -3;
            }

            if(($mask & 4) != 0) {
                onBufferOverflow = BufferOverflow.SUSPEND;
            }

            return _this.fuse(context, capacity, onBufferOverflow);
        }

    }
}
