package com.lansatec.predictive;

import java.util.function.Predicate;

/**
 * Tests a material against the captured id.
 */
public final class MaterialIdPredicate implements Predicate {
    /** Material id being searched. */
    public final int targetId;

    /** Captures the target material id. */
    public MaterialIdPredicate(final int targetId) {
        this.targetId = targetId;
    }

    /**
     * Values must be WallMaterials.Material; WallSegment.matchesMaterialId does the check.
     */
    public final boolean test(final Object value) {
        return WallSegment.matchesMaterialId(targetId, (WallMaterials.Material) value);
    }
}
