/*
 * A two-argument consumer that wraps another BiConsumer. Each accept forwards that consumer and
 * both arguments, uncast, to HashBiMap.Inverse.a.
 */
package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect;

import java.util.function.BiConsumer;

public final class l0_2 implements BiConsumer {
    public final BiConsumer a;

    public l0_2(BiConsumer biConsumer) {
        this.a = biConsumer;
    }

    @Override
    public final void accept(Object obj, Object obj2) {
        HashBiMap.Inverse.a(this.a, obj, obj2);
    }
}
