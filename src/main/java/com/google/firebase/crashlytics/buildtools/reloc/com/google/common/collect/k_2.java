/*
 * An int-indexed function bound to one ArrayTable.ArrayMap that returns that map's getEntry for
 * each index it is given.
 */
package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect;

import java.util.function.IntFunction;

public final class k_2 implements IntFunction {
    public final ArrayTable.ArrayMap a;

    public k_2(ArrayTable.ArrayMap arrayMap) {
        this.a = arrayMap;
    }

    @Override
    public final Object apply(int i) {
        return this.a.getEntry(i);
    }
}
