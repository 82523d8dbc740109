package com.lansatec.predictive;

import java.util.Map;
import java.util.function.Predicate;

/**
 * Tests a map entry with {@link WallSegment#isEmptyEntry}.
 */
public final class MapEntryPredicate implements Predicate {
    /**
     * The value must be a Map.Entry; WallSegment.isEmptyEntry makes the decision.
     */
    public final boolean test(final Object value) {
        return WallSegment.isEmptyEntry((Map.Entry) value);
    }
}
