/*
 * An int-indexed function over one ArrayTable that returns ArrayTable.a applied to that table and
 * the given index.
 */
package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect;

import java.util.function.IntFunction;

public final class j_2 implements IntFunction {
    public final ArrayTable a;

    public j_2(ArrayTable arrayTable) {
        this.a = arrayTable;
    }

    @Override
    public final Object apply(int i) {
        return ArrayTable.a(this.a, i);
    }
}
