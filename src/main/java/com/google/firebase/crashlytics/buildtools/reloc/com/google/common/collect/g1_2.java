/*
 * Combines two ImmutableTable.Builder arguments by returning ImmutableTable.c on them; other
 * argument types fail the casts.
 */
package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect;

import java.util.function.BinaryOperator;

public final class g1_2 implements BinaryOperator {
    @Override
    public final Object apply(Object obj, Object obj2) {
        return ImmutableTable.c((ImmutableTable.Builder) obj, (ImmutableTable.Builder) obj2);
    }
}
