/*
 * Pairs a throwable with a coroutine context, so code handed this context can read the exception
 * from it.
 */
package flow.internal;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

/**
 * Carries an exception next to a context. Every CoroutineContext operation is handed to the wrapped context.
 */
public final class ContextWithException implements CoroutineContext {
    private final CoroutineContext context;
    public final Throwable exception;

    public ContextWithException(Throwable exception, CoroutineContext context) {
        this.context = context;
        this.exception = exception;
    }

    @Override
    public Object fold(Object initial, Function2 operation) {
        return context.fold(initial, operation);
    }

    @Override
    public CoroutineContext.Element get(CoroutineContext.Key key) {
        return context.get(key);
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        // Returns the wrapped context's result, so adding to this context drops the exception
        // wrapper.
        return this.context.plus(context);
    }

    @Override
    public CoroutineContext minusKey(CoroutineContext.Key key) {
        // Likewise returns an unwrapped context without the exception.
        return context.minusKey(key);
    }
}
