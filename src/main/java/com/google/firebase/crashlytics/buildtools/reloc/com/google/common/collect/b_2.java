/*
 * A two-argument consumer that keeps a wrapped BiConsumer. It forwards that consumer, the first
 * argument and the second argument cast to Collection to AbstractMapBasedMultimap.b.
 */
package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect;

import java.util.Collection;
import java.util.function.BiConsumer;

public final class b_2 implements BiConsumer {
    public final BiConsumer a;

    public b_2(BiConsumer biConsumer) {
        this.a = biConsumer;
    }

    @Override
    public final void accept(Object obj, Object obj2) {
        AbstractMapBasedMultimap.b(this.a, obj, (Collection) obj2);
    }
}
