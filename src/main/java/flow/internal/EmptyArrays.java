/*
 * Shared zero-length Continuation array, reusable wherever no continuations are returned.
 */
package flow.internal;

import kotlin.coroutines.Continuation;

public abstract class EmptyArrays {
    public static final Continuation[] EMPTY = new Continuation[0];
}
