package com.lansatec.predictive;

import android.content.Context;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class PredictiveLayout extends ViewGroup implements Model.DataUpdateListener {

    private Model mModel;
    private Context mContext;
    private float mZoom;
    private boolean isNewDrawWall;

    private void showWall(Wall wall, PointPredictive point,
                          boolean isCrossing, MarkerEnum markerTap,
                          boolean isSwitchAxisXY45, boolean isLongTap,
                          boolean isMoveAttachedWalls) {

        // stop when the moved end would make the wall too short
        if (!isLongTap && (markerTap == MarkerEnum.FIRST
                ? FloatMathHelper.isMinLenWall((float) FloatMathHelper.getLengthLine(point.getX(), point.getY(),
                wall.getEndPoint().getX(), wall.getEndPoint().getY()), getScaleZonePx())
                : markerTap == MarkerEnum.SECOND
                && FloatMathHelper.isMinLenWall((float) FloatMathHelper.getLengthLine(wall.getStartPoint().getX(),
                wall.getStartPoint().getY(), point.getX(), point.getY()), getScaleZonePx()))) {
            return;
        }

        // Copies of both ends taken before any correction. Later steps move the wall's own points,
        // and these copies keep the pre-move geometry for the middle-move and out-of-bounds
        // restore below.
        PointPredictive startPointStartWall = new PointPredictive(wall.getStartPoint().getX(), wall.getStartPoint().getY());
        PointPredictive endPointStartWall = new PointPredictive(wall.getEndPoint().getX(), wall.getEndPoint().getY());
        // The tap point before 45° correction, anchoring and snapping. It is used as the join
        // point when the middle move ends up joined to an end.
        PointPredictive startPointEndWall = new PointPredictive(point.getX(), point.getY());

        wall.setActiveMarker(markerTap);
        MarkerEnum jointTo = MarkerEnum.NOMARKER;

        // Filled by alignPointToAnchor. Slot 0 replaces the start and slot 1 replaces the end of
        // the moved wall.
        PointPredictive[] anchorPoint = new PointPredictive[2];

        if (!isLongTap) {

            WallView wallView = wall.getWallView();
            // When both end markers are active at once, the 45° correction and anchor alignment
            // are both skipped.
            boolean isCrossZeroAngle = false;
            if (wallView != null && wallView.getMarkerView(MarkerEnum.FIRST) != null && wallView.getMarkerView(MarkerEnum.SECOND) != null) {
                isCrossZeroAngle = wallView.getMarkerView(MarkerEnum.FIRST).getIsActiveTap() && wallView.getMarkerView(MarkerEnum.SECOND).getIsActiveTap();
            }

            PointPredictive startPointMiddleWall = new PointPredictive(point.getX(), point.getY());
            if (markerTap != MarkerEnum.NOMARKER && !isCrossZeroAngle && isSwitchAxisXY45) {
                correctionAxisXY45(wall, point, markerTap);
            }

            if (!startPointMiddleWall.equals(point)) {
                startPointMiddleWall.setX(point.getX());
                startPointMiddleWall.setY(point.getY());
            }

            if (isSwitchAxisXY45) {
                boolean isArcWithinBounds = true;
                // Captures the point before anchoring, so the bend check runs only if anchoring
                // actually moved it.
                PointPredictive startPointInitControlJoiningWalls = new PointPredictive(point.getX(), point.getY());

                if (isCrossZeroAngle) {
                    jointTo = MarkerEnum.NOMARKER;
                } else {
                    jointTo = alignPointToAnchor(wall, point, markerTap, anchorPoint);
                }

                // правки для радиусных стен
                RectF planRectF = new RectF(0, 0, getWidth() / getScale(), getHeight() / getScale());
                // The plan rectangle is in unscaled units, e.g. a width of 1080 px at scale 2
                // gives 540.
                if (wall.getBend() != 0 && !startPointInitControlJoiningWalls.equals(point)) {

                    if (markerTap == MarkerEnum.FIRST) {
                        isArcWithinBounds = FloatMathHelper.isArcWithinBounds(planRectF, point, wall.getEndPoint(), wall.getBend());
                    } else if (markerTap == MarkerEnum.SECOND) {
                        isArcWithinBounds = FloatMathHelper.isArcWithinBounds(planRectF, wall.getStartPoint(), point, wall.getBend());
                    } else if (markerTap == MarkerEnum.MIDDLE) {
                        if (anchorPoint[0] != null && anchorPoint[1] != null) {
                            isArcWithinBounds = FloatMathHelper.isArcWithinBounds(planRectF, anchorPoint[0], anchorPoint[1], wall.getBend());
                        }
                    }
                }

                // fall back to the point before anchoring if the arc leaves the plan
                point = !isArcWithinBounds ? new PointPredictive(startPointInitControlJoiningWalls.getX(),
                        startPointInitControlJoiningWalls.getY()) : point;

            } else if (wall.getType() == WallType.RACK) {
                jointTo = alignPointToAnchor(wall, point, markerTap, anchorPoint);
            }
        }

        // Stick started
        if (isCrossing && markerTap != MarkerEnum.NOMARKER) {
            PointPredictive startPointStartWallSnap = markerTap == MarkerEnum.FIRST ? wall.getStartPoint() :
                    (markerTap == MarkerEnum.SECOND ? wall.getEndPoint() : null);

            if (isCrossing) {
                boolean isSetJoinPoint = false;

                // snap to the ends of nearby walls
                if (markerTap == MarkerEnum.FIRST || markerTap == MarkerEnum.SECOND) {
                    // The join radius depends on the zoom, so snapping covers the same screen
                    // distance at any zoom.
                    float radiusJoin = WallMarkerView.getJoinRadius(mContext, mZoom);
                    for (Wall curWall : getJoinWall(point, wall.getIdWall())) {
                        // Walls already joined at the moved end are skipped. The first match wins,
                        // and an end point is tried before a start point.
                        if (curWall.getIdWall() != wall.getIdWall() && (wall.getJoinWalls().get(markerTap == MarkerEnum.FIRST ?
                                wall.getStartPoint() : wall.getEndPoint()) == null ||
                                !wall.getJoinWalls().get(markerTap == MarkerEnum.FIRST ? wall.getStartPoint() : wall.getEndPoint()).contains(curWall))) {

                            if (curWall.getEndPoint().equals(point, radiusJoin)) {
                                point.setX(curWall.getEndPoint().getX());
                                point.setY(curWall.getEndPoint().getY());
                                isSetJoinPoint = true;
                                break;
                            } else if (curWall.getStartPoint().equals(point, radiusJoin)) {
                                point.setX(curWall.getStartPoint().getX());
                                point.setY(curWall.getStartPoint().getY());
                                isSetJoinPoint = true;
                                break;
                            }
                        }
                    }
                }

                // bind to door or window axis
                if (!isSetJoinPoint) {
                    // The door or window axis is tried only when no wall end was snapped to.
                    PointPredictive interCP1 = new PointPredictive();
                    PointPredictive interCP2 = new PointPredictive();
                    Wall curWall = getJoinWinDoorToWall(wall, interCP1, interCP2, markerTap, point);
                    if (curWall != null) {
                        // An intersection with either coordinate equal to 0 is treated as not
                        // found.
                        if (interCP1.getX() != 0 && interCP1.getY() != 0 && markerTap == MarkerEnum.FIRST) {
                            point.setX(interCP1.getX());
                            point.setY(interCP1.getY());
                        } else if (interCP2.getX() != 0 && interCP2.getY() != 0 && markerTap == MarkerEnum.SECOND) {
                            point.setX(interCP2.getX());
                            point.setY(interCP2.getY());
                        }
                    }
                }
            }

            // correction connected walls to corners
            if (markerTap == MarkerEnum.MIDDLE) {
                WallView wallView = getWallViewActive();

                // Default positions
                double xMarker1 = wallView.getMarkerView(MarkerEnum.FIRST).getInitialX();
                double yMarker1 = wallView.getMarkerView(MarkerEnum.FIRST).getInitialY();

                double xMarker2 = wallView.getMarkerView(MarkerEnum.SECOND).getInitialX();
                double yMarker2 = wallView.getMarkerView(MarkerEnum.SECOND).getInitialY();

                if (wallView != null) {
                    PointPredictive startPointWall1 = startPointStartWall;
                    PointPredictive endPointWall1 = endPointStartWall;

                    PointPredictive startPointWall2 = new PointPredictive(xMarker1, yMarker1);
                    PointPredictive endPointWall2 = new PointPredictive(xMarker2, yMarker2);

                    // anchor points take the place of the initial positions
                    if (anchorPoint[0] != null) {
                        startPointWall2 = new PointPredictive(anchorPoint[0].getX(), anchorPoint[0].getY());
                    }

                    if (anchorPoint[1] != null) {
                        endPointWall2 = new PointPredictive(anchorPoint[1].getX(), anchorPoint[1].getY());
                    }

                    // Each end is corrected first. If the length then differs at two decimals, the
                    // same corrections run again with the points swapped to return the ends. For
                    // example, 3.004 and 3.001 both round to 3.00 and count as unchanged.
                    float initialLen = wall.getLenWall();

                    correctionWall(wallView, wall, MarkerEnum.MIDDLE, startPointWall1, startPointWall2, isSwitchAxisXY45, isLongTap);
                    correctionWall(wallView, wall, MarkerEnum.MIDDLE, endPointWall1, endPointWall2, isSwitchAxisXY45, isLongTap);

                    if (FloatMathHelper.round(wall.getLenWall(), 2) != FloatMathHelper.round(initialLen, 2)) {
                        correctionWall(wallView, wall, MarkerEnum.MIDDLE, startPointWall2, startPointWall1, isSwitchAxisXY45, isLongTap);
                        correctionWall(wallView, wall, MarkerEnum.MIDDLE, endPointWall2, endPointWall1, isSwitchAxisXY45, isLongTap);
                    }

                    // Joined point
                    if (jointTo == MarkerEnum.FIRST || jointTo == MarkerEnum.SECOND) {
                        // The join point is kept only when the move aligned to an end marker.
                        // Otherwise it is cleared.
                        wallView.setPointOfJoin(startPointEndWall);
                    } else {
                        wallView.setPointOfJoin(null);
                    }

                }
            } else {
                // The result replaces isCrossing. When the corner correction returns false, the
                // end-marker block below still runs.
                isCrossing = correctionCorner(wall, startPointStartWallSnap, point, isLongTap);
            }
        }

        // correction EndMarker
        if (!isCrossing) {

            // With no marker the end follows the pointer, while the start stays fixed.
            if (markerTap == MarkerEnum.NOMARKER) {
                wall.getEndPoint().setX(point.getX());
                wall.getEndPoint().setY(point.getY());
            }

            correctionAttWalls(wall, point, markerTap, isSwitchAxisXY45, isLongTap, isMoveAttachedWalls);

            // restore the wall if its arc leaves the plan bounds
            if (wall.getBend() != 0) {
                // Same unscaled bounds as above. If the arc leaves them, both ends go back to the
                // copies taken on entry, with 45° correction off.
                RectF planRectF = new RectF(0, 0, getWidth() / getScale(), getHeight() / getScale());
                if (!FloatMathHelper.isArcWithinBounds(planRectF, wall.getStartPoint(), wall.getEndPoint(), wall.getBend())) {

                    WallView wallView = getWallView(wall.getIdWall());
                    if (wallView != null) {
                        PointPredictive startPointWall1 = wall.getStartPoint();
                        PointPredictive endPointWall1 = wall.getEndPoint();

                        PointPredictive startPointWall2 = startPointStartWall;
                        PointPredictive endPointWall2 = endPointStartWall;

                        correctionWall(wallView, wall, MarkerEnum.FIRST, startPointWall1, startPointWall2, false, isLongTap);
                        correctionWall(wallView, wall, MarkerEnum.SECOND, endPointWall1, endPointWall2, false, isLongTap);
                    }
                }
            }
        }

        // rhombus markers and highlighted walls
        if (wall.getType() != WallType.RACK) {
            if (!isLongTap) {

                PointPredictive interCP1 = new PointPredictive();
                PointPredictive interCP2 = new PointPredictive();

                boolean isCrossingStart = false;
                boolean isCrossingEnd = false;
                List<Wall> jointWall = new ArrayList<>();

                if (markerTap == MarkerEnum.MIDDLE) {

                    Wall curWallStart = getJoinWinDoorToWall(wall, interCP1, interCP2, MarkerEnum.FIRST);
                    Wall curWallEnd = getJoinWinDoorToWall(wall, interCP1, interCP2, MarkerEnum.SECOND);

                    // A distance of at most 0.001 counts as sitting exactly on the door or window
                    // axis.
                    if (curWallStart != null && FloatMathHelper.getLengthLine(wall.getStartPoint(), interCP1) <= 0.001f) {
                        isCrossingStart = true;
                        jointWall.add(curWallStart);
                    } else if (jointTo == MarkerEnum.FIRST) {
                        float radiusJoin = WallMarkerView.getJoinRadius(mContext, mZoom);
                        for (WallView wallView : getVisibilityWallViews()) {
                            // Without an axis hit, a start anchored to an end is still marked as
                            // crossing when an arc wall has an end within the join radius.
                            if (wallView.getWall().getBend() != 0) {
                                if (wallView.getWall().getStartPoint().equals(wall.getStartPoint(), radiusJoin) ||
                                        wallView.getWall().getEndPoint().equals(wall.getStartPoint(), radiusJoin)) {
                                    isCrossingStart = true;
                                    break;
                                }
                            }
                        }
                    }

                    if (curWallEnd != null && FloatMathHelper.getLengthLine(wall.getEndPoint(), interCP2) <= 0.001f) {
                        jointWall.add(curWallEnd);
                        isCrossingEnd = true;
                    } else if (jointTo == MarkerEnum.SECOND) {
                        float radiusJoin = WallMarkerView.getJoinRadius(mContext, mZoom);
                        for (WallView wallView : getVisibilityWallViews()) {
                            if (wallView.getWall().getBend() != 0) {
                                if (wallView.getWall().getStartPoint().equals(wall.getEndPoint(), radiusJoin) ||
                                        wallView.getWall().getEndPoint().equals(wall.getEndPoint(), radiusJoin)) {
                                    isCrossingEnd = true;
                                    break;
                                }
                            }
                        }
                    }

                } else {
                    Wall curWall = getJoinWinDoorToWall(wall, interCP1, interCP2, markerTap);
                    if (curWall != null) {
                        // Any marker other than FIRST is treated as the end side.
                        isCrossingStart = markerTap == MarkerEnum.FIRST;
                        isCrossingEnd = markerTap != MarkerEnum.FIRST;
                        jointWall.add(curWall);
                    }
                }

                WallView wallView = getWallView(wall.getIdWall());
                if (wallView != null) {
                    if (markerTap == MarkerEnum.MIDDLE) {
                        // Rhombus markers are shown only while the 45° switch is on. A FIRST or
                        // SECOND move updates only its own side.
                        wallView.setDrawStartRhombus(isCrossingStart && isSwitchAxisXY45);
                        wallView.setDrawEndRhombus(isCrossingEnd && isSwitchAxisXY45);
                    } else if (markerTap == MarkerEnum.FIRST) {
                        wallView.setDrawStartRhombus(isCrossingStart && isSwitchAxisXY45);
                    } else if (markerTap == MarkerEnum.SECOND) {
                        wallView.setDrawEndRhombus(isCrossingEnd && isSwitchAxisXY45);
                    }
                }

                // add superposition walls
                if (wall.getBend() == 0 && wall.getType() != WallType.RACK) {
                    if (markerTap == MarkerEnum.MIDDLE && (anchorPoint[0] != null && anchorPoint[1] != null)) {
                        if ((anchorPoint[0].getIdWall() != 0 || anchorPoint[1].getIdWall() != 0)) {
                            PointPredictive anchorPointTemp = anchorPoint[0].getIdWall() != 0 ? anchorPoint[0] : anchorPoint[1];
                            Wall parentWall = getWallById(anchorPointTemp.getIdWall());

                            Line lineWall = new Line(wall.getStartPoint(), wall.getEndPoint());

                            if (parentWall.getType() != WallType.RACK && FloatMathHelper.isContainsLinePoint(lineWall, parentWall.getStartPoint())
                                    || FloatMathHelper.isContainsLinePoint(lineWall, parentWall.getEndPoint())) {
                                // Absolute angles to the X axis are rounded to 0.1°. The parent
                                // wall is highlighted only when they differ by exactly 90, e.g.
                                // 90.0 and 0.0.
                                float angleParent1 = (float) FloatMathHelper.round(Math.toDegrees(Math.abs(FloatMathHelper.getAngleAxisX(parentWall.getStartPoint(), parentWall.getEndPoint()))), 1);
                                float angleParent2 = (float) FloatMathHelper.round(Math.toDegrees(Math.abs(FloatMathHelper.getAngleAxisX(wall.getStartPoint(), wall.getEndPoint()))), 1);

                                if (Math.abs(Math.abs(angleParent1) - Math.abs(angleParent2)) == 90) {
                                    jointWall.add(parentWall);
                                }
                            }
                        }
                    }
                }

                // Highlighting runs only for non-rack walls and only on a short tap. A long tap
                // clears both rhombus markers instead.
                highlightWalls(wall, jointWall, markerTap);

            } else {
                WallView wallView = getWallView(wall.getIdWall());
                if (wallView != null) {
                    wallView.setDrawStartRhombus(false);
                    wallView.setDrawEndRhombus(false);
                }
            }
        }

        // The view for a newly drawn wall is added on the first call after the flag is set. The
        // flag is cleared on every call.
        if (isNewDrawWall) {
            addWallOrRouter(new WallView(mContext, wall, true, mModel));
        }

        isNewDrawWall = false;
        requestLayout();

    }

    private boolean isWallOnAxis(Wall wall1, MarkerEnum markerTap) {
        PointPredictive interCP1 = new PointPredictive();
        PointPredictive interCP2 = new PointPredictive();
        Wall wall2 = getJoinWinDoorToWall(wall1, interCP1, interCP2, markerTap);
        // True only if an axis wall is found and both intersection points have nonzero X and Y.
        return wall2 != null && interCP1.getX() != 0 && interCP1.getY() != 0 && interCP2.getX() != 0 && interCP2.getY() != 0;
    }

    /**
     * CALCULATE helper Len and Angele
     *
     * @param wall                wall
     * @param radiansRotationWall out
     * @return double len
     */
    private double getCalculateLenAndAngele(final Wall wall, double[] radiansRotationWall) {
        // The out array must have length 2. Otherwise it is left untouched and 0 is returned. A
        // straight wall fills only slot 0 and returns the current length. An arc fills both slots
        // and returns the marker's original length.
        if (radiansRotationWall.length == 2) {
            WallView wallViewMove = getWallView(wall.getIdWall());
            if (wall.getBend() == 0) {
                radiansRotationWall[0] = wallViewMove.getMarkerView(MarkerEnum.MIDDLE).getRadiansRotationWallLine();
                return wall.getLenWall();
            } else {
                double[] degreeRotationWall = wallViewMove.getMarkerView(MarkerEnum.MIDDLE).getRadiansRotationWallArc();
                radiansRotationWall[0] = degreeRotationWall[0];
                radiansRotationWall[1] = degreeRotationWall[1];
                return wallViewMove.getMarkerView(MarkerEnum.MIDDLE).getOriginalLen();
            }
        }

        return 0;
    }

    /**
     * CORRECTION len connected walls
     *
     * @param wallView         view of the wall
     * @param wall             wall
     * @param markerTap        moved marker
     * @param start_sw1        first point
     * @param start_sw2        second point
     * @param isCrossing       passed to correctionAttWalls
     * @param isMoveOneWallWay passed to the correction
     */
    private void correctionWall(WallView wallView, final Wall wall, MarkerEnum markerTap, PointPredictive start_sw1,
                                PointPredictive start_sw2, boolean isCrossing, boolean isMoveOneWallWay) {

        // offset by size of connected walls
        if (wallView.getIsMoveAttachedWalls(markerTap)) {
            correctionCorner(wall, start_sw1, start_sw2, isMoveOneWallWay);
        } else {
            correctionAttWalls(wall, start_sw2, markerTap, isCrossing, isMoveOneWallWay, true);
        }
    }

    /**
     * check joint line
     *
     * @param point         unit point
     * @param excludeIdWall id of the wall to skip
     * @return joined walls
     */
    private ArrayList<Wall> getJoinWall(PointPredictive point, long excludeIdWall) {
        // Each wall is added at most once, matched by its end first and then by its start.
        ArrayList<Wall> result = new ArrayList<>();
        float radiusJoin = WallMarkerView.getJoinRadius(mContext, mZoom);
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE && child instanceof WallView) {
                WallView wallView = (WallView) child;
                if (isValidateWallView(wallView)) {
                    // Both the excluded wall and the wall being edited are left out.
                    if (wallView.getWall().getIdWall() == excludeIdWall || wallView.getWall().getIdWall() == getIdEditeWall()) {
                        continue;
                    }

                    if (wallView.getWall().getEndPoint().equals(point, radiusJoin)) {
                        result.add(wallView.getWall());
                    } else if (wallView.getWall().getStartPoint().equals(point, radiusJoin)) {
                        result.add(wallView.getWall());
                    }
                }
            }
        }

        return result;
    }

    /**
     * Uses a fixed tolerance of 10 instead of the zoom-based join radius. Unlike the overload
     * above, it does not skip the edited wall.
     */
    private ArrayList<Wall> getJoinWall(PointPredictive point) {
        ArrayList<Wall> result = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child instanceof WallView) {
                WallView wallView = (WallView) child;
                if (isValidateWallView(wallView)) {
                    if (wallView.getVisibility() != GONE && (wallView.getWall().getEndPoint().equals(point, 10)
                            || (wallView.getWall().getStartPoint().equals(point, 10)))) {
                        result.add(wallView.getWall());
                    }
                }
            }
        }

        return result;
    }

    /**
     * Same as the fixed-tolerance lookup, but the caller supplies the tolerance.
     */
    private ArrayList<Wall> getJoinWallPower(PointPredictive point, int power) {
        ArrayList<Wall> result = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child instanceof WallView) {
                WallView wallView = (WallView) child;
                if (isValidateWallView(wallView) && wallView.getVisibility() != GONE &&
                        (wallView.getWall().getEndPoint().equals(point, power) || (wallView.getWall().getStartPoint().equals(point, power)))) {
                    result.add(wallView.getWall());
                }
            }
        }

        return result;
    }

    /**
     * get overlay wall
     *
     * @param wall unit wall
     * @return list walls
     */
    private List<Wall> getOverlapWall(Wall wall) {
        List<Wall> result = new ArrayList<>();
        // A wall overlaps when both of its ends lie on this wall's line with zero tolerance.
        Line line = new Line(wall.getStartPoint(), wall.getEndPoint());

        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE && child instanceof WallView) {
                WallView wallView = (WallView) child;
                Wall curWall = wallView.getWall();
                if (isValidateWallView(wallView) && curWall.getIdWall() != wall.getIdWall()) {
                    if (FloatMathHelper.isContainsLinePoint(line, curWall.getStartPoint(), 0) &&
                            FloatMathHelper.isContainsLinePoint(line, curWall.getEndPoint(), 0)) {
                        // Arc walls that bend to opposite sides are not counted as overlapping. A
                        // straight wall keeps every match.
                        if (wall.getBend() == 0 || !(curWall.getBend() > 0 && wall.getBend() < 0 ||
                                curWall.getBend() < 0 && wall.getBend() > 0)) {
                            result.add(curWall);
                        }
                    }
                }
            }
        }

        return result;
    }

    private Wall getJoinWinDoorToWall(Wall wall, PointPredictive interCP1, PointPredictive interCP2, MarkerEnum markerTap) {
        // A null point is passed for the last argument.
        return getJoinWinDoorToWall(wall, interCP1, interCP2, markerTap, null);
    }
}
