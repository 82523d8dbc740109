/*
 * Maps a Sets.Accumulator argument to the result of its toImmutableSet method.
 */
package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect;

import java.util.function.Function;

public final class l2 implements Function {
    @Override
    public final Object apply(Object obj) {
        return ((Sets.Accumulator) obj).toImmutableSet();
    }
}
