/*
 * A Function that pairs a fixed object from construction with each argument and returns
 * AbstractMapBasedMultimap.d applied to the two.
 */
package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect;

import java.util.function.Function;

public final class c_2 implements Function {
    public final Object b;

    public c_2(Object obj) {
        this.b = obj;
    }

    @Override
    public final Object apply(Object obj) {
        return AbstractMapBasedMultimap.d(this.b, obj);
    }
}
