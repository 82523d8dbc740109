/*
 * Handles drag and release events for one marker of a wall (first end, second end or middle) and
 * keeps that wall's three markers consistent with each other. onWallMarkerMove clamps the touch
 * point to the layout and can snap an end so the wall is vertical or horizontal. It then stores
 * the position on the WallMarkerView in units divided by the layout scale and refreshes the
 * dragged marker and its partners. After each event, the result of isArcOutside decides whether
 * scrollingMap moves the view and whether the layout is told through onWallMarkerMoved.
 */
package com.lansatec.predictive;

import android.graphics.RectF;
import android.view.View;

/**
 * Each instance is bound to one marker kind, and that kind picks the branch taken on every move.
 */
public class WallMarkerCallback implements WallMarkerTouchMoveListener.WallMarkerMoveCallback {

    private PredictiveLayout mParent;
    private MarkerEnum mMarkerEnum;

    public WallMarkerCallback(PredictiveLayout parent, MarkerEnum markerEnum) {
        this.mMarkerEnum = markerEnum;
        this.mParent = parent;
    }

    /**
     * Scrolling the map when the wall goes outside the bounds of the screen.
     * @param x marker x position in pixels
     * @param y marker y position in pixels
     */
    private void scrollingMap(double x, double y) {
        boolean isChangedX = false;
        boolean isChangedY = false;
        double coordX = x;
        double coordY = y;
        int scX = 0;
        int scY = 0;
        float scale = mParent.getScale();
        // Zone size is meters times getScaleZonePx. It is compared below with screen sizes divided
        // by scale.
        float currentZoneWidthMeter = (mParent.getModel().getZoneWidthMeters() * mParent.getScaleZonePx());
        float currentZoneHeightMeter = (mParent.getModel().getZoneHeightMeters() * mParent.getScaleZonePx());
        float creenWidth = (mParent.getPredictiveWidth() / scale);
        float screenHeight = (mParent.getPredictiveHeight() / scale);
        // Defaults to the current scroll, so an axis that needs no scrolling keeps its position in
        // the final scrollTo.
        scX = (int) mParent.getModel().getMainInterface().getScrollX(0);
        scY = (int) mParent.getModel().getMainInterface().getScrollY(0);
        // The threshold is two join radii: the marker must come closer than this to the visible
        // edge before the map moves.
        float length = WallMarkerView.getJoinRadius(mParent.getContext(), scale) * 2;

        // direct is +1 when the marker lies to the right of the layout centre and -1 otherwise,
        // which picks the edge to check.
        int direct = ((coordX / scale) > (mParent.getCenterX() / scale)) ? 1 : -1;
        // No scroll when half the screen already reaches past the zone edge on that side.
        if ((direct == 1 && ((creenWidth / 2) > (currentZoneWidthMeter - (mParent.getCenterX() / scale))))
                || (direct == -1 && ((creenWidth / 2) > (mParent.getCenterX() / scale)))) {
            isChangedX = false;
        } else {
            // The gap to the visible edge is half the screen plus direct times (centre minus
            // marker). For example, with half screen 200, centre 300 and marker 480, the gap is
            // 200 + (300 - 480) = 20; with a threshold of 30, the view scrolls one join radius to
            // the right.
            isChangedX = (((creenWidth / 2) + (direct * ((mParent.getCenterX() / scale) - (coordX / scale)))) < length);
            if (isChangedX) {
                scX = (int) (mParent.getModel().getMainInterface().getScrollX(0) + direct * (WallMarkerView.getJoinRadius(mParent.getContext(), scale)));
            }
        }
        // Applies the same test on the vertical axis.
        int directY = ((coordY / scale) > (mParent.getCenterY() / scale)) ? 1 : -1;
        if ((directY == 1 && ((screenHeight / 2) > (currentZoneHeightMeter - (mParent.getCenterY() / scale))))
                || (directY == -1 && ((screenHeight / 2) > (mParent.getCenterY() / scale)))) {
            isChangedY = false;
        } else {
            isChangedY = (((screenHeight / 2) + (directY * ((mParent.getCenterY() / scale) - (coordY / scale)))) < length);
            if (isChangedY) {
                scY = (int) (mParent.getModel().getMainInterface().getScrollY(0) + directY * (WallMarkerView.getJoinRadius(mParent.getContext(), scale)));
            }
        }

        // setCenterX and setCenterY receive the signed step of one join radius, and a single
        // scrollTo applies both axes.
        if (isChangedX || isChangedY) {
            if (isChangedX) {
                mParent.setCenterX(direct * (WallMarkerView.getJoinRadius(mParent.getContext(), scale)));
            }
            if (isChangedY) {
                mParent.setCenterY(directY * (WallMarkerView.getJoinRadius(mParent.getContext(), scale)));
            }
            mParent.getModel().getMainInterface().scrollTo(scX, scY);
        }
    }

