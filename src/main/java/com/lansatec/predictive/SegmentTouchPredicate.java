package com.lansatec.predictive;

import java.util.function.Predicate;

/**
 * Predicate delegating to {@link WallEditorView#hasSameId} for a fixed segment.
 */
public final class SegmentTouchPredicate implements Predicate<WallSegment> {

    public final WallSegment segment;

    public SegmentTouchPredicate(WallSegment segment) {
        this.segment = segment;
    }

    /**
     * Result is WallEditorView.hasSameId with the fixed segment first and the tested wall second.
     */
    @Override
    public final boolean test(WallSegment wall) {
        return WallEditorView.hasSameId(segment, wall);
    }
}
