package flow.internal;

import context.SerialContext;

/**
 * Subclasses decide whether a point matches and which contexts it expands into.
 */
public abstract class Matcher {
    public abstract boolean matches(Object point);

    public abstract SerialContext[] expand(Object point);

}
