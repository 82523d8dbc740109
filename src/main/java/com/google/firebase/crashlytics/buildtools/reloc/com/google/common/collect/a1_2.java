/*
 * Holds a Function and a ToIntFunction. On each accept it passes both, the first argument cast to
 * Multiset, and the second argument to ImmutableSortedMultiset.m.
 */
package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect;

import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.ToIntFunction;

public final class a1_2 implements BiConsumer {
    public final Function a;
    public final ToIntFunction b;

    public a1_2(Function function, ToIntFunction toIntFunction) {
        this.a = function;
        this.b = toIntFunction;
    }

    @Override
    public final void accept(Object obj, Object obj2) {
        ImmutableSortedMultiset.m(this.a, this.b, (Multiset) obj, obj2);
    }
}
