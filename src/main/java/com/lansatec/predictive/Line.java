/*
 * A segment between two points plus a draw type, which defaults to OUT_LINE. The points are kept
 * by reference, so later changes to them alter the line. The length is recomputed from their
 * current coordinates on each call.
 */
package com.lansatec.predictive;

public class Line {
    private PointPredictive startPointPredictive, endPointPredictive;
    private TypeLineDraw typeLineDraw;

    public Line(PointPredictive startPointPredictive, PointPredictive endPointPredictive) {
        this.startPointPredictive = startPointPredictive;
        this.endPointPredictive = endPointPredictive;
        this.typeLineDraw = TypeLineDraw.OUT_LINE;
    }

    public Line(PointPredictive startPointPredictive, PointPredictive endPointPredictive, TypeLineDraw typeLineDraw) {
        // Chaining first sets the default OUT_LINE, which the next line then overrides.
        this(startPointPredictive, endPointPredictive);
        this.typeLineDraw = typeLineDraw;
    }

    public double getLength() {
        // Both points must be non-null, otherwise reading their coordinates throws.
        return GeometryUtils.distance(startPointPredictive.getX(), startPointPredictive.getY(), endPointPredictive.getX(), endPointPredictive.getY());
    }



    public PointPredictive getEndPoint() {
        return endPointPredictive;
    }

    public PointPredictive getStartPoint() {
        return startPointPredictive;
    }

    public TypeLineDraw getTypeLineDraw() {
        return typeLineDraw;
    }
}
