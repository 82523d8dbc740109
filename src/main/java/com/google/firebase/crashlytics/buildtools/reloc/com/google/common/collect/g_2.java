/*
 * Adapts an ObjIntConsumer into a two-argument consumer. Each accept hands that consumer, the
 * first argument and the second argument cast to Count to AbstractMapBasedMultiset.b.
 */
package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect;

import java.util.function.BiConsumer;
import java.util.function.ObjIntConsumer;

public final class g_2 implements BiConsumer {
    public final ObjIntConsumer a;

    public g_2(ObjIntConsumer objIntConsumer) {
        this.a = objIntConsumer;
    }

    @Override
    public final void accept(Object obj, Object obj2) {
        AbstractMapBasedMultiset.b(this.a, obj, (Count) obj2);
    }
}
