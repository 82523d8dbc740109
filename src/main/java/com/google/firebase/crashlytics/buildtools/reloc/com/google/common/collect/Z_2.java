/*
 * Passes an object exactly when the captured collection contains it. Contains is checked on every
 * test, so later changes to the collection are seen.
 */
package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect;

import java.util.Collection;
import java.util.function.Predicate;

public final class Z_2 implements Predicate {
    public final Collection b;

    public Z_2(Collection collection) {
        this.b = collection;
    }

    @Override
    public final boolean test(Object obj) {
        return this.b.contains(obj);
    }
}
