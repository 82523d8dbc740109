/*
 * Computes the outline points where two walls, straight or bent into arcs, meet at a shared
 * endpoint. The constructor that takes two WallRect objects and a point converts each wall into a
 * direction seen from the joint through getParametersJoin. It then measures the angle between the
 * two directions. The angle and the two widths select one FloatMathHelper construction for the
 * corners. The result is corner1 and corner2 plus optional additional corners, all null when no
 * case applies. The copy constructor derives a follow-up corner from an existing one.
 */
package com.lansatec.predictive;

import android.util.Log;

/**
 * Class for calculate the corners where two walls join.
 */
public class NewCorner  {

    /**
     * Main joint corner on each side; stays null when no case matches or when the geometry throws
     * before assignment.
     */
    private PointPredictive corner1;
    private PointPredictive corner2;
    private PointPredictive jointCenter;
    private PointPredictive center;
    /**
     * Extra vertices used only by some cases; null when the helper leaves its -1,-1 marker or the
     * case does not produce them.
     */
    private PointPredictive additionalCorner1;
    private PointPredictive additionalCorner2;

    private WallRect beginWallRect;
    private WallRect joinWallRect;
    /**
     * When true, the copy constructor takes its corners from the join wall's start corners instead
     * of from the source corner.
     */
    private boolean isDefaultCorner = false;

    /**
     * Continues from an existing corner: it shares the wall rects, joint center and center. Where
     * the source has additional corners they become the new main corners, e.g. a source with
     * corner1 A and additionalCorner1 B yields corner1 B. Additional corners of the copy stay
     * null.
     */
    public NewCorner(NewCorner corner) {
        this.beginWallRect = corner.beginWallRect;
        this.joinWallRect = corner.joinWallRect;

        if(corner.isDefaultCorner) {
            this.corner1 = joinWallRect.getStartCorner1();
            this.corner2 = joinWallRect.getStartCorner2();
        } else {
            this.corner1 = corner.additionalCorner1 == null ? corner.corner1 : corner.additionalCorner1;
            this.corner2 = corner.additionalCorner2 == null ? corner.corner2 : corner.additionalCorner2;
        }
        this.jointCenter = corner.jointCenter;
        this.center = corner.center;
        this.isDefaultCorner = corner.isDefaultCorner;
    }

    /**
     * Stores already computed points as given, with no geometry; the wall rects and center remain
     * null.
     */
    public NewCorner(PointPredictive corner1, PointPredictive additionalCorner1, PointPredictive corner2, PointPredictive additionalCorner2, PointPredictive jointCenter) {
        this.corner1 = corner1;
        this.corner2 = corner2;
        this.additionalCorner1 = additionalCorner1;
        this.additionalCorner2 = additionalCorner2;
        this.jointCenter = jointCenter;
    }

    /**
     * @param intersectionPoint - change point beginWallRect or joinWallRect
     */
    public NewCorner(WallRect beginWallRect, WallRect joinWallRect, PointPredictive intersectionPoint) {
        this.beginWallRect = beginWallRect;
        this.joinWallRect = joinWallRect;

        // Any exception from the geometry is logged under the tag *NewCorner* and swallowed,
        // leaving the corners at their defaults of null.
        try {
            calculateNewCorner1(intersectionPoint);
        } catch (Exception ex) {
            android.util.Log.e( "*NewCorner*", String.valueOf(ex.getMessage()));
        }
    }

    /**
     * Values for one wall seen from the joint. checkPointWall is the endpoint at the joint and
     * otherPointWall the far endpoint. checkCornerWall and otherCornerWall are the outline corners
     * on the chosen side at those ends. vectorWall is the direction from the joint corner along
     * that side. bendWall is the bend, signed as if the wall started at the joint.
     */
    private class ParametersJoin {
        public PointPredictive  vectorWall;
        public PointPredictive  checkPointWall;
        public PointPredictive  otherPointWall;
        public PointPredictive  checkCornerWall;
        public PointPredictive  otherCornerWall;
        public float            bendWall;
    }


