/*
 * Supplies a new, separate ImmutableBiMap.Builder on every get call.
 */
package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect;

import java.util.function.Supplier;

public final class l_2 implements Supplier {
    @Override
    public final Object get() {
        return new ImmutableBiMap.Builder<>();
    }
}
