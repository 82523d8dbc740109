package flow.internal;

import context.Ctx;
import context.EmptyCtx;
import context.SerialContext;

/**
 * Singleton continuation with an empty context. resumeWith drops whatever result it receives.
 */
final class EmptyContinuation implements SerialContext {
    public static final EmptyContinuation INSTANCE = new EmptyContinuation();
    private static final Ctx emptyContext = EmptyCtx.INSTANCE;

    private EmptyContinuation() {
    }

    @Override
    public Ctx getContext() {
        return emptyContext;
    }

    @Override
    public void resumeWith(Object result) {
    }
}
