/*
 * Maps a Table.Cell argument to its value; any other argument type fails the cast.
 */
package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect;

import java.util.function.Function;

public final class h_2 implements Function {
    @Override
    public final Object apply(Object obj) {
        return ((Table.Cell) obj).getValue();
    }
}
