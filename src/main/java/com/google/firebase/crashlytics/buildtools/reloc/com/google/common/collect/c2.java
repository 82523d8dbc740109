/*
 * Maps a Map.Entry argument to whatever MutableClassToInstanceMap$2.m returns for it; other types
 * fail the cast.
 */
package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect;

import java.util.Map;
import java.util.function.Function;

public final class c2 implements Function {
    @Override
    public final Object apply(Object obj) {
        return MutableClassToInstanceMap$2.m((Map.Entry) obj);
    }
}
