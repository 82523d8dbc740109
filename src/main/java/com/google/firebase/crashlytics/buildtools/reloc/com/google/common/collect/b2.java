/*
 * Maps each Multiset.Entry argument to the result of Multisets.a on that entry.
 */
package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect;

import java.util.function.Function;

public final class b2 implements Function {
    @Override
    public final Object apply(Object obj) {
        return Multisets.a((Multiset.Entry) obj);
    }
}
