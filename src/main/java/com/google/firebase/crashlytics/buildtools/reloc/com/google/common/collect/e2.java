/*
 * A predicate bound to one set that answers each test with Sets$1.b applied to that set and the
 * tested object.
 */
package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect;

import java.util.Set;
import java.util.function.Predicate;

public final class e2 implements Predicate {
    public final Set b;

    public e2(Set set) {
        this.b = set;
    }

    @Override
    public final boolean test(Object obj) {
        return Sets$1.b(this.b, obj);
    }
}
