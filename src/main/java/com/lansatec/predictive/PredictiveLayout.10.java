package com.lansatec.predictive;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class PredictiveLayout extends ViewGroup implements Model.DataUpdateListener{

    private Context mContext;
    private Model mModel;
    private Report report;
    private float centerX;
    private float centerY;
    private float centerXNextNewWall;
    private float centerYNextNewWall;
    private WallTapListener mWallTapListener;
    private Path currentSelectedWall;

    private float mZoom;

    private WallView mViewActive;
    private WallType currentAddedObjectType;
    private ModeWall modeWall;

    private enum ModeWall {SHOW, EDITE, MARKER}
    private PointPredictive startPoint;
    private PointPredictive endPoint;



    public interface WallTapListener {
        void onWallTap(View view, float x, float y);
    }

    /**
     * Hit-tests a tap, in unzoomed model coordinates, against an outline built around the wall. A
     * straight wall gets a four-corner band. A bent wall gets a band made of two arcs.
     */
    boolean checkPointInsideWall(Wall wall, float px, float py, float pWidth) {
    Path path = new Path();
    // Use the minimal tap width only when the zoomed wall is thinner than it
    float width = Utils.dpToPx(mContext, pWidth);
    // The minimum tap width is in pixels and is compared with the wall width after zoom. When the
    // zoomed wall is at least that wide, the wall's own width is used instead.
    if (!(wall.getWidth() * mZoom < width)) {
        width = wall.getWidth();
    }
    if (wall.getBend() == 0) {
        PointPredictive pip1 = wall.getStartPoint();
        PointPredictive pip2 = wall.getEndPoint();
        PointPredictive fip4 = FloatMathHelper.proportionOutOfSegment(pip1, pip2, width / 2);
        PointPredictive fip3 = FloatMathHelper.proportionOutOfSegment(wall.getEndPoint(), wall.getStartPoint(), width / 2);
        double alpha = FloatMathHelper.getAngleAxisX(wall.getStartPoint(), wall.getEndPoint());

        // The offset runs perpendicular to the wall, and its full width is applied on each side,
        // so the band is twice the width across. For an angle of 0 (a horizontal wall), fvx is 0
        // and fvy equals the width, so the corners sit one width above and one width below the
        // axis.
        double fvx = (Math.sin(alpha) * width);
        double fvy = (Math.cos(alpha) * width);

        float x0 = (float) (fip3.getX() + fvx);
        float y0 = (float) (fip3.getY() - fvy);
        float x1 = (float) (fip3.getX() - fvx);
        float y1 = (float) (fip3.getY() + fvy);
        float x2 = (float) (fip4.getX() - fvx);
        float y2 = (float) (fip4.getY() + fvy);
        float x3 = (float) (fip4.getX() + fvx);
        float y3 = (float) (fip4.getY() - fvy);

        path.moveTo(x0, y0);
        path.lineTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(x3, y3);
        path.close();


    } else {
        PointPredictive pip1 = wall.getStartPoint();
        PointPredictive pip2 = wall.getEndPoint();

        PointPredictive cirlePP = FloatMathHelper.getCenterBendLine(wall.getWallRect());
        PointPredictive cirlePP1;
        PointPredictive cirlePP2;
        // The sign of the bend decides which end is pulled back by half the width and which is
        // pushed out. Swapping the signs moves the band onto the wrong side of the curve.
        if (wall.getBend() > 0) {
            cirlePP1 = FloatMathHelper.getPointArc(cirlePP, pip1, -width / 2);
            cirlePP2 = FloatMathHelper.getPointArc(cirlePP, pip2, width / 2);
        } else {
            cirlePP1 = FloatMathHelper.getPointArc(cirlePP, pip1, width / 2);
            cirlePP2 = FloatMathHelper.getPointArc(cirlePP, pip2, -width / 2);
        }
        double alpha = FloatMathHelper.getAngleAxisX(cirlePP1, cirlePP2) + (Math.PI / 2) - (wall.getBend() / 2);

        double fvx = Math.cos(alpha) * width;
        double fvy = Math.sin(alpha) * width;


        PointPredictive x0 = new PointPredictive(cirlePP1.getX() - fvx, cirlePP1.getY() - fvy);
        PointPredictive x1 = new PointPredictive(cirlePP1.getX() + fvx, cirlePP1.getY() + fvy);

        if (wall.getParamArcs() != null && wall.getParamArcs().length >= 2) {
            // Each arc starts 10 degrees early and sweeps 20 degrees further, so taps just past
            // either end of a bent wall still count. The second arcTo joins the first with a
            // straight line, and close() turns the two arcs into one band. With fewer than two
            // arcs the path stays empty and the test always fails.
            path.arcTo(wall.getRectArcFromBend(cirlePP, x0), wall.getParamArcs()[0].getStartAngle() - 10, wall.getParamArcs()[0].getSweepAngle() + 20);
            path.arcTo(wall.getRectArcFromBend(cirlePP, x1), wall.getParamArcs()[1].getStartAngle() - 10, wall.getParamArcs()[1].getSweepAngle() + 20);
        }
        path.close();
    }
    Region pathRegion = new Region();
    RectF ovals = new RectF();
    path.computeBounds(ovals, true);
    Matrix matrix = new Matrix();
    path.transform(matrix);

    // Region.setPath needs a clip region, and the path's own bounds are used for it. The (int)
    // casts truncate those bounds.
    pathRegion.setPath(path, new Region((int) ovals.left, (int) ovals.top, (int) ovals.right, (int) ovals.bottom));
    // The tap is tested in whole model units because the coordinates are truncated to int. On a
    // hit, the outline is kept in currentSelectedWall as a side effect.
    boolean checkInside = pathRegion.contains((int) px, (int) py);

    if (checkInside) {
        currentSelectedWall = path;
        return true;
    }
    return false;
}
    /**
     * Returns NOMARKER when the view or its marker points are null.
     */
    private MarkerEnum checkPointInsideMark(WallView view, float x, float y) {
        MarkerEnum markerEnum = MarkerEnum.NOMARKER;

        if (view != null && view.getMarkerPoints() != null) {
            markerEnum = view.getMarkerPoints().checkPointInside(x, y);
        }

        return markerEnum;
    }
    /**
     * A null rectangle counts as a miss.
     */
    private boolean checkPointInsideWall(WallRect wallRect, double x, double y) {
        if (wallRect != null) {
            return wallRect.checkPointInside(x, y);
        }

        return false;
    }
    /**
     * Returns the views under the tap, nearest wall first.
     */
    private ArrayList<View> getViewFromTap(float x, float y) {
        ArrayList<View> mFromTapsList = new ArrayList<>();

        WallView wallView = getWallViewActive();

        // A marker of the active wall under the tap takes priority. Only that marker view is
        // returned, and walls are not tested at all.
        if (wallView != null) {
            MarkerEnum markerTap = checkPointInsideMark(wallView, x, y);
            if (markerTap != MarkerEnum.NOMARKER) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (child instanceof WallMarkerView) {
                        if (((WallMarkerView) child).getMarkerEnum() == markerTap) {
                            mFromTapsList.add(child);
                            return mFromTapsList;
                        }
                    }
                }
            }

        }
        // Keyed by distance from the tap to the wall's line. Two walls at exactly the same
        // distance share one key, so only the later one is kept.
        Map<Double, View> listWall = new HashMap<>();

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            if (child instanceof WallView) {
                WallView childWallView = (WallView) child;
                if (childWallView.getWall() == null) {
                    continue;
                }
                Wall wall = childWallView.getWall();
                //Get distance of tap to wall center line
                if (checkPointInsideWall(wall, x, y)) {
                    FloatMathHelper.ResultDistance ResultDistance = FloatMathHelper.calculateDistance(x, y, wall.getStartPoint().getX(), wall.getStartPoint().getY(), wall.getEndPoint().getX(), wall.getEndPoint().getY());
                    listWall.put(ResultDistance.getDistance(), child);
                }
            }
        }
        // The fallback runs only when no wall was hit directly. It considers only bent walls and
        // adds at most one, the one nearest the tap.
        if (listWall.isEmpty()) {
            // Double.MAX_VALUE marks that no bent wall has matched yet. It is checked again after
            // the loop.
            FloatMathHelper.ResultDistance minDistance = new FloatMathHelper.ResultDistance(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                if (child instanceof WallView) {
                    WallView childWallView = (WallView) child;
                    if (childWallView.getWall() == null) {
                        continue;
                    }
                    Wall wall = childWallView.getWall();
                    if (wall.getBend() == 0) {
                        continue;
                    }
                    Path path = new Path();
                    ParamArc[] listArc = wall.getParamArcs();
                    for (ParamArc arc : listArc) {
                        path.arcTo(arc.getRectArc(), arc.getStartAngle(), arc.getSweepAngle());
                    }
                    for (PointPredictive pip : wall.getPathPointBackground()) {
                        if (pip.isMovePath()) {
                            path.moveTo(pip.getFX(), pip.getFY());
                        } else {
                            path.lineTo(pip.getFX(), pip.getFY());
                        }
                    }
                    path.close();

                    Region pathRegion = new Region();
                    RectF ovals = new RectF();
                    path.computeBounds(ovals, true);
                    Matrix matrix = new Matrix();
                    path.transform(matrix);
                    pathRegion.setPath(path, new Region((int) ovals.left, (int) ovals.top, (int) ovals.right, (int) ovals.bottom));
                    PointPredictive pipCenter = wall.getRelationPoint(new PointPredictive((double) x, (double) y));
                    if (pathRegion.contains((int) pipCenter.getX(), (int) pipCenter.getY())) {
                        FloatMathHelper.ResultDistance ResultDistance = FloatMathHelper.calculateDistance(x, y, wall.getStartPoint().getX(), wall.getStartPoint().getY(), wall.getEndPoint().getX(), wall.getEndPoint().getY());
                        if (ResultDistance.getDistance() < minDistance.getDistance()) {
                            ResultDistance.setIdWall(wall.getIdWall());
                            minDistance = ResultDistance;
                        }
                    }
                }
            }
            if (minDistance.getDistance() != Double.MAX_VALUE) {
                Wall wall = getWallById(minDistance.getIdWall());
                View child = wall.getWallView();
                if (child != null) {
                    listWall.put(minDistance.getDistance(), child);
                }
            }

        }
        // TreeMap orders the entries by ascending distance, so the nearest wall comes first.
        Map<Double, View> map = new TreeMap<>(listWall);

        for (View view : map.values()) {
            mFromTapsList.add(view);
        }

        return mFromTapsList;
    }
    /**
     * Returns the squared distance between two points.
     */
    private double distanceSquared(PointPredictive point1, PointPredictive point2) {
        double x1 = point1.getX();
        double y1 = point1.getY();
        double x2 = point2.getX();
        double y2 = point2.getY();
        double deltaX = x1 - x2;
        double deltaY = y1 - y2;

        return (deltaX * deltaX + deltaY * deltaY);
    }
    private double distanceSquared(PointPredictive point1, double x2, double y2) {
        return distanceSquared(point1, new PointPredictive(x2, y2));
    }
    /**
     * Returns true and deactivates the wall only when the tap lies outside all of its markers. A
     * tap on a marker keeps the wall active and returns false.
     */
    private boolean removeMarkers(WallView wallView, float x, float y) {

        if (wallView != null && wallView.isActive() && (wallView.getMarkerPoints() != null)) {
            if (wallView.getMarkerPoints().checkPointInside(x, y) == MarkerEnum.NOMARKER) {
                wallView.setActive(false);
                mModel.getWallMarkersModel().removeMarker(wallView);
                wallView.setStatusView(WallView.StatusView.WAIT_LONG_TAP);
                return true;
            }
        }
        return false;
    }
    private void removeMarkers(WallView wallView) {
        // Passes a point far outside the drawing so that the marker test misses. This deactivates
        // an active wall that has markers.
        removeMarkers(wallView, -10000000, -10000000);
    }
    public boolean isViewFromTap(float x, float y) {
        // Screen coordinates are divided by zoom to get model coordinates. processHit instead
        // expects coordinates that are already unzoomed.
        ArrayList<View> listView = getViewFromTap(x / mZoom, y / mZoom);
        boolean isFrom = !listView.isEmpty();

        return isFrom;
    }
    public boolean isViewFromTap(float x, float y, Wall newWall) {


        ArrayList<View> listView = getViewFromTap(x / mZoom, y / mZoom);
        for (View child : listView) {
            if (child instanceof WallView) {
                WallView wallView = (WallView) child;
                if (newWall != null && wallView.getWall().getIdWall() == newWall.getIdWall()) {
                    return true;
                }
            }
            if (child instanceof WallMarkerView) {
                WallMarkerView wallMarkerView = (WallMarkerView) child;
                if (wallMarkerView.getMarkerPoints() != null && wallMarkerView.getMarkerPoints().getWallView() != null && wallMarkerView.getMarkerPoints().getWallView().getWall() != null) {
                    if (newWall != null && wallMarkerView.getMarkerPoints().getWallView().getWall().getIdWall() == newWall.getIdWall()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Process tap on wall
     */
    public void processHit(float x, float y) {
        ArrayList<View> listView = getViewFromTap(x, y);
        WallView wallView = getWallViewActive();
        boolean canSelectView;
        // With an active wall, a new selection is allowed only if the tap missed that wall's
        // markers. With no active wall, selection is always allowed.
        if (wallView != null) {
            canSelectView = removeMarkers(wallView, x, y);
        } else {
            canSelectView = true;
        }
        if (canSelectView) {

            // Only the first WallView in the list, which is the nearest, is passed to the
            // listener. With no listener set, nothing is selected.
            for (View child : listView) {
                if (child != null && child instanceof WallView) {
                    if (mWallTapListener != null) {

                        // A zero zoom is replaced with 0.01 before the listener runs, so later
                        // reads of mZoom do not see 0.
                        if (mZoom == 0) {
                            mZoom = 0.01f;
                        }
                        mWallTapListener.onWallTap(child, x, y);
                        return;
                    }
                }


            }
        }

    }
    /**
     * remove Views
     */
    @Override
    public void removeView(View child) {
        super.removeView(child);
        // Removing any child returns the layout to SHOW mode.
        modeWall = ModeWall.SHOW;
    }

    /**
     * ViewGroup drawing routines.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Child bounds are computed here in zoomed pixels and stored in LayoutParamsFloat.
        // onLayout then applies them.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        for (int ii = 0; ii < getChildCount(); ii++) {
            final View child = getChildAt(ii);
            if (child.getVisibility() == GONE) continue;


            if (child instanceof WallView || child instanceof WallMarkerView || child instanceof RouterView) {
                LayoutParamsFloat fMarginLayoutParams = (LayoutParamsFloat) child.getLayoutParams();
                float mDiagonalLeft = 0;
                float mDiagonalTop = 0;

                if (fMarginLayoutParams.anchorX != null) {
                    mDiagonalLeft = fMarginLayoutParams.anchorX;
                }
                if (fMarginLayoutParams.anchorY != null) {
                    mDiagonalTop = fMarginLayoutParams.anchorY;
                }

                if (child instanceof WallView) {
                    Wall wall = ((WallView) child).getWall();
                    WallRect wallRect = wall.getWallRect();
                    fMarginLayoutParams.mLeft = (float) wallRect.getLeftTop().getX() * mZoom;
                    fMarginLayoutParams.mTop = (float) wallRect.getLeftTop().getY() * mZoom;
                    fMarginLayoutParams.mRight = (float) wallRect.getRightBottom().getX() * mZoom;
                    fMarginLayoutParams.mBottom = (float) wallRect.getRightBottom().getY() * mZoom;


                } else if (child instanceof WallMarkerView) {
                    WallMarkerView wallMarkerView = (WallMarkerView) child;

                    if (wallMarkerView.getMarkerEnum() == MarkerEnum.MIDDLE) {
                        float x = wallMarkerView.getInitialX();
                        float y = wallMarkerView.getInitialY();

                        float radius = wallMarkerView.getTapRadius(mContext, mZoom);
                        Wall wall = wallMarkerView.getMarkerPoints().getWallView().getWall();
                        float myX;
                        float myY;
                        float myW;
                        float myH;
                        if (wall.getBend() != 0) {
                            PointPredictive middleWallPoint = FloatMathHelper.getMiddleLine(wall.getStartPoint(), wall.getEndPoint());
                            myX = x;
                            myY = y;
                            PointPredictive middlePoint = new PointPredictive(myX, myY);
                            // For a bent wall, the half height is the distance from the marker to
                            // the chord's midpoint. The half width is half of the length plus the
                            // wall width.
                            myH = (float) FloatMathHelper.getLengthLine(middlePoint, middleWallPoint);
                            myW = (wall.getLenWall() + wall.getWidth()) / 2;
                            fMarginLayoutParams.mLeft = (x - myW) * mZoom;
                            fMarginLayoutParams.mTop = (y - myH) * mZoom;
                            fMarginLayoutParams.mRight = (x + myW) * mZoom;
                            fMarginLayoutParams.mBottom = (y + myH) * mZoom;


                        } else {

                            float width = wallMarkerView.getDefaultRadius(mContext, mZoom);
                            // A straight middle marker is one default radius tall, or half the
                            // wall width when the wall is wider than that.
                            if (wall.getWidth() > width) {
                                width = wall.getWidth() / 2;
                            }


                            // The box leaves one tap radius free at each end for the end markers.
                            // For lenWall 200 and radius 10, myW is 90, so the box is 180 long and
                            // 10 remains at each end.
                            myW = ((wall.getLenWall() - radius * 2) / 2);
                            myH = width;
                            fMarginLayoutParams.mLeft = (x - myW) * mZoom;
                            fMarginLayoutParams.mTop = (y - myH) * mZoom;
                            fMarginLayoutParams.mRight = (x + myW) * mZoom;
                            fMarginLayoutParams.mBottom = (y + myH) * mZoom;

                        }

                    } else {
                        float radius = wallMarkerView.getTapRadius(mContext, mZoom);
                        float x = wallMarkerView.getInitialX();
                        float y = wallMarkerView.getInitialY();
                        fMarginLayoutParams.mLeft = (x - radius) * mZoom;
                        fMarginLayoutParams.mTop = (y - radius) * mZoom;
                        fMarginLayoutParams.mRight = (x + radius) * mZoom;
                        fMarginLayoutParams.mBottom = (y + radius) * mZoom;

                    }


                } else if (child instanceof RouterView) {
                    RouterView routerView = (RouterView) child;
                    Router router = routerView.getRouter();
                    int measuredWidth = child.getMeasuredWidth();
                    int measuredHeight = child.getMeasuredHeight();

                    // The diagram radius is added after scaling, so a router's box does not grow
                    // with zoom.
                    float minus = routerView.getRadiusDiagram();
                    float plus = routerView.getRadiusDiagram();
                    fMarginLayoutParams.mLeft = router.getX() * mZoom - minus;
                    fMarginLayoutParams.mTop = router.getY() * mZoom - minus;
                    fMarginLayoutParams.mRight = router.getX() * mZoom + plus;
                    fMarginLayoutParams.mBottom = router.getY() * mZoom + plus;

                }
            }
        }
        // The layout takes the sizes from the measure specs as given, whatever the children need.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The active view is drawn after all the others so that it appears on top.
        if (mViewActive != null) {
            for (int ii = 0; ii < getChildCount(); ii++) {
                final View child = getChildAt(ii);
                if (child.getVisibility() == GONE) continue;
                if (child == mViewActive) continue;

                drawChild(canvas, child, getDrawingTime());
            }
            if (mViewActive.getVisibility() != GONE) {
                drawChild(canvas, mViewActive, getDrawingTime());

            }
        } else {
            super.dispatchDraw(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int ii = 0; ii < getChildCount(); ii++) {
            final View child = getChildAt(ii);
            if (child.getVisibility() == GONE) continue;
            LayoutParamsFloat fMarginLayoutParams = (LayoutParamsFloat) child.getLayoutParams();
            // The (int) cast drops any fraction left after rounding, so a bound of 10.7 lays out
            // at 10.
            child.layout((int) FloatMathHelper.round(fMarginLayoutParams.mLeft, 4),
                    (int) FloatMathHelper.round(fMarginLayoutParams.mTop, 4),
                    (int) FloatMathHelper.round(fMarginLayoutParams.mRight, 4),
                    (int) FloatMathHelper.round(fMarginLayoutParams.mBottom, 4));
            // Walls and markers are refreshed with the current zoom after they are placed. Routers
            // are refreshed without it.
            if (child instanceof WallView) {
                WallView wallView = (WallView) child;
                wallView.refresh(mZoom);
            } else if (child instanceof WallMarkerView) {
                WallMarkerView wallMarkerView = (WallMarkerView) child;
                wallMarkerView.refresh(mZoom);
            } else if (child instanceof RouterView) {
                RouterView routerView = (RouterView) child;
                routerView.refresh();
            }
        }

    }

    @Override
    protected LayoutParamsFloat generateDefaultLayoutParams() {
        return new LayoutParamsFloat(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams lp) {
        // Any LayoutParams is accepted here, but onMeasure casts the params of walls, markers and
        // routers to LayoutParamsFloat.
        return lp instanceof LayoutParams;
    }

    @Override
    protected LayoutParamsFloat generateLayoutParams(LayoutParams lp) {
        return new LayoutParamsFloat(lp);
    }

    /*   Listeners methods   *
     */

    @Override
    public void onDataUpdate(ArrayList<Wall> walls, ArrayList<Router> routers, Report report, float width, float height, float measurement, String errorText) {
        // Only the report is kept; the other arguments are ignored here.
        this.report = report;


    }




    private void initCenterNextNewWall() {
        centerXNextNewWall = centerX;
        centerYNextNewWall = centerY;
    }


    /**
     * Sets the center outright rather than adding to it. It also moves the next new wall's center
     * there and clears the pending object type.
     */
    public void doScroll(float distanceX, float distanceY) {
        this.centerX = distanceX * mZoom;
        this.centerY = distanceY * mZoom;
        initCenterNextNewWall();
        currentAddedObjectType = WallType.NONE;
    }

    public float getCenterX() {
        return this.centerX;
    }

    public float getCenterY() {
        return this.centerY;
    }

    /**
     * Adds to the current center rather than replacing it.
     */
    public void setCenterX(float centerX) {
        this.centerX = this.centerX + centerX;

    }

    public void setCenterY(float centerY) {
        this.centerY = this.centerY + centerY;
    }



    public void onSingleTapConfirmed(float x, float y) {
        // Taps are ignored while the layout is read-only or in EDITE mode.
        if (!(mModel.getMainInterface().isPredictiveLayoutReadonly())) {

            if (modeWall != ModeWall.EDITE) {
                processHit(x / mZoom, y / mZoom);
                mViewActive = getWallViewActive();

                if (mViewActive == null) {
                    modeWall = ModeWall.SHOW;
                } else {
                    // MARKER mode applies whenever a wall stays active after the hit.
                    modeWall = ModeWall.MARKER;
                }
                requestLayout();
            }
        }
    }


    /**
     * Returns true when the point is off the view. The edges count as inside, so on a view 1080
     * wide, x = 1080 is inside and 1080.5 is outside.
     */
    public boolean checkScreenBounds(double posX, double posY) {
        if (posX < 0) {

            return true;
        }
        if (posY < 0) {

            return true;
        }
        if (posX > getWidth()) {

            return true;
        }
        if (posY > getHeight()) {

            return true;
        }

        return false;
    }

    /**
     * Clamps each coordinate into the view. On a 1080x1920 view, (-5, 2000) becomes (0, 1920).
     */
    public double[] validBorderXY(double posX, double posY) {
        if (posX < 0) {
            posX = 0;
        }
        if (posX > getWidth()) {
            posX = getWidth();
        }
        if (posY < 0) {
            posY = 0;
        }
        if (posY > getHeight()) {
            posY = getHeight();
        }
        return new double[]{posX, posY};
    }

    public boolean checkWallMarkerMovePossibilities(MarkerEnum markerEnum, float x, float y) {
        // Bounds are checked in screen coordinates before the division by zoom. The middle marker
        // skips this check because it moves both ends.
        if (markerEnum != MarkerEnum.MIDDLE) {
            if (checkScreenBounds(x, y)) {
                System.out.println("---------checkWallMarkerMovePossibilities checkScreenBounds x = " + x + " y = " + y);
                return false;
            }
        }
        x = x / mZoom;
        y = y / mZoom;

        // Returns true when there is no active wall, no marker points, or no marker.
        WallView wallView = getWallViewActive();
        if (wallView != null) {
            if (wallView.getMarkerPoints() != null) {
                if (markerEnum != MarkerEnum.NOMARKER) {
                    float x0 = 0;
                    float y0 = 0;

                    if (markerEnum == MarkerEnum.FIRST) {
                        x0 = wallView.getMarkerView(MarkerEnum.SECOND).getInitialX();
                        y0 = wallView.getMarkerView(MarkerEnum.SECOND).getInitialY();
                    } else if (markerEnum == MarkerEnum.SECOND) {
                        x0 = wallView.getMarkerView(MarkerEnum.FIRST).getInitialX();
                        y0 = wallView.getMarkerView(MarkerEnum.FIRST).getInitialY();
                    }
                    float lenWall;
                    if (markerEnum == MarkerEnum.MIDDLE) {
                        // Marker positions are model coordinates, so they are scaled back to
                        // screen before the bounds check. Both ends must stay on screen.
                        float x1 = wallView.getMarkerView(MarkerEnum.FIRST).getInitialX() * mZoom;
                        float y1 = wallView.getMarkerView(MarkerEnum.FIRST).getInitialY() * mZoom;
                        if (checkScreenBounds(x1, y1)) {
                            return false;
                        }
                        float x2 = wallView.getMarkerView(MarkerEnum.SECOND).getInitialX() * mZoom;
                        float y2 = wallView.getMarkerView(MarkerEnum.SECOND).getInitialY() * mZoom;
                        if (checkScreenBounds(x2, y2)) {
                            return false;
                        }
                        lenWall = wallView.getWall().getLenWall();
                    } else {
                        // An end marker's move is measured from the opposite end to the new point.
                        // A move that would make the wall too short is rejected.
                        lenWall = (float) FloatMathHelper.getLengthLine(x0, y0, x, y);
                    }
                    if (FloatMathHelper.isMinLenWall(lenWall, getScaleZonePx())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }



}
