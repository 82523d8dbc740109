/*
 * Maps a Map.Entry argument through AbstractMapBasedMultimap.a; any other argument type fails the
 * cast.
 */
package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect;

import java.util.Map;
import java.util.function.Function;

public final class a_2 implements Function {
    @Override
    public final Object apply(Object obj) {
        return AbstractMapBasedMultimap.a((Map.Entry) obj);
    }
}
