/*
 * Wraps RouterBandAdapter.matchesSsidAlt as a Predicate for a fixed vendor; input other than
 * RouterInfo.ScanResult throws ClassCastException.
 */
package app.router;

import com.lansatec.predictive.RouterInfo;

import java.util.function.Predicate;

public final class ModelVendorPredicate implements Predicate {

    public final String vendor;

    public ModelVendorPredicate(String vendor) {
        this.vendor = vendor;
    }

    @Override
    public final boolean test(Object obj) {
        return RouterBandAdapter.matchesSsidAlt(this.vendor, (RouterInfo.ScanResult) obj);
    }
}
