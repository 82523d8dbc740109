package flow.internal;

import context.Ctx;
import flow.io.Input;

/**
 * Carries an exception next to a context. Every Ctx operation is handed to the wrapped context.
 */
public final class ContextWithException implements Ctx {
    private final Ctx context;
    public final Throwable exception;

    public ContextWithException(Throwable exception, Ctx context) {
        this.context = context;
        this.exception = exception;
    }

    @Override
    public Object fold(Object initial, Input operation) {
        return context.fold(initial, operation);
    }

    @Override
    public Ctx.Element get(Ctx.Key key) {
        return context.get(key);
    }

    @Override
    public Ctx plus(Ctx context) {
        // The result is not rewrapped, so the exception does not travel into the combined context.
        return this.context.plus(context);
    }

    @Override
    public Ctx minusKey(Ctx.Key key) {
        return context.minusKey(key);
    }
}
