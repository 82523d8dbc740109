/*
 * Predicate that casts each tested object to WallSegment and returns
 * WallEditorView.isDifferentWall for the held wall and that object; other types throw
 * ClassCastException.
 */
package com.lansatec.predictive;

import java.util.function.Predicate;

public final class WallOverlapPredicate implements Predicate {
    public final WallSegment wall;
    public WallOverlapPredicate(WallSegment wall) {
        this.wall = wall;
    }

    @Override
    public final boolean test(Object other) {
        return WallEditorView.isDifferentWall(this.wall,(WallSegment) other);
    }
}
