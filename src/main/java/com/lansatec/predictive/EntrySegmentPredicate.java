package com.lansatec.predictive;

import java.util.Map;
import java.util.function.Predicate;

/**
 * Predicate over map entries delegating to {@link WallView#isOtherMarkerEntry}.
 */
public final class EntrySegmentPredicate implements Predicate<Map.Entry> {

    public final MarkerType index;

    public EntrySegmentPredicate(MarkerType index) {
        this.index = index;
    }

    /**
     * Passes the stored marker and the whole entry to WallView.isOtherMarkerEntry. The entry's key and
     * value are not inspected here.
     */
    @Override
    public final boolean test(Map.Entry stringIntegerEntry) {
        return WallView.isOtherMarkerEntry(index, stringIntegerEntry);
    }
}
