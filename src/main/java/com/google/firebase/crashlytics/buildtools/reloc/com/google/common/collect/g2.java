/*
 * A predicate bound to one set that answers each test with Sets$3.c applied to that set and the
 * tested object.
 */
package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect;

import java.util.Set;
import java.util.function.Predicate;

public final class g2 implements Predicate {
    public final Set b;

    public g2(Set set) {
        this.b = set;
    }

    @Override
    public final boolean test(Object obj) {
        return Sets$3.c(this.b, obj);
    }
}
