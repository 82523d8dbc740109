/*
 * Feeds each second argument, through offer, into the TopKSelector given as the first argument.
 */
package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect;

import java.util.function.BiConsumer;

public final class g0_2 implements BiConsumer {
    @Override
    public final void accept(Object obj, Object obj2) {
        ((TopKSelector) obj).offer(obj2);
    }
}
