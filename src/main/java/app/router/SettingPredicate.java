/*
 * Wraps RouterFragment.isEnabledItem as a Predicate, and a non-ScanResult argument fails the cast.
 */
package app.router;

import com.lansatec.predictive.RouterInfo;

import java.util.function.Predicate;

public final class SettingPredicate implements Predicate<Object> {
    @Override public final boolean test(Object arg) {
        return RouterFragment.isEnabledItem((RouterInfo.ScanResult)arg);
    }
}
