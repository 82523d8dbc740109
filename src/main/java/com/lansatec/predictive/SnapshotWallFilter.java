/*
 * Tests each WallSegment with WallEditorView.isSnapshotWall against a
 * WallPlanDatabase.WallSnapshot.NeighborInfo fixed at construction; other argument types fail the
 * cast.
 */
package com.lansatec.predictive;

import java.util.function.Predicate;

public final class SnapshotWallFilter implements Predicate {
    public final WallPlanDatabase.WallSnapshot.NeighborInfo rule;

    public SnapshotWallFilter(WallPlanDatabase.WallSnapshot.NeighborInfo rule) {
        this.rule = rule;
    }

    @Override
    public boolean test(Object t) {
        return WallEditorView.isSnapshotWall(this.rule, (WallSegment) t);
    }
}
