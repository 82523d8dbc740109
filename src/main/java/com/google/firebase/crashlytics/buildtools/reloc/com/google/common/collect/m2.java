/*
 * Maps a Map.Entry argument to whatever StandardTable.a returns for it.
 */
package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect;

import java.util.Map;
import java.util.function.Function;

public final class m2 implements Function {
    @Override
    public final Object apply(Object obj) {
        return StandardTable.a((Map.Entry) obj);
    }
}
