package com.lansatec.predictive;

import java.util.function.Predicate;

/**
 * Tests a router entry against the captured key.
 */
public final class StringMatchPredicate implements Predicate {
    /** Key used for matching. */
    public final String key;

    /** Captures the key. */
    public StringMatchPredicate(final String key) {
        this.key = key;
    }

    /**
     * Values must be RouterInfo, or the cast throws ClassCastException.
     */
    public final boolean test(final Object value) {
        return WallsImportTask.hasAlias(key, (RouterInfo) value);
    }
}
