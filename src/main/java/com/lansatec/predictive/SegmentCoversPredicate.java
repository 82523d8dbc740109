/*
 * Lets a filter over wall segments compare each candidate against one segment fixed at
 * construction, always passing the fixed segment as the first argument.
 */
package com.lansatec.predictive;

import java.util.function.Predicate;

/**
 * Predicate delegating to {@link WallEditorView#isDifferentWall2} for a fixed segment.
 */
public final class SegmentCoversPredicate implements Predicate<WallSegment> {

    public final WallSegment segment;

    public SegmentCoversPredicate(WallSegment segment) {
        this.segment = segment;
    }

    @Override
    public final boolean test(WallSegment wall) {
        return WallEditorView.isDifferentWall2(segment, wall);
    }
}
