/*
 * Combines two TopKSelector arguments by calling combine on the first with the second and
 * returning what that call returns.
 */
package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect;

import java.util.function.BinaryOperator;

public final class h0_2 implements BinaryOperator {
    @Override
    public final Object apply(Object obj, Object obj2) {
        return ((TopKSelector) obj).combine((TopKSelector) obj2);
    }
}