    /**
     * Returns true for a view that is not a WallMarkerView, for a marker without marker points or
     * wall view, and for a straight wall (bend 0). For a bent wall, it returns what
     * FloatMathHelper.isArcWithinBounds gives for the visible area in scale-divided units. A true
     * result lets the move handler scroll and notify the layout.
     */
    private boolean isArcOutside(View v) {
        if (v instanceof WallMarkerView) {
            WallMarkerView wallMarkerView = (WallMarkerView) v;
            // check arc bents
            if ((wallMarkerView.getMarkerPoints() == null) || (wallMarkerView.getMarkerPoints().getWallView() == null)) {
                return true;
            }
            WallMarkerView first = wallMarkerView.getMarkerPoints().getWallView().getMarkerView(MarkerEnum.FIRST);
            WallMarkerView second = wallMarkerView.getMarkerPoints().getWallView().getMarkerView(MarkerEnum.SECOND);
            double r = (first.getMarkerPoints().getWallView().getWall().getBend());
            if (r == 0) {
                return true;
            }
            PointPredictive one = new PointPredictive(first.getInitialX(), first.getInitialY());
            PointPredictive two = new PointPredictive(second.getInitialX(), second.getInitialY());
            RectF screenRect = new RectF(
                    0,
                    0,
                    mParent.getWidth() / mParent.getScale(),
                    mParent.getHeight() / mParent.getScale());
            return FloatMathHelper.isArcWithinBounds(screenRect, one, two, r);
        }
        return true;
    }

