/*
 * Combines two ImmutableTable.CollectorState arguments by passing them, after the captured
 * BinaryOperator, to ImmutableTable.h and returning the result. The operator is fixed at
 * construction.
 */
package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect;

import java.util.function.BinaryOperator;

public final class k1_2 implements BinaryOperator {
    public final BinaryOperator a;

    public k1_2(BinaryOperator binaryOperator) {
        this.a = binaryOperator;
    }

    @Override
    public final Object apply(Object obj, Object obj2) {
        return ImmutableTable.h(this.a, (ImmutableTable.CollectorState) obj, (ImmutableTable.CollectorState) obj2);
    }
}
