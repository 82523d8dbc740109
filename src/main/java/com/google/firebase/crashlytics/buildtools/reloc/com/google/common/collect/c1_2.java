/*
 * A Function fixed to one comparator: it casts each argument to Multiset and passes it with that
 * comparator to ImmutableSortedMultiset.l, then returns the result.
 */
package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect;

import java.util.Comparator;
import java.util.function.Function;

public final class c1_2 implements Function {
    public final Comparator b;

    public c1_2(Comparator comparator) {
        this.b = comparator;
    }

    @Override
    public final Object apply(Object obj) {
        return ImmutableSortedMultiset.l(this.b, (Multiset) obj);
    }
}