    @Override
    public void onWallMarkerMove(View v, double x, double y, boolean up) {

        if (mParent == null) {
            return;
        }

        // A middle marker ignores moves while either end marker it references is being tapped.
        // Like the rest of this method, this relies on v being a WallMarkerView, and the cast
        // throws otherwise.
        if ((mMarkerEnum != MarkerEnum.NOMARKER) && (mMarkerEnum == MarkerEnum.MIDDLE)) {
            WallMarkerView[] arr = ((WallMarkerView) v).getReferenceMarker();
            if ((arr.length == 2) && ((arr[0].getIsActiveTap()) || (arr[1].getIsActiveTap()))) {
                return;
            }
        }

        // Points outside the layout are pulled back to the border before any other use.
        boolean outside = mParent.checkScreenBounds((float) x, (float) y);
        if (outside) {
            double[] tx = mParent.validBorderXY((float) x, (float) y);
            x = tx[0];
            y = tx[1];
        }

        float scale = mParent.getScale();

        // The opposite end stays fixed. getPointVerticalOrHorizontal works in scale-divided units,
        // so x and y are divided by scale for the call and multiplied back afterwards.
        if (mParent.isVerticalOrHorizontal() && (mMarkerEnum == MarkerEnum.FIRST || mMarkerEnum == MarkerEnum.SECOND)) {
            // snap the wall segment to vertical or horizontal

            Wall wall = ((WallMarkerView) v).getMarkerPoints().getWallView().getWall();
            PointPredictive fixedPoint;
            if (mMarkerEnum == MarkerEnum.FIRST) {
                fixedPoint = wall.getEndPoint();
            } else {
                fixedPoint = wall.getStartPoint();
            }

            PointPredictive resP = FloatMathHelper.getPointVerticalOrHorizontal(x / scale, y / scale, fixedPoint);

            x = (resP.getX() * (scale));
            y = (resP.getY() * (scale));
        }

        // The previously stored position, used below to measure how far a middle marker has moved.
        float initX = ((WallMarkerView) v).getInitialX();
        float initY = ((WallMarkerView) v).getInitialY();

        // On release, marker positions come from the wall's stored points rather than the release
        // coordinates. An end marker returns to its own endpoint, and a middle release realigns
        // both end markers to the wall's ends.
        if (up) {
            Wall wall = ((WallMarkerView) v).getMarkerPoints().getWallView().getWall();
            if (mMarkerEnum != MarkerEnum.MIDDLE) {
                PointPredictive markerPoint;
                if (mMarkerEnum == MarkerEnum.FIRST) {
                    markerPoint = wall.getStartPoint();
                } else {
                    markerPoint = wall.getEndPoint();
                }
                // put the released marker back onto the wall's own end point
                float x0 = markerPoint.getFX();
                float y0 = markerPoint.getFY();
                ((WallMarkerView) v).setInitialX(x0);
                ((WallMarkerView) v).setInitialY(y0);
            } else {
                WallMarkerView first = ((WallMarkerView) v).getMarkerPoints().getWallView().getMarkerView(MarkerEnum.FIRST);
                WallMarkerView second = ((WallMarkerView) v).getMarkerPoints().getWallView().getMarkerView(MarkerEnum.SECOND);
                first.setInitialX(wall.getStartPoint().getFX());
                first.setInitialY(wall.getStartPoint().getFY());
                first.refresh(scale);
                second.setInitialX(wall.getEndPoint().getFX());
                second.setInitialY(wall.getEndPoint().getFY());
                second.refresh(scale);
            }
        } else {
            // While either end of this wall is newly attached, a middle drag that stays within one
            // join radius of the stored position is ignored. The method returns before anything is
            // stored, refreshed or reported.
            if (this.mMarkerEnum == MarkerEnum.MIDDLE
                    && (((WallMarkerView) v).getMarkerPoints().getWallView().isNewAttachedFirst() ||
                    ((WallMarkerView) v).getMarkerPoints().getWallView().isNewAttachedSecond())
            ) {
                double length = WallMarkerView.getJoinRadius(mParent.getContext(), mParent.getScale());
                if (FloatMathHelper.getLengthLine(initX, initY, x / scale, y / scale) < length) {
                    return;
                }
            }
            ((WallMarkerView) v).setInitialX(((float) x) / scale);
            ((WallMarkerView) v).setInitialY(((float) y) / scale);
        }

        ((WallMarkerView) v).setActiveTapRadius(!up);
        ((WallMarkerView) v).refresh(scale);

        // Dragging an end recomputes the middle marker from the marker points. Dragging the middle
        // repositions both ends and the middle itself.
        if (!up) {
            if (mMarkerEnum != MarkerEnum.MIDDLE) {
                // an end marker moves the middle marker
                WallMarkerView mark = ((WallMarkerView) v).getMarkerPoints().getWallView().getMarkerView(MarkerEnum.MIDDLE);
                if (mark != null) {
                    ((WallMarkerView) v).getMarkerPoints().setMiddleMarkerXY();
                    float mX = ((WallMarkerView) v).getMarkerPoints().getMiddleMarkerX();
                    float mY = ((WallMarkerView) v).getMarkerPoints().getMiddleMarkerY();
                    mark.setInitialX(mX);
                    mark.setInitialY(mY);
                    mark.refresh(scale);
                }
            } else {
                // cw, ccw, arch moves #one or #two

                WallMarkerView marker1 = ((WallMarkerView) v).getMarkerPoints().getWallView().getMarkerView(MarkerEnum.FIRST);
                WallMarkerView marker2 = ((WallMarkerView) v).getMarkerPoints().getWallView().getMarkerView(MarkerEnum.SECOND);
                if (marker1 != null && marker2 != null) {
                    Wall wall = ((WallMarkerView) v).getMarkerPoints().getWallView().getWall();
                    // A straight wall supplies one rotation angle in element 0; a bent wall
                    // replaces the array with the values from getRadiansRotationWallArc.
                    double[] rotation = new double[2];
                    double originalLen;
                    if (wall.getBend() == 0) {
                        // line
                        rotation[0] = (((WallMarkerView) v).getRadiansRotationWallLine());
                        originalLen = (((WallMarkerView) v).getOriginalLen());
                    } else {
                        // arc
                        rotation = (((WallMarkerView) v).getRadiansRotationWallArc());
                        originalLen = (((WallMarkerView) v).getOriginalLen());
                    }
                    // Slots 0 and 1 hold the new end points and slot 2 the new middle point. The
                    // end markers keep their current positions unless both ends are non-null, and
                    // the middle marker moves only when slot 2 is non-null.
                    PointPredictive[] pt = mParent.calculateEndPointsFromCenterLengthAndAngle(
                            x, y,
                            originalLen,
                            scale,
                            wall.getBend(),
                            rotation);

                    float x1 = marker1.getInitialX();
                    float y1 = marker1.getInitialY();
                    float x2 = marker2.getInitialX();
                    float y2 = marker2.getInitialY();
                    if ((pt[0] != null) && (pt[1] != null)) {
                        x1 = pt[0].getFX();
                        y1 = pt[0].getFY();
                        x2 = pt[1].getFX();
                        y2 = pt[1].getFY();
                    }

                    if (pt[2] != null) {
                        float x0 = pt[2].getFX();
                        float y0 = pt[2].getFY();
                        ((WallMarkerView) v).setInitialX(x0);
                        ((WallMarkerView) v).setInitialY(y0);
                        ((WallMarkerView) v).refresh(scale);
                    }

                    marker1.setInitialX(x1);
                    marker1.setInitialY(y1);
                    marker1.refresh(scale);

                    marker2.setInitialX(x2);
                    marker2.setInitialY(y2);
                    marker2.refresh(scale);
                }
            }
        }
        // for WallView, arc line bents check
        boolean outArc = isArcOutside(v);

        // scrolling map - if wall marker outside bounds
        if (outArc) {
            // Both drag and release notify the layout only when isArcOutside returned true. Only a
            // drag also scrolls, and it scrolls before notifying.
            if (!up) {
                scrollingMap(x, y);
                mParent.onWallMarkerMoved(mMarkerEnum, up, (float) x, (float) y);
            } else { // check only
                mParent.onWallMarkerMoved(mMarkerEnum, up, (float) x, (float) y);
            }
        }
    }
}
