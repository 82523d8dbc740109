/*
 * Maps a Map.Entry argument to the result of Maps.unmodifiableEntry on that entry.
 */
package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect;

import java.util.Map;
import java.util.function.Function;

public final class m0_2 implements Function {
    @Override
    public final Object apply(Object obj) {
        return Maps.unmodifiableEntry((Map.Entry) obj);
    }
}
