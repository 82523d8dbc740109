/*
 * Shared sentinel symbols marking null, an uninitialized slot and completion, compared by
 * identity.
 */
package flow.internal;

import kotlinx.coroutines.internal.Symbol;

public abstract class Markers {
    public static final Symbol nullMarker = new Symbol("NULL");
    public static final Symbol uninitializedMarker = new Symbol("UNINITIALIZED");
    public static final Symbol doneMarker = new Symbol("DONE");
}
