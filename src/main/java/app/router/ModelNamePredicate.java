/*
 * Wraps RouterBandAdapter.matchesSsidBis as a Predicate for a fixed name; input other than
 * RouterInfo.ScanResult throws ClassCastException.
 */
package app.router;

import com.lansatec.predictive.RouterInfo;

import java.util.function.Predicate;

public final class ModelNamePredicate implements Predicate {

    public final String name;

    public ModelNamePredicate(String name) {
        this.name = name;
    }

    @Override
    public final boolean test(Object obj) {
        return RouterBandAdapter.matchesSsidBis(this.name, (RouterInfo.ScanResult) obj);
    }
}
