package flow.internal;

import context.Ctx;
import context.EmptyCtx;
import flow.api.Descriptor;
import flow.core.Mode;

public interface FusibleFlow extends Descriptor {
    public Descriptor fuse(Ctx context, int capacity, Mode onBufferOverflow);

    public abstract class Defaults {
        // Each set bit in $mask selects the default value of one argument
        public static Descriptor fuse(final FusibleFlow _this, Ctx context, int capacity, Mode onBufferOverflow, int $mask, final Object _default_constructor_marker) {
            if(_default_constructor_marker != null)
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: fuse");
            if(($mask & 1) != 0) {
                context = EmptyCtx.INSTANCE;
            }

            if(($mask & 2) != 0) {
                capacity = -3;
            }

            if(($mask & 4) != 0) {
                onBufferOverflow = Mode.SUSPEND;
            }

            return _this.fuse(context, capacity, onBufferOverflow);
        }

    }
}
