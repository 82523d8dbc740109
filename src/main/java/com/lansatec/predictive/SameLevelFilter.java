/*
 * Tests each WallSegment with WallEditorView.sameGroup against the segment fixed at construction;
 * other argument types fail the cast.
 */
package com.lansatec.predictive;

import java.util.function.Predicate;

public final class SameLevelFilter implements Predicate {
    public final WallSegment item;

    public SameLevelFilter(WallSegment item) {
        this.item = item;
    }

    @Override
    public boolean test(Object t) {
        return WallEditorView.sameGroup(this.item, (WallSegment) t);
    }
}
