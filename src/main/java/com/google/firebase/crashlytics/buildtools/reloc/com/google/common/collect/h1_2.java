/*
 * Maps an ImmutableTable.Builder argument to whatever ImmutableTable.e returns for it.
 */
package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect;

import java.util.function.Function;

public final class h1_2 implements Function {
    @Override
    public final Object apply(Object obj) {
        return ImmutableTable.e((ImmutableTable.Builder) obj);
    }
}
