package com.lansatec.predictive;

import java.util.function.Predicate;

/**
 * Matches every wall that WallEditorView.isOtherWall treats as distinct from the fixed wall.
 */
public final class WallPredicate implements Predicate<WallSegment> {
    public final WallSegment wall; // Наша переменная, к которой имеет доступ лямбда

    public WallPredicate(WallSegment wall) {
            this.wall = wall;
    }

    @Override
    public final boolean test(WallSegment target) {
        return WallEditorView.isOtherWall(wall, target);
    }
}
