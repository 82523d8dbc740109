/*
 * Collector that treats JobCancellation as handled and passes any other exception to cancelWith,
 * returning its result.
 */
package flow.internal;

import context.Ctx;
import context.SerialContext;
import flow.base.SafeCollector;

final class ChildFailureFilter extends SafeCollector {
    public ChildFailureFilter(Ctx context, SerialContext continuation){super(context, continuation);}

    @Override
    public boolean handleException(Throwable e) {
        if(e instanceof JobCancellation) {
            return true;
        }
        return cancelWith(e);

    }
}
