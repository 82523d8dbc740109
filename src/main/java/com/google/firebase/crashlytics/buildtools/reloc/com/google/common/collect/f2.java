/*
 * Passes an object exactly when the captured set contains it, reading the set's current contents
 * on each test.
 */
package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect;

import java.util.Set;
import java.util.function.Predicate;

public final class f2 implements Predicate {
    public final Set b;

    public f2(Set set) {
        this.b = set;
    }

    @Override
    public final boolean test(Object obj) {
        return this.b.contains(obj);
    }
}