    /**
     * Fills the two points with the wall's side-1 outline corners at its start and end through
     * calcWallCorners, passing null for the side-2 outputs. If any argument is null nothing is
     * computed and the points keep their previous values.
     */
    public static void setCornersSide1(Wall wall, PointPredictive point1Corner1, PointPredictive point1Corner2) {
        if(wall != null && point1Corner1 != null && point1Corner2 != null)
            FloatMathHelper.calcWallCorners(wall.getStartPoint(), wall.getEndPoint(), wall.getWidth(), wall.getCheckBend(),
                    point1Corner1, null, point1Corner2, null);
    }

    public static void setCornersSide2(Wall wall, PointPredictive point2Corner1, PointPredictive point2Corner2) {
        if(wall != null && point2Corner1 != null && point2Corner2 != null)
            FloatMathHelper.calcWallCorners(wall.getStartPoint(), wall.getEndPoint(), wall.getWidth(), wall.getCheckBend(),
                null, point2Corner1, null, point2Corner2);
    }

    /**
     * When the joint is the wall's end, the wall is read in reverse. A request for side 1 then
     * reads the wall's side-2 corners, and the reverse, and the bend is negated. This way side 1
     * always means the same hand for a walk that starts at the joint.
     */
    public ParametersJoin getParametersJoin(Wall wall, PointPredictive point, boolean isSide1) {
        ParametersJoin param = new ParametersJoin();

        param.otherCornerWall = new PointPredictive();
        param.checkCornerWall = new PointPredictive();
        param.vectorWall = new PointPredictive();

        // A null wall returns fresh default points with null check and other points and a bend of
        // 0.
        if(wall == null) return param;

        double bendWall;
        // A bend of exactly plus or minus π is nudged 0.002 toward zero for the local tangent
        // calculation; param.bendWall keeps the exact value.
        if(wall.getCheckBend() == Math.PI) bendWall = wall.getCheckBend() - 0.002f;
        else if (wall.getCheckBend() == -Math.PI) bendWall = wall.getCheckBend() + 0.002f;
        else bendWall = wall.getCheckBend();


        if (wall.getEndPoint().equals(point)) {
            // set the corner of another edge of the wall
            param.checkPointWall = new PointPredictive(wall.getEndPoint().getFX(), wall.getEndPoint().getFY());
            param.otherPointWall = new PointPredictive(wall.getStartPoint().getFX(), wall.getStartPoint().getFY());

            // Reversing the direction of travel flips the sign of the bend.
            param.bendWall = (float) (wall.getCheckBend() * (-1));

            if(-param.bendWall == (float) Math.PI) bendWall = -param.bendWall -0.002f;
            else if (-param.bendWall == -(float) Math.PI) bendWall = -param.bendWall + 0.002f;
            else bendWall = -param.bendWall;

            if(isSide1) {
                setCornersSide2(wall, param.otherCornerWall, param.checkCornerWall);
            } else {
                setCornersSide1(wall, param.otherCornerWall, param.checkCornerWall);
            }

        } else if (wall.getStartPoint().equals(point)) {
            // set the corner of another edge of the wall
            param.checkPointWall = new PointPredictive(wall.getStartPoint().getFX(), wall.getStartPoint().getFY());
            param.otherPointWall = new PointPredictive(wall.getEndPoint().getFX(), wall.getEndPoint().getFY());

            param.bendWall = (float) wall.getCheckBend();

            if(param.bendWall == (float) Math.PI) bendWall = param.bendWall -0.002f;
            else if (param.bendWall == -(float) Math.PI) bendWall = param.bendWall + 0.002f;
            else bendWall = param.bendWall;

            // In both branches the local bend ends up as the negative of param.bendWall, after the
            // π nudge. That is the sign given to getCenterPointWallBend below, with the points in
            // other-then-check order.
            bendWall = -bendWall;

            if(isSide1) {
                setCornersSide1(wall, param.checkCornerWall, param.otherCornerWall);
            } else {
                setCornersSide2(wall, param.checkCornerWall, param.otherCornerWall);
            }
        }

        // For a straight wall the vector runs from the joint corner to the far corner on the same
        // side, e.g. corners (0,0) and (4,0) give (4,0).
        if(bendWall == 0d) {
            param.vectorWall.setX(param.otherCornerWall.getFX() - param.checkCornerWall.getFX());
            param.vectorWall.setY(param.otherCornerWall.getFY() - param.checkCornerWall.getFY());
            return param;
        }

        // For a bent wall the direction goes from the joint corner to a tangent point of the arc,
        // so the angle compares tangents at the joint rather than chords.
        PointPredictive centerWall = FloatMathHelper.getCenterPointWallBend(param.otherPointWall,
                param.checkPointWall, bendWall);
        PointPredictive tangent = FloatMathHelper.getTangentPoint(centerWall, bendWall, param.checkCornerWall);

        param.vectorWall.setX(tangent.getFX() - param.checkCornerWall.getFX());
        param.vectorWall.setY(tangent.getFY() - param.checkCornerWall.getFY());

        return param;
    }

