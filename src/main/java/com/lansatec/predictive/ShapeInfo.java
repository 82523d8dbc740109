/*
 * An immutable record of a rectangle plus outer and inner sizes and a line layer. The rectangle's
 * four edges are copied into a RectF owned by this object, so later changes to the source don't
 * affect it.
 */
package com.lansatec.predictive;

import android.graphics.RectF;

public class ShapeInfo {
	private RectF bounds = new RectF();

	private float innerSize;
	private float outerSize;

	private LineLayer lineType;

	/**
	 * Note that the outer size comes before the inner size. When no layer is given, it defaults to
	 * LineLayer.OUT_LINE.
	 */
	public ShapeInfo(RectF sourceRect, float outerDin, float innerDim) {
		bounds.top = sourceRect.top;
		bounds.right = sourceRect.right;
		bounds.bottom = sourceRect.bottom;
		bounds.left = sourceRect.left;

		innerSize = innerDim;
		outerSize = outerDin;

		this.lineType = LineLayer.OUT_LINE;

	}

	public ShapeInfo(RectF sourceRect, float outerDim, float innerDim, LineLayer layer) {
		this(sourceRect, outerDim, innerDim);
		this.lineType = layer;
	}

	public RectF getBounds() {
		return bounds;
	}

	public float getOuterSize() {
		return outerSize;
	}

	public float getInnerSize() {
		return innerSize;
	}

	public LineLayer getLineType() {
		return lineType;
	}

}
