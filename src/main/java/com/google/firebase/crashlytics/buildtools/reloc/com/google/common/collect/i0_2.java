/*
 * Maps a TopKSelector argument to the result of its topK method.
 */
package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect;

import java.util.function.Function;

public final class i0_2 implements Function {
    @Override
    public final Object apply(Object obj) {
        return ((TopKSelector) obj).topK();
    }
}
