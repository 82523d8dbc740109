/*
 * Combines two Sets.Accumulator arguments by calling combine on the first with the second and
 * returning the result.
 */
package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect;

import java.util.function.BinaryOperator;

public final class k2 implements BinaryOperator {
    @Override
    public final Object apply(Object obj, Object obj2) {
        return ((Sets.Accumulator) obj).combine((Sets.Accumulator) obj2);
    }
}
