/*
 * A Consumer bound to a TransformedCollection and another Consumer. Each accept hands both
 * captured objects plus the accepted element, in that argument order, to the static
 * Collections2.TransformedCollection.b.
 */
package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect;

import java.util.function.Consumer;

public final class c0_2 implements Consumer {
    public final Collections2.TransformedCollection a;
    public final Consumer b;

    public c0_2(Collections2.TransformedCollection transformedCollection, Consumer consumer) {
        this.a = transformedCollection;
        this.b = consumer;
    }

    @Override
    public final void accept(Object obj) {
        Collections2.TransformedCollection.b(this.a, this.b, obj);
    }
}
