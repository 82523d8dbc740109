/*
 * Tests each WallSegment with WallEditorView.isSameWall against the segment fixed at construction;
 * other argument types fail the cast.
 */
package com.lansatec.predictive;

import java.util.function.Predicate;

public final class SameWallFilter implements Predicate {
    public final WallSegment item;

    public SameWallFilter(WallSegment item) {
        this.item = item;
    }

    @Override
    public boolean test(Object t) {
        return WallEditorView.isSameWall(this.item, (WallSegment) t);
    }
}
