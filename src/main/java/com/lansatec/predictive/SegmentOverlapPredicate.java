/*
 * Lets a filter over wall segments check each candidate against one segment fixed at construction,
 * always passing the fixed segment as the first argument.
 */
package com.lansatec.predictive;

import java.util.function.Predicate;

/**
 * Predicate delegating to {@link WallEditorView#hasOtherWallId} for a fixed segment.
 */
public final class SegmentOverlapPredicate implements Predicate<WallSegment> {

    public final WallSegment segment;

    public SegmentOverlapPredicate(WallSegment segment) {
        this.segment = segment;
    }

    @Override
    public final boolean test(WallSegment wall) {
        return WallEditorView.hasOtherWallId(segment, wall);
    }
}
