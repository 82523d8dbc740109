/*
 * Supplies on each get whatever ImmutableTable.d returns, and holds no state.
 */
package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect;

import java.util.function.Supplier;

public final class i1_2 implements Supplier {
    @Override
    public final Object get() {
        return ImmutableTable.d();
    }
}
