/*
 * Combines two arguments, each cast to Multiset, by returning the result of
 * ImmutableSortedMultiset.k on them.
 */
package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect;

import java.util.function.BinaryOperator;

public final class b1_2 implements BinaryOperator {
    @Override
    public final Object apply(Object obj, Object obj2) {
        return ImmutableSortedMultiset.k((Multiset) obj, (Multiset) obj2);
    }
}
