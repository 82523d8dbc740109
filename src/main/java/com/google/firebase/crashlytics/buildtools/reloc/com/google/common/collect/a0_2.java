/*
 * A predicate over the captured collection whose test passes the collection and the tested object
 * to Collections2.FilteredCollection.d and returns that boolean unchanged.
 */
package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect;

import java.util.Collection;
import java.util.function.Predicate;

public final class a0_2 implements Predicate {
    public final Collection b;

    public a0_2(Collection collection) {
        this.b = collection;
    }

    @Override
    public final boolean test(Object obj) {
        return Collections2.FilteredCollection.d(this.b, obj);
    }
}
