/*
 * Maps any object to an int by passing it, uncast, to ImmutableSortedMultiset.h.
 */
package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect;

import java.util.function.ToIntFunction;

public final class d1_2 implements ToIntFunction {
    @Override
    public final int applyAsInt(Object obj) {
        return ImmutableSortedMultiset.h(obj);
    }
}
