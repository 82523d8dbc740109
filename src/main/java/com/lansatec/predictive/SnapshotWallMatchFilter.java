/*
 * Tests each WallSegment with WallEditorView.matchesSnapshotWall against a
 * WallPlanDatabase.WallSnapshot.NeighborInfo fixed at construction and never reassigned; other
 * argument types fail the cast.
 */
package com.lansatec.predictive;

import java.util.function.Predicate;

public final class SnapshotWallMatchFilter implements Predicate {
    public final WallPlanDatabase.WallSnapshot.NeighborInfo rule;

    public SnapshotWallMatchFilter(WallPlanDatabase.WallSnapshot.NeighborInfo rule) {
        this.rule = rule;
    }

    @Override
    public boolean test(Object t) {
        return WallEditorView.matchesSnapshotWall(this.rule, (WallSegment) t);
    }
}
