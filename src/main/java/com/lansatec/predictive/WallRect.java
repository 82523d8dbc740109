/*
 * Builds a wall's outline points from its start and end points, width and bend, and tests whether
 * a point falls on the wall. The constructor computes the corners once by offsetting each end
 * perpendicular to the wall by half its width. Straight walls also get inner corners at one third
 * of the width. Bent walls get their end corners rotated by half the bend and leave the inner
 * corners null. checkPointInside instead reads the wall's current points on every call and builds
 * its own rectangle, widened to at least a scale-dependent join radius.
 */
package com.lansatec.predictive;

import android.graphics.RectF;

public class WallRect {
    private PointPredictive endCorner1;
    private PointPredictive endCorner2;
    /**
     * These inner-corner fields stay null when the wall has a bend.
     */
    private PointPredictive endInCorner1;
    private PointPredictive endInCorner2;
    /**
     * These fields are set for both straight and bent walls and equal the straight-case
     * startCorner1 and endCorner2.
     */
    private PointPredictive leftTop;
    private PointPredictive rightBottom;
    private PointPredictive startCorner1;
    private PointPredictive startCorner2;
    private PointPredictive startInCorner1;
    private PointPredictive startInCorner2;
    private Wall wall;

    private class RectPoints {
        public PointPredictive endCorner1;
        public PointPredictive endCorner2;
        public PointPredictive startCorner1;
        public PointPredictive startCorner2;

        private RectPoints() {
        }
    }

    private RectF getRect(float f) {
        return new RectF();
    }

    public WallRect(Wall wall) {
        this.wall = wall;
        double rAngleAxisX2 = FloatMathHelper.getAngleAxisX(wall.getStartPoint(), wall.getEndPoint());
        // With θ as the wall's angle to the x axis (used as radians), (c, -s) is half the width
        // along the perpendicular. For a horizontal wall (θ = 0) of width 20: c = 0 and s = 10, so
        // corner1 lies 10 below the axis in y and corner2 lies 10 above.
        double c = (((double) wall.getWidth()) / 2.0d) * Math.sin(rAngleAxisX2);
        double s = (((double) wall.getWidth()) / 2.0d) * Math.cos(rAngleAxisX2);
        this.leftTop = new PointPredictive(((double) wall.getStartPoint().getX()) + c, ((double) wall.getStartPoint().getY()) - s);
        this.rightBottom = new PointPredictive(((double) wall.getEndPoint().getX()) - c, ((double) wall.getEndPoint().getY()) + s);
        // Only an exact bend of 0.0 selects the straight case.
        if (this.wall.getBend() == 0.0d) {
            this.startCorner1 = new PointPredictive(((double) wall.getStartPoint().getX()) + c, ((double) wall.getStartPoint().getY()) - s);
            this.startCorner2 = new PointPredictive(((double) wall.getStartPoint().getX()) - c, ((double) wall.getStartPoint().getY()) + s);
            this.endCorner1 = new PointPredictive(((double) wall.getEndPoint().getX()) + c, ((double) wall.getEndPoint().getY()) - s);
            this.endCorner2 = new PointPredictive(((double) wall.getEndPoint().getX()) - c, ((double) wall.getEndPoint().getY()) + s);
            // Inner corners use a third of the wall width
            double c2 = (((double) (wall.getWidth() / 3.0f)) / 2.0d) * Math.sin(rAngleAxisX2);
            double s2 = (((double) (wall.getWidth() / 3.0f)) / 2.0d) * Math.cos(rAngleAxisX2);
            this.startInCorner1 = new PointPredictive(((double) wall.getStartPoint().getX()) + c2, ((double) wall.getStartPoint().getY()) - s2);
            this.startInCorner2 = new PointPredictive(((double) wall.getStartPoint().getX()) - c2, ((double) wall.getStartPoint().getY()) + s2);
            this.endInCorner1 = new PointPredictive(((double) wall.getEndPoint().getX()) + c2, ((double) wall.getEndPoint().getY()) - s2);
            this.endInCorner2 = new PointPredictive(((double) wall.getEndPoint().getX()) - c2, ((double) wall.getEndPoint().getY()) + s2);
            return;
        }
        // Adding π/2 turns the wall angle into its normal. The start normal is rotated by -bend/2
        // and the end normal by +bend/2. With a bend of 0 this reduces to the straight formulas,
        // because cos(θ+π/2) = -sinθ.
        double rAngleAxisX3 = FloatMathHelper.getAngleAxisX(wall.getStartPoint(), wall.getEndPoint()) + 1.5707963267948966d;
        double cos = Math.cos(rAngleAxisX3 - (this.wall.getBend() / 2.0d));
        double width = (((double) wall.getWidth()) / 2.0d) * cos;
        double w = (((double) wall.getWidth()) / 2.0d) * Math.sin(rAngleAxisX3 - (this.wall.getBend() / 2.0d));
        this.startCorner1 = new PointPredictive(((double) wall.getStartPoint().getX()) - width, ((double) wall.getStartPoint().getY()) - w);
        this.startCorner2 = new PointPredictive(((double) wall.getStartPoint().getX()) + width, ((double) wall.getStartPoint().getY()) + w);
        double rAngleAxisX4 = FloatMathHelper.getAngleAxisX(wall.getStartPoint(), wall.getEndPoint()) + 1.5707963267948966d;
        double cos2 = Math.cos(rAngleAxisX4 + (this.wall.getBend() / 2.0d));
        double width2 = (((double) wall.getWidth()) / 2.0d) * cos2;
        double w2 = (((double) wall.getWidth()) / 2.0d) * Math.sin(rAngleAxisX4 + (this.wall.getBend() / 2.0d));
        this.endCorner1 = new PointPredictive(((double) wall.getEndPoint().getX()) - width2, ((double) wall.getEndPoint().getY()) - w2);
        this.endCorner2 = new PointPredictive(((double) wall.getEndPoint().getX()) + width2, ((double) wall.getEndPoint().getY()) + w2);
    }

