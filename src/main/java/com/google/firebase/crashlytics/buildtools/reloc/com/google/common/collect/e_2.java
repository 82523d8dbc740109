/*
 * A Consumer that fixes a BiConsumer and one object at construction. It then forwards both,
 * followed by each accepted element, to AbstractMapBasedMultimap.c in that order.
 */
package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

public final class e_2 implements Consumer {
    public final BiConsumer a;
    public final Object b;

    public e_2(BiConsumer biConsumer, Object obj) {
        this.a = biConsumer;
        this.b = obj;
    }

    @Override
    public final void accept(Object obj) {
        AbstractMapBasedMultimap.c(this.a, this.b, obj);
    }
}
