package com.lansatec.predictive;

import java.util.function.Predicate;

/**
 * Tests whether the stored snapshot identifier matches the requested value.
 */
public final class ItemIdFilter implements Predicate {
    /** Captured identifier being searched. */
    public final int itemId;

    /** Captures the id tested by the predicate. */
    public ItemIdFilter(final int itemId) {
        this.itemId = itemId;
    }

    /**
     * Same zoneId comparison as ItemIdPredicate; a non-snapshot element throws ClassCastException.
     */
    public final boolean test(final Object value) {
        return ListHistory.isItemWithId(itemId, (WallPlanDatabase.WallSnapshot) value);
    }
}
