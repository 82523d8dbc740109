/*
 * A two-argument consumer that wraps another BiConsumer. Each accept forwards the wrapped consumer
 * and both arguments, unchanged and uncast, to RegularImmutableBiMap.Inverse.a.
 */
package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect;

import java.util.function.BiConsumer;

public final class d2 implements BiConsumer {
    public final BiConsumer a;

    public d2(BiConsumer biConsumer) {
        this.a = biConsumer;
    }

    @Override
    public final void accept(Object obj, Object obj2) {
        RegularImmutableBiMap.Inverse.a(this.a, obj, obj2);
    }
}
