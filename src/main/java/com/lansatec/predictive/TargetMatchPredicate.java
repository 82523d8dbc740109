/*
 * Raw predicate pairing one fixed segment with each tested object through
 * WallPlanDatabase.isSavedInOtherZone.
 */
package com.lansatec.predictive;

import java.util.function.Predicate;

public final class TargetMatchPredicate implements Predicate {
    public final WallSegment target;
    public TargetMatchPredicate(WallSegment target) { this.target = target; }
    @Override
    public final boolean test(Object obj) {
        // Target goes first; non-WallSegment arguments throw ClassCastException.
        return WallPlanDatabase.isSavedInOtherZone(target, (WallSegment) obj);
    }
}