    /**
     * calculate corner or corners joined walls
     **/
    private void calculateNewCorner1(PointPredictive intersectionPoint) {
        // The begin wall is read on side 1 and the join wall on side 2, so the angle is measured
        // between the two outline sides that meet at the joint.
        ParametersJoin parametersJoin = getParametersJoin(beginWallRect.getWall(), intersectionPoint, true);
        ParametersJoin parametersJoin2 = getParametersJoin(joinWallRect.getWall(), intersectionPoint, false);

        if(parametersJoin != null && parametersJoin2 != null) {
            double mAngle = FloatMathHelper.getAngleBetween(parametersJoin.vectorWall, parametersJoin2.vectorWall); // angle between these two vectors

            // A negative angle is moved up by a full turn, e.g. -π/2 becomes 3π/2, which the first
            // case below treats as a wide outer angle.
            if (mAngle < 0) {
                mAngle += Math.PI * 2.0;
            }

            float wall1Width = beginWallRect.getWall().getWidth();
            float wall2Width = joinWallRect.getWall().getWidth();

            PointPredictive checkPointWall1 = parametersJoin.checkPointWall;
            PointPredictive checkCornerWall1 = parametersJoin.checkCornerWall;
            PointPredictive checkCornerWall2 = parametersJoin.otherCornerWall;
            PointPredictive otherPointWall1 = parametersJoin.otherPointWall;
            PointPredictive checkPointWall2 = parametersJoin2.checkPointWall;
            PointPredictive checkCornerWall3 = parametersJoin2.checkCornerWall;
            PointPredictive checkCornerWall4 = parametersJoin2.otherCornerWall;
            PointPredictive otherPointWall2 = parametersJoin2.otherPointWall;
            float bendWall1 = parametersJoin.bendWall;
            float bendWall2 = parametersJoin2.bendWall;

            // Arc centers and radii of both walls, with each radius measured at the joint-side
            // corner; every intersection helper below takes them.
            PointPredictive centerWall1 = FloatMathHelper.getCenterPointWallBend(checkPointWall1, otherPointWall1, bendWall1);
            double radiusWall1 = FloatMathHelper.getLengthLine(checkCornerWall1, centerWall1);

            PointPredictive centerWall2 = FloatMathHelper.getCenterPointWallBend(checkPointWall2, otherPointWall2, bendWall2);
            double radiusWall2 = FloatMathHelper.getLengthLine(checkCornerWall3, centerWall2);

            PointPredictive cornerWall1 = null;
            PointPredictive cornerWall2 = null;
            PointPredictive additionalCornerWall1 = null;
            PointPredictive additionalCornerWall2 = null;
            boolean hasTwoCorners = false;

            // Cases are tried in order and the first match wins. No corners result for an angle of
            // 3π/2 or more whose sides do not meet, or when a far-end side line crosses the other
            // wall's joint side. Otherwise the order is: differing widths, collinear, crossing
            // sides, and converging walls up to π.
            if (mAngle >= 3 * Math.PI / 2
                    && !FloatMathHelper.intersectionWallsSidesHavePoint(checkPointWall1, checkCornerWall1, checkCornerWall2,
                    checkPointWall2, checkCornerWall3, checkCornerWall4, bendWall1, bendWall2, centerWall1, centerWall2,
                    radiusWall1, radiusWall2)) {
                // nothing
            } else if (FloatMathHelper.intersectionTwoLineHavePoint(otherPointWall1, checkCornerWall2, checkPointWall2,
                    checkCornerWall3) || FloatMathHelper.intersectionTwoLineHavePoint(otherPointWall2, checkCornerWall4,
                    checkPointWall1, checkCornerWall1)) {
                // nothing
            } else if ((wall1Width != wall2Width)
                    && (FloatMathHelper.round(mAngle, 2) == FloatMathHelper.round(Math.PI, 2)
                    || (mAngle > 1.9198621771937625
                    && FloatMathHelper.checkSidesWallsForDifferentWidths(checkPointWall1, checkCornerWall1,
                    checkCornerWall2, checkPointWall2, checkCornerWall3, checkCornerWall4, wall1Width,
                    wall2Width, bendWall1, bendWall2, centerWall1, centerWall2, radiusWall1,
                    radiusWall2)))) {
                // несколько углов (особый случай для самоперескрещивающихся углов)
                cornerWall1 = new PointPredictive();
                // Differing widths that meet in line (angle rounds to π at two decimals), or above
                // 1.9198621771937625 with sides that pass the width check; the helper may fill one
                // or two extra vertices.
                cornerWall2 = new PointPredictive();
                // -1,-1 marks an additional corner that was not filled; such corners are turned
                // into null just below.
                additionalCornerWall1 = new PointPredictive(-1.0, -1.0);
                additionalCornerWall2 = new PointPredictive(-1.0, -1.0);

                FloatMathHelper.getIntersectionCornersWallsForDifferentWidths(cornerWall1, additionalCornerWall1, cornerWall2, additionalCornerWall2,
                        checkPointWall1, checkCornerWall1, checkCornerWall2, checkPointWall2, checkCornerWall3, checkCornerWall4, wall1Width, wall2Width,
                        bendWall1, bendWall2, centerWall1, centerWall2, radiusWall1, radiusWall2);
                hasTwoCorners = true;

                if (additionalCornerWall1.getFX() == -1 && additionalCornerWall1.getFY() == -1) {
                    additionalCornerWall1 = null;
                }
                if (additionalCornerWall2.getFX() == -1 && additionalCornerWall2.getFY() == -1) {
                    additionalCornerWall2 = null;
                }
            } else if (FloatMathHelper.round(mAngle, 2) == FloatMathHelper.round(Math.PI, 2)) {
                // общие линии стен
                cornerWall1 = new PointPredictive(checkCornerWall1.getFX(), checkCornerWall1.getFY());
                // Angle rounds to π with equal widths, since differing widths at π matched above;
                // the walls run on in line, so each wall's joint-side corner is used as is.
                cornerWall2 = new PointPredictive(checkCornerWall3.getFX(), checkCornerWall3.getFY());
                hasTwoCorners = true;
            } else if ((!(mAngle < 1.2217304763960306)
                    || mAngle == 0 && (bendWall1 != 0 || bendWall2 != 0))
                    && FloatMathHelper.isIntersectionWallsSides(checkPointWall1, checkCornerWall1, checkCornerWall2,
                        checkPointWall2, checkCornerWall3, checkCornerWall4, bendWall1, bendWall2, centerWall1,
                        centerWall2, radiusWall1, radiusWall2, mAngle)) {
                // угол пересекается
                cornerWall1 = new PointPredictive();
                cornerWall2 = new PointPredictive();

                // The sides cross: the angle is not below 1.2217304763960306, or it is zero with
                // one wall bent. The helper intersects the outlines, and its boolean result alone
                // decides whether the corners are kept.
                hasTwoCorners = FloatMathHelper.getIntersectionCornersWalls(cornerWall1, cornerWall2,
                        checkPointWall1, checkCornerWall1, checkCornerWall2, checkPointWall2,
                        checkCornerWall3, checkCornerWall4, bendWall1,
                        bendWall2, centerWall1, centerWall2, radiusWall1, radiusWall2, mAngle);
            } else if (!(mAngle > Math.PI)) {
                // схождение стен
                cornerWall1 = new PointPredictive();
                cornerWall2 = new PointPredictive();
                additionalCornerWall1 = new PointPredictive();
                additionalCornerWall2 = new PointPredictive();

                // Remaining angles up to π, where the walls converge: the corners and their
                // additional points come only from the joint corners and the two widths, without
                // bends. Wider angles that reach this point match no case.
                FloatMathHelper.getIntersectionCornersWallsWithAdditionalPoints(cornerWall1, additionalCornerWall1, cornerWall2,
                        additionalCornerWall2, checkCornerWall1, checkCornerWall3, wall1Width, wall2Width);
                hasTwoCorners = true;
            }

            // An unmatched case, or an intersection helper that returns false, clears all four
            // corners, so callers see null and never points left over from a previous calculation.
            if(!hasTwoCorners) {
                corner1 = null;
                corner2 = null;
                additionalCorner1 = null;
                additionalCorner2 = null;
                return;
            }

            this.corner1 = cornerWall1;
            this.corner2 = cornerWall2;
            this.additionalCorner1 = additionalCornerWall1;
            this.additionalCorner2 = additionalCornerWall2;

        }
    }

