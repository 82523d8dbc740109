package flow.internal;

public abstract class FlowAborts {
    // Rethrows the abort unless it was raised by the given owner
    public static final void checkResult(AbortFlowException abortFlow, Object result) {
        // This is a reference comparison, so only the very same owner object swallows the abort.
        if(abortFlow.value != result) throw abortFlow;
    }
}
