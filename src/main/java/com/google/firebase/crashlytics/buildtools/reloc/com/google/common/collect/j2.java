/*
 * Adds the second argument, cast to Enum, to the Sets.Accumulator given as the first argument.
 */
package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect;

import java.util.function.BiConsumer;

public final class j2 implements BiConsumer {
    @Override
    public final void accept(Object obj, Object obj2) {
        ((Sets.Accumulator) obj).add((Enum) obj2);
    }
}
