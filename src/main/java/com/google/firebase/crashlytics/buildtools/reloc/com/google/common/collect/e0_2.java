/*
 * An int-indexed function over one EntrySetView: it passes each index with that view to
 * CompactHashMap.EntrySetView.b and returns the result.
 */
package com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect;

import java.util.function.IntFunction;

public final class e0_2 implements IntFunction {
    public final CompactHashMap.EntrySetView a;

    public e0_2(CompactHashMap.EntrySetView entrySetView) {
        this.a = entrySetView;
    }

    @Override
    public final Object apply(int i) {
        return CompactHashMap.EntrySetView.b(this.a, i);
    }
}
