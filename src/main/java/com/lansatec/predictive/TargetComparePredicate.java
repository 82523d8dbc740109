/*
 * Raw predicate pairing one fixed segment with each tested object through
 * WallEditorView.hasOtherId.
 */
package com.lansatec.predictive;

import java.util.function.Predicate;

public final class TargetComparePredicate implements Predicate {
    public final WallSegment target;

    public TargetComparePredicate(WallSegment target) {
        this.target = target;
    }

    @Override
    public final boolean test(Object o) {
        // Non-WallSegment arguments throw ClassCastException at this cast.
        return WallEditorView.hasOtherId(target, (WallSegment) o);
    }
}
