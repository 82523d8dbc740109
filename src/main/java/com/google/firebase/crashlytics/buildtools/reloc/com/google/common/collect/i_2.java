/*
 * An int-indexed function over one ArrayTable that returns ArrayTable.b applied to that table and
 * the given index.
 */
package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect;

import java.util.function.IntFunction;

public final class i_2 implements IntFunction {
    public final ArrayTable a;

    public i_2(ArrayTable arrayTable) {
        this.a = arrayTable;
    }

    @Override
    public final Object apply(int i) {
        return ArrayTable.b(this.a, i);
    }
}
