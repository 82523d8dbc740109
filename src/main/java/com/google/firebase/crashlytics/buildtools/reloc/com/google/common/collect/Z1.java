/*
 * Bundles a Function and a ToIntFunction so that each two-argument accept can hand both to
 * Multisets.c.
 */
package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect;

import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.ToIntFunction;

public final class Z1 implements BiConsumer {
    public final Function a;
    public final ToIntFunction b;

    public Z1(Function function, ToIntFunction toIntFunction) {
        this.a = function;
        this.b = toIntFunction;
    }

    @Override
    public final void accept(Object obj, Object obj2) {
        // If the first argument is not a Multiset, this cast throws ClassCastException before
        // Multisets.c runs.
        Multisets.c(this.a, this.b, (Multiset) obj, obj2);
    }
}
