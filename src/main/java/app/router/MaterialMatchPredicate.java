/*
 * Wraps WallEditDialog.matchesSetting as a Predicate bound to one dialog and index; tested objects
 * must be WallMaterials.Material or the cast throws ClassCastException.
 */
package app.router;

import com.lansatec.predictive.WallMaterials;

import java.util.function.Predicate;

public final class MaterialMatchPredicate implements Predicate {

    public final WallEditDialog source;

    public final int index;

    public MaterialMatchPredicate(WallEditDialog source, int index) {
        this.source = source;
        this.index = index;
    }

    @Override
    public final boolean test(Object obj) {
        return WallEditDialog.matchesSetting(this.source, this.index, (WallMaterials.Material) obj);
    }
}
