package app.graph;

import base.GraphConstants;
import scan.AccessPoint;
import util.CollectionUtils;
import util.Consumer;
import util.Filters;
import util.Predicate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Counts the consecutive scans each access point was missing from. Keys with a count of 20 or less
 * are active; keys above 20 are expired.
 */
class PointCounter implements GraphConstants {

    private final Map counts = new HashMap();

    Set getActive() {
        // Returns a new set, so callers can change it without touching counts.
        return new HashSet(Filters.filter(counts.keySet(), new ActiveFilter()));
    }

    void increment(final AccessPoint ap) {

        Integer value = retrieve(ap);
        value += 1;
        counts.put(ap, value);

    }

    /**
     * Drops every key whose count exceeds 20, so a later miss starts again from 1.
     */
    void removeExpired() {
        CollectionUtils.forEach(
                Filters.filter(counts.keySet(), new ExpiredFilter()),
                new RemoveCountAction()
        );
    }

    void reset(final AccessPoint ap) {

        Integer value = (Integer) counts.get(ap);
        // Only existing keys are reset. An access point that was never missed gets no entry here.
        if (value != null) {
            // Reset the point count to zero
            counts.put(ap, 0);
        }

    }

    private Integer retrieve(final AccessPoint ap) {

        Integer value = (Integer) counts.get(ap);
        return defaulted(value);

    }

    private Integer defaulted(final Integer value) {
        // An absent entry counts as zero misses.
        return value == null ? 0 : value;
    }

    private class RemoveCountAction implements Consumer {
        @Override
        public void accept(final Object ap) {
            remove((AccessPoint) ap);
        }

        public void remove(final AccessPoint ap) {
            counts.remove(ap);
        }
    }

    private class ExpiredFilter implements Predicate {
        @Override
        public boolean test(final Object ap) {
            return isExpired((AccessPoint) ap);
        }

        public boolean isExpired(final AccessPoint ap) {
            Integer value = retrieve(ap);
            return value > 20;
        }
    }

    private class ActiveFilter implements Predicate {

        @Override
        public boolean test(final Object ap) {
            return isActive((AccessPoint) ap);
        }

        public boolean isActive(final AccessPoint ap) {
            Integer value = retrieve(ap);
            return value <= 20;
        }

    }

}
