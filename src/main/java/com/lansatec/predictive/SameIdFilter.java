/*
 * Tests each WallSegment with WallEditorView.sameIdAs against the segment fixed at construction;
 * other argument types fail the cast.
 */
package com.lansatec.predictive;

import java.util.function.Predicate;

public final class SameIdFilter implements Predicate {
    public final WallSegment item;

    public SameIdFilter(WallSegment item) {
        this.item = item;
    }

    @Override
    public boolean test(Object t) {
        return WallEditorView.sameIdAs(this.item, (WallSegment) t);
    }
}