    public boolean checkPointInside(double pointX, double pointY) {
        double w;
        double w2;
        double rAngleAxisX = FloatMathHelper.getAngleAxisX(this.wall.getStartPoint(), this.wall.getEndPoint());
        // The join radius depends on the view's context and scale, so the hit area changes with
        // zoom.
        float joinRadius = WallMarkerView.getJoinRadius(this.wall.getWallView().getmContext(), this.wall.getWallView().getScale()) / 3.0f;
        // Half-width of the hit area: the wall's own half-width, or the join radius if that is larger
        if (joinRadius < this.wall.getWidth() * 1.0f / 2.0f) {
            double width = ((double) this.wall.getWidth()) * 1.0d;
            double sin = Math.sin(rAngleAxisX);
            double d = width / 2.0d;
            double cos = Math.cos(rAngleAxisX);
            w2 = d * sin;
            w = d * cos;
        } else {
            // For example, with a wall width of 6 and a join radius of 5, 5 is not below 3, so the
            // half-width used is 5.
            double d3 = (double) joinRadius;
            double sin2 = Math.sin(rAngleAxisX);
            w2 = d3 * sin2;
            w = ((double) joinRadius) * Math.cos(rAngleAxisX);
        }
        // Corner 1 and corner 4 are on one side of the wall and corners 2 and 3 are on the other.
        // The edges are walked as 4→1→2→3→4, and a point is inside only when every cross product
        // is ≤ 0, so points exactly on an edge count as inside. For a wall from (0,0) to (10,0)
        // with half-width 1, the point (5,0) gives -10 on all four edges and is inside. The point
        // (5,2) gives +10 on edge 2→3 and is outside.
        double value1x = ((double) this.wall.getStartPoint().getX()) + w2;
        double value1y = ((double) this.wall.getStartPoint().getY()) - w;
        double value2x = ((double) this.wall.getStartPoint().getX()) - w2;
        double value2y = ((double) this.wall.getStartPoint().getY()) + w;
        double value4x = ((double) this.wall.getEndPoint().getX()) + w2;
        double value4y = ((double) this.wall.getEndPoint().getY()) - w;
        double value3x = ((double) this.wall.getEndPoint().getX()) - w2;
        double value3y = ((double) this.wall.getEndPoint().getY()) + w;
        double d4 = pointX;
        double d5 = pointY;
        return getValueCheckInside(value4x, value4y, value1x, value1y, d4, d5) <= 0.0d && getValueCheckInside(value1x, value1y, value2x, value2y, d4, d5) <= 0.0d && getValueCheckInside(value2x, value2y, value3x, value3y, d4, d5) <= 0.0d && getValueCheckInside(value3x, value3y, value4x, value4y, d4, d5) <= 0.0d;
    }

    public float getWallWidth() {
        return this.wall.getWidth();
    }

    public double getWallBend() {
        return this.wall.getBend();
    }

    public double getCheckBend() {
        return this.wall.getCheckBend();
    }

    public Wall getWall() {
        return this.wall;
    }

    public PointPredictive getStartPoint() {
        return this.wall.getStartPoint();
    }

    public PointPredictive getEndPoint() {
        return this.wall.getEndPoint();
    }

    public PointPredictive getStartCorner1() {
        return this.startCorner1;
    }

    public PointPredictive getStartCorner2() {
        return this.startCorner2;
    }

    public PointPredictive getEndCorner1() {
        return this.endCorner1;
    }

    public PointPredictive getEndCorner2() {
        return this.endCorner2;
    }

    public PointPredictive getStartInCorner1() {
        return this.startInCorner1;
    }

    public PointPredictive getStartInCorner2() {
        return this.startInCorner2;
    }

    public PointPredictive getEndInCorner1() {
        return this.endInCorner1;
    }

    public PointPredictive getEndInCorner2() {
        return this.endInCorner2;
    }

    public PointPredictive getLeftTop() {
        return this.leftTop;
    }

    public PointPredictive getRightBottom() {
        return this.rightBottom;
    }

    // Cross product telling on which side of the edge (x1,y1)->(x2,y2) the point lies
    private double getValueCheckInside(double x1, double y1, double x2, double y2, double xPoint, double yPoint) {
        // The result is 0 when the point lies on the line, and its sign flips between the two
        // sides.
        return ((x2 - x1) * (yPoint - y1)) - ((y2 - y1) * (xPoint - x1));
    }
}
