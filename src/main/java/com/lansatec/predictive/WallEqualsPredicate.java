/*
 * Predicate that casts each tested object to WallSegment and returns WallEditorView.differsInId
 * for the held wall and that object; other types throw ClassCastException.
 */
package com.lansatec.predictive;

import java.util.function.Predicate;

public final class WallEqualsPredicate implements Predicate {
    public final WallSegment wall;

    public WallEqualsPredicate(WallSegment wall) {
        this.wall = wall;
    }

    @Override
    public final boolean test(Object other) {
        return WallEditorView.differsInId(this.wall,(WallSegment) other);
    }
}
