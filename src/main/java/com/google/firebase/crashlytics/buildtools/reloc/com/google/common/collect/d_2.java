/*
 * Maps a Collection to its own spliterator; a non-Collection argument throws ClassCastException.
 */
package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect;

import java.util.Collection;
import java.util.function.Function;

public final class d_2 implements Function {
    @Override
    public final Object apply(Object obj) {
        return ((Collection) obj).spliterator();
    }
}
