package com.lansatec.predictive;

import java.util.function.Predicate;

/**
 * Matches snapshots whose id equals the captured id.
 */
public final class ItemIdPredicate implements Predicate {
    /** Captured identifier being searched. */
    public final int itemId;

    /** Captures the id tested by the predicate. */
    public ItemIdPredicate(final int itemId) {
        this.itemId = itemId;
    }

    /**
     * Every element must be a WallSnapshot; the match is on zoneId.
     */
    public final boolean test(final Object value) {
        return ListHistory.hasItemWithId(itemId, (WallPlanDatabase.WallSnapshot) value);
    }
}
