/*
 * Counts, per access point, how many scans in a row it has been missing from the graph.
 * SeriesUpdater increments the count on a miss, resets it on a hit and drops entries above twenty;
 * getActive returns those at twenty or below.
 */
package app.graph;

import com.lansatec.netspot.wifi.graphutils.GraphConstants;
import com.lansatec.netspot.wifi.model.WiFiDetail;
import org.apache.commons.collections4.Closure;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class PointCounter implements GraphConstants {

    private final Map counts = new HashMap();

    /**
     * Returns a new set, so callers can change it without touching the counts.
     */
    Set getActive() {
        return new HashSet(CollectionUtils.select(counts.keySet(), new ActiveFilter()));
    }

    void increment(final WiFiDetail ap) {

        Integer value = retrieve(ap);
        value += 1;
        counts.put(ap, value);

    }

    /**
     * select copies the matching keys first, so removing entries does not alter the key set being
     * iterated. Example: a 21st straight miss raises the count to 21, and the entry is removed
     * here in the same pass.
     */
    void removeExpired() {
        IterableUtils.forEach(
                CollectionUtils.select(counts.keySet(), new ExpiredFilter()),
                new RemoveCountAction()
        );
    }

    /**
     * Only an existing entry is zeroed, so an access point enters the map on its first miss and
     * never on a hit.
     */
    void reset(final WiFiDetail ap) {

        Integer value = (Integer) counts.get(ap);
        if (value != null) {
            // Reset the point count to zero
            counts.put(ap, 0);
        }

    }

    private Integer retrieve(final WiFiDetail ap) {

        Integer value = (Integer) counts.get(ap);
        return defaulted(value);

    }

    private Integer defaulted(final Integer value) {
        return value == null ? 0 : value;
    }

    private class RemoveCountAction implements Closure {
        @Override
        public void execute(final Object ap) {
            remove((WiFiDetail) ap);
        }

        public void remove(final WiFiDetail ap) {
            counts.remove(ap);
        }
    }

    private class ExpiredFilter implements Predicate {
        @Override
        public boolean evaluate(final Object ap) {
            return isExpired((WiFiDetail) ap);
        }

        public boolean isExpired(final WiFiDetail ap) {
            Integer value = retrieve(ap);
            return value > 20;
        }
    }

    private class ActiveFilter implements Predicate {

        @Override
        public boolean evaluate(final Object ap) {
            return isActive((WiFiDetail) ap);
        }

        public boolean isActive(final WiFiDetail ap) {
            Integer value = retrieve(ap);
            return value <= 20;
        }

    }

}
