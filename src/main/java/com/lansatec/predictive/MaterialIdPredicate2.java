/*
 * Raw Predicate that accepts WallMaterials.Material objects matching one fixed material id,
 * handing the comparison to WallSegment.hasMaterialId.
 */
package com.lansatec.predictive;

import java.util.function.Predicate;

public final class MaterialIdPredicate2 implements Predicate {
	public final int materialId;
	
	public MaterialIdPredicate2(int materialId) {
		this.materialId = materialId;
	}

	@Override
    public final boolean test(Object mat0) {
		// The cast means any input that is not a Material throws ClassCastException.
		return WallSegment.hasMaterialId(materialId, (WallMaterials.Material)mat0);
	}
}