    private boolean noIntersectTwoLine(PointPredictive intersectionPoint) {
        if (beginWallRect.getEndPoint().equals(intersectionPoint)) {
            Log.d("*newCorner*", "intersect 1");
            // and two wall not intersect (side 1)
            if (FloatMathHelper.isIntersectionTwoLineHaveFirstLinePoint(beginWallRect.getStartCorner2(), beginWallRect.getStartCorner1(),
                    joinWallRect.getStartCorner1(), joinWallRect.getEndCorner1())) {
                return false;
            }

            Log.d("*newCorner*", "intersect 2");
            // and two wall not intersect (side 2)
            if (FloatMathHelper.isIntersectionTwoLineHaveFirstLinePoint(beginWallRect.getStartCorner2(), beginWallRect.getStartCorner1(),
                    joinWallRect.getStartCorner2(), joinWallRect.getEndCorner2())) {
                return false;
            }
        } else {
            Log.d("*newCorner*", "intersect 3");
            // and two wall not intersect (side 1)
            if (FloatMathHelper.isIntersectionTwoLineHaveFirstLinePoint(joinWallRect.getEndCorner1(), joinWallRect.getEndCorner2(),
                    beginWallRect.getEndCorner2(), beginWallRect.getStartCorner2())) {
                return false;
            }

            Log.d("*newCorner*", "intersect 4");
            // and two wall not intersect (side 2)
            if (FloatMathHelper.isIntersectionTwoLineHaveFirstLinePoint(joinWallRect.getEndCorner1(), joinWallRect.getEndCorner2(),
                    beginWallRect.getEndCorner1(), beginWallRect.getStartCorner1())) {
                return false;
            }

            Log.d("*newCorner*", "intersect 5");
        }

        return true;
    }

    public PointPredictive getCorner1() {
        return corner1;
    }

    public PointPredictive getCorner2() {
        return corner2;
    }

    /**
     * Null unless the chosen case produced an extra vertex on this side.
     */
    public PointPredictive getAdditionalCorner1() {
        return additionalCorner1;
    }

    public PointPredictive getAdditionalCorner2() {
        return additionalCorner2;
    }

}
