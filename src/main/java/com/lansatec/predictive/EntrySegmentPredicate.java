package com.lansatec.predictive;

import java.util.Map;
import java.util.function.Predicate;

/**
 * Predicate over map entries delegating to {@link WallView#isNotSameKey}.
 */
public final class EntrySegmentPredicate implements Predicate<Map.Entry<Long, Integer>> {

    public final WifiNetwork index;

    public EntrySegmentPredicate(WifiNetwork index) {
        this.index = index;
    }

    /**
     * Passes the stored network and the whole entry to WallView.isNotSameKey. The entry's key and
     * value are not inspected here.
     */
    @Override
    public final boolean test(Map.Entry<Long, Integer> stringIntegerEntry) {
        return WallView.isNotSameKey(index, stringIntegerEntry);
    }
}
