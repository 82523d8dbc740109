/*
 * A predicate bound to a TransformedCollection and an inner Predicate. Each test passes both of
 * them plus the tested object to Collections2.TransformedCollection.c and returns that boolean
 * unchanged.
 */
package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect;

import java.util.function.Predicate;

public final class d0_2 implements Predicate {
    public final Collections2.TransformedCollection b;
    public final Predicate c;

    public d0_2(Collections2.TransformedCollection transformedCollection, Predicate predicate) {
        this.b = transformedCollection;
        this.c = predicate;
    }

    @Override
    public final boolean test(Object obj) {
        return Collections2.TransformedCollection.c(this.b, this.c, obj);
    }
}
