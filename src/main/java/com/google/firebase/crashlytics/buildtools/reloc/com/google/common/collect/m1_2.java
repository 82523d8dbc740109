/*
 * An int-indexed function bound to one IndexedImmutableSet that returns that set's get for each
 * index it receives.
 */
package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect;

import java.util.function.IntFunction;

public final class m1_2 implements IntFunction {
    public final IndexedImmutableSet a;

    public m1_2(IndexedImmutableSet indexedImmutableSet) {
        this.a = indexedImmutableSet;
    }

    @Override
    public final Object apply(int i) {
        return this.a.get(i);
    }
}
