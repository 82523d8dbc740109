/*
 * Forwards each emitted value to the flow's send and returns the suspension marker when send
 * suspends; any other send result becomes Unit.
 */
package flow.internal;

import coroutine.Suspension;
import context.SerialContext;
import flow.api.FlowCollector;
import flow.core.Flow;
import lang.Unit;

public final class CollectorAdapter implements FlowCollector {
    private final Flow flow;

    public CollectorAdapter(Flow flow) {
        this.flow = flow;
    }

    @Override
    public Object emit(Object value, SerialContext cr) {
        Object result = this.flow.send(value, cr);
        // The suspension marker is passed through unchanged
        return result == Suspension.coroutineSuspended() ? result : Unit.INSTANCE;
    }
}
