/*
 * Combines two arguments, each cast to Multiset, into whatever Multisets.b returns; an argument of
 * another type throws ClassCastException.
 */
package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect;

import java.util.function.BinaryOperator;

public final class a2 implements BinaryOperator {
    @Override
    public final Object apply(Object obj, Object obj2) {
        return Multisets.b((Multiset) obj, (Multiset) obj2);
    }
}
