/*
 * Supplies whatever ImmutableSortedMultiset.o returns for the comparator captured at construction,
 * calling it again on every get.
 */
package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect;

import java.util.Comparator;
import java.util.function.Supplier;

public final class Z0_2 implements Supplier {
    public final Comparator b;

    public Z0_2(Comparator comparator) {
        this.b = comparator;
    }

    @Override
    public final Object get() {
        return ImmutableSortedMultiset.o(this.b);
    }
}
