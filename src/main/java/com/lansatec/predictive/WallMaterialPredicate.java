/*
 * A Predicate that checks materials against one fixed wall by calling
 * WallEditorView.matchesMaterial.
 */
package com.lansatec.predictive;

import java.util.function.Predicate;

public final class WallMaterialPredicate implements Predicate {
    public final WallSegment wall;

    @Override
	public final boolean test(Object obj) {
        return WallEditorView.matchesMaterial(this.wall, (WallMaterials.Material)obj);
    }

    public WallMaterialPredicate(WallSegment wl) {
        this.wall =  wl;
    }

}
