/*
 * Abstract test on a point plus a method returning continuations for it.
 */
package flow.internal;

import kotlin.coroutines.Continuation;

public abstract class Matcher {
    public abstract boolean matches(Object point);

    public abstract Continuation[] expand(Object point);

}
