/*
 * A Function bound to one AbstractMapBasedMultimap.AsMap: it casts each argument to Map.Entry and
 * returns the result of that view's wrapEntry on it.
 */
package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect;

import java.util.Map;
import java.util.function.Function;

public final class f_2 implements Function {
    public final AbstractMapBasedMultimap.AsMap b;

    public f_2(AbstractMapBasedMultimap.AsMap asMap) {
        this.b = asMap;
    }

    @Override
    public final Object apply(Object obj) {
        return this.b.wrapEntry((Map.Entry) obj);
    }
}
