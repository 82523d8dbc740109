/*
 * Maps an ImmutableTable.CollectorState argument to whatever ImmutableTable.b returns for it.
 */
package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect;

import java.util.function.Function;

public final class l1_2 implements Function {
    @Override
    public final Object apply(Object obj) {
        return ImmutableTable.b((ImmutableTable.CollectorState) obj);
    }
}
