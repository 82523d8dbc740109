package flow.internal;

import context.SerialContext;
import flow.api.FlowCollector;
import lang.Unit;

public final class NoOpCollector implements FlowCollector {
    public static final NoOpCollector INSTANCE = new NoOpCollector();

    private NoOpCollector() {
    }

    @Override
    public Object emit(Object value, SerialContext cr) {
        return Unit.INSTANCE;
    }
}
