/*
 * Tests whether a WallMaterials.Material counts as the stored material by passing both to
 * Settings.isSameMaterial; other argument types fail the cast.
 */
package com.lansatec.netspot.settings;

import com.lansatec.predictive.WallMaterials;

import java.util.function.Predicate;

public final class MaterialSettingPredicate implements Predicate {
    public final WallMaterials.Material material;

    public MaterialSettingPredicate(WallMaterials.Material material) {
        this.material = material;
    }

    @Override
    public boolean test(Object t) {
        return Settings.isSameMaterial(this.material, (WallMaterials.Material) t);
    }
}
