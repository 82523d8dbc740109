package com.lansatec.predictive;

import java.util.function.Predicate;

public final class SnapshotWallMatchFilter implements Predicate {
    public final NeighborSearch.Result.NeighborInfo rule;

    public SnapshotWallMatchFilter(NeighborSearch.Result.NeighborInfo rule) {
        this.rule = rule;
    }

    @Override
    public boolean test(Object t) {
        // Like SnapshotWallFilter but calls matchesSnapshotWall; the rule is fixed per instance.
        return WallEditorView.matchesSnapshotWall(this.rule, (WallSegment) t);
    }
}
