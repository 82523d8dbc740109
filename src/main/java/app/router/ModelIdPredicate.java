/*
 * Wraps RouterBandAdapter.matchesSsid as a Predicate for a fixed id; input other than
 * RouterInfo.ScanResult throws ClassCastException.
 */
package app.router;

import com.lansatec.predictive.RouterInfo;

import java.util.function.Predicate;

public final class ModelIdPredicate implements Predicate {

    public final String id;

    public ModelIdPredicate(String id) {
        this.id = id;
    }

    @Override
    public final boolean test(Object obj) {
        return RouterBandAdapter.matchesSsid(this.id, (RouterInfo.ScanResult) obj);
    }
}
