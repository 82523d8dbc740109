package com.lansatec.predictive;

import java.util.Map;
import java.util.function.Predicate;

/**
 * Tests a map entry against the captured segment.
 */
public final class EntryMatchPredicate implements Predicate {
    /** Segment the entries are tested against. */
    public final WallSegment matcher;

    /** Captures the segment. */
    public EntryMatchPredicate(final WallSegment matcher) {
        this.matcher = matcher;
    }

    /**
     * Each value must be a Map.Entry; the captured segment is passed first.
     */
    public final boolean test(final Object value) {
        return WallSegment.isFarFromEnds(matcher, (Map.Entry) value);
    }
}
