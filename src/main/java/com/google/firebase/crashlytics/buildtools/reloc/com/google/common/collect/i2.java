/*
 * Supplies on each get whatever Sets.Accumulator.a returns, and holds no state.
 */
package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect;

import java.util.function.Supplier;

public final class i2 implements Supplier {
    @Override
    public final Object get() {
        return Sets.Accumulator.a();
    }
}
