/*
 * A Supplier fixed to an int and a comparator; each get returns Comparators.a called with the int
 * first and the comparator second.
 */
package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect;

import java.util.Comparator;
import java.util.function.Supplier;

public final class f0_2 implements Supplier {
    public final int b;
    public final Comparator c;

    public f0_2(int i, Comparator comparator) {
        this.b = i;
        this.c = comparator;
    }

    @Override
    public final Object get() {
        return Comparators.a(this.b, this.c);
    }
}
