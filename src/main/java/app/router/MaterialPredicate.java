/*
 * Wraps WallEditDialog.matchesSelected as a Predicate bound to one dialog; input other than
 * WallMaterials.Material throws ClassCastException.
 */
package app.router;

import com.lansatec.predictive.WallMaterials;

import java.util.function.Predicate;

public final class MaterialPredicate implements Predicate {

    public final WallEditDialog source;

    public MaterialPredicate(WallEditDialog source) {
        this.source = source;
    }

    @Override
    public final boolean test(Object obj) {
        return WallEditDialog.matchesSelected(this.source, (WallMaterials.Material) obj);
    }
}
