/*
 * A Consumer that binds a FilteredCollection and another Consumer at construction. It forwards
 * each accepted element, together with both of them, to the static
 * Collections2.FilteredCollection.b.
 */
package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect;

import java.util.function.Consumer;

public final class b0_2 implements Consumer {
    public final Collections2.FilteredCollection a;
    public final Consumer b;

    public b0_2(Collections2.FilteredCollection filteredCollection, Consumer consumer) {
        this.a = filteredCollection;
        this.b = consumer;
    }

    @Override
    public final void accept(Object obj) {
        Collections2.FilteredCollection.b(this.a, this.b, obj);
    }
}
