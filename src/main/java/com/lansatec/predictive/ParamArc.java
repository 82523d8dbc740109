/*
 * Holds the bounds, start angle, sweep angle and line style of one arc; all are set only in the
 * constructors, since the class has no setters.
 */
package com.lansatec.predictive;

import android.graphics.RectF;

public class ParamArc {
    private RectF rectArc = new RectF();
    private float sweepAngle;
    private float startAngle;
    private TypeLineDraw typeLineDraw;

    /**
     * Copies the four edges into its own RectF, so later changes to the caller's rectangle do not
     * move this arc.
     */
    public ParamArc(RectF rectArc, float startAngle, float sweepAngle) {
        this.rectArc.top = rectArc.top;
        this.rectArc.right = rectArc.right;
        this.rectArc.bottom = rectArc.bottom;
        this.rectArc.left = rectArc.left;
        this.sweepAngle = sweepAngle;
        this.startAngle = startAngle;

        // Arcs built without a style default to OUT_LINE.
        typeLineDraw = TypeLineDraw.OUT_LINE;
    }

    public ParamArc(RectF rectArc, float startAngle, float sweepAngle, TypeLineDraw typeLineDraw) {
        this(rectArc, startAngle, sweepAngle);
        this.typeLineDraw = typeLineDraw;
    }

    public float getStartAngle() {
        return startAngle;
    }

    public float getSweepAngle() {
        return sweepAngle;
    }

    public RectF getRectArc() {
        return rectArc;
    }

    public TypeLineDraw getTypeLineDraw() {
        return typeLineDraw;
    }
}
