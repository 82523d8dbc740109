/*
 * Tests each WallSegment with WallEditorView.sameGroupCheck against the segment fixed at
 * construction; other argument types fail the cast.
 */
package com.lansatec.predictive;

import java.util.function.Predicate;

public final class SameGroupFilter implements Predicate {
    public final WallSegment item;

    public SameGroupFilter(WallSegment item) {
        this.item = item;
    }

    @Override
    public boolean test(Object t) {
        return WallEditorView.sameGroupCheck(this.item, (WallSegment) t);
    }
}
