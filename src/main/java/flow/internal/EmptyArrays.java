package flow.internal;

import context.SerialContext;

public abstract class EmptyArrays {
    /**
     * Shared zero-length array, so callers need not allocate one for each empty result.
     */
    public static final SerialContext[] EMPTY = new SerialContext[0];
}
