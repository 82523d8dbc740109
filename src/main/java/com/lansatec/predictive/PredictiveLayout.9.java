package com.lansatec.predictive;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * ViewGroup holding wall, router and marker views. The wall searches below scan the children in
 * child order, so the first matching view wins.
 */
public class PredictiveLayout extends ViewGroup implements Model.DataUpdateListener{

    private Model mModel;
    private float mMaxZoom;
    private float mZoom;
    private Context mContext;
    private WallMaterials wallMaterials;

    private WallTapListener mWallTapListener;
    private Report report;
    private boolean isVerticalOrHorizontal;

    /**
     * Finds the wall that a window or door on the given wall attaches to. FIRST and SECOND search
     * from one end; a non-null point replaces that end's coordinates. MIDDLE checks both ends. The
     * search may move winDoorStart and winDoorEnd onto the wall it finds.
     */
    private Wall getJoinWinDoorToWall(Wall wall, PointPredictive winDoorStart, PointPredictive winDoorEnd,
                                      MarkerEnum position, PointPredictive point) {
        if (wall == null)
            return null;
        double xTemp = wall.getStartPoint().getX();
        double yTemp = wall.getStartPoint().getY();
        double locWinDoorXTemp = wall.getEndPoint().getX();
        double locWinDoorYTemp = wall.getEndPoint().getY();

        if (position == MarkerEnum.FIRST&&point!=null) {
            xTemp = point.getX();
            yTemp = point.getY();
        }
        if (position == MarkerEnum.SECOND&&point!=null) {
            locWinDoorXTemp = point.getX();
            locWinDoorYTemp = point.getY();
        }

        // A MIDDLE result is non-null only when both ends resolve to the same wall, or when no
        // wall is found at the start and the SECOND lookup finds one.
        if (position == MarkerEnum.MIDDLE) {
            Wall wallAtStart = getJoinWinDoorToWall(wall, winDoorStart, winDoorEnd, MarkerEnum.FIRST);
            if (wallAtStart == null)
                return getJoinWinDoorToWall(wall, winDoorStart, winDoorEnd, MarkerEnum.SECOND);
            // A neighbour that already has an end point on the window or door ends is discarded,
            // so an existing corner is not counted as an attachment.
            if (wallAtStart.getStartPoint().equals(winDoorStart) || wallAtStart.getEndPoint().equals(winDoorStart)
                    || wallAtStart.getStartPoint().equals(winDoorEnd) || wallAtStart.getEndPoint().equals(winDoorEnd))
                wallAtStart = null;
            Wall wallAtEnd = getJoinWinDoorToWall(wall, winDoorStart, winDoorEnd, MarkerEnum.SECOND);
            if (wallAtEnd!=null)
            if (wallAtEnd.getStartPoint().equals(winDoorStart) || wallAtEnd.getEndPoint().equals(winDoorStart)
                    || wallAtEnd.getStartPoint().equals(winDoorEnd) || wallAtEnd.getEndPoint().equals(winDoorEnd))
                wallAtEnd = null;
            // If the ends resolve to different walls, or the end finds none, the result is null.
            if (wallAtEnd == null || (wallAtStart == wallAtEnd)) {
                return wallAtEnd;
            }
            return null;
        }

        return getJoinAxisOfWallToWall(new PointPredictive(xTemp, yTemp), new PointPredictive(locWinDoorXTemp, locWinDoorYTemp),
                wall.getIdWall(), winDoorStart, winDoorEnd, position);
    }

    /**
     * Returns the first straight, visible, non-rack wall whose rectangle contains mStart (FIRST or
     * MIDDLE) or mEnd (SECOND or MIDDLE). As a side effect, winDorStart and winDorEnd are set to
     * the nearest point on that candidate.
     */
    private Wall getJoinAxisOfWallToWall(PointPredictive mStart, PointPredictive mEnd, int idWall, PointPredictive winDorStart,
                                         PointPredictive winDorEnd, MarkerEnum position) {

        Wall exclusionWall = getWallById(idWall);
        if (exclusionWall == null)
            return null;
        ArrayList<Wall> forEachList = new ArrayList<>();
        PointPredictive jWallStart = null;
        // MIDDLE leaves jWallStart null, so in that case walls joined to the excluded wall are not
        // skipped.
        if (position == MarkerEnum.FIRST)
            jWallStart = exclusionWall.getStartPoint();
        else if (position == MarkerEnum.SECOND)
            jWallStart = exclusionWall.getEndPoint();

        if (jWallStart != null)
            if (exclusionWall.getJoinWalls().get(jWallStart) != null)
                for (Wall jwall : exclusionWall.getJoinWalls().get(jWallStart)) {
                    forEachList.add(jwall);
                }

        for (int i = 0; i < this.getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            if (!(child instanceof WallView))
                continue;

            WallView wallView = (WallView) child;
            if (!isValidateWallView(wallView))
                continue;
            if(wallView.getWall().getBend()!=0)
                continue;
            Wall wallInlist = wallView.getWall();
            if (wallInlist.getIdWall() == exclusionWall.getIdWall())
                continue;
            // Walls already joined at the chosen end are skipped so the search does not return the
            // wall's own corner neighbour.
            if (forEachList.contains(wallInlist))
                continue;


            boolean isStartInDirection = false;
            boolean isEndInDirection = false;

            if (position == MarkerEnum.FIRST || position == MarkerEnum.MIDDLE) {
                if (checkPointInsideWall(wallInlist.getWallRect(), mStart.getX(), mStart.getY())) {
                    isStartInDirection = true;
                    FloatMathHelper.ResultDistance rt = FloatMathHelper.calculateDistance(mStart.getX(), mStart.getY(),
                            wallInlist.getStartPoint().getX(), wallInlist.getStartPoint().getY(), wallInlist.getEndPoint().getX(),
                            wallInlist.getEndPoint().getY());
                    // The point objects are written before the candidate can still be rejected at
                    // the checks below, so they may hold the projection onto a wall that is not
                    // returned.
                    winDorStart.setX(rt.getNearestX());
                    winDorStart.setY(rt.getNearestY());
                }
            }

            if (position == MarkerEnum.SECOND || position == MarkerEnum.MIDDLE) {
                if (checkPointInsideWall(wallInlist.getWallRect(), mEnd.getX(), mEnd.getY())) {
                    isEndInDirection = true;
                    FloatMathHelper.ResultDistance rt = FloatMathHelper.calculateDistance(mEnd.getX(), mEnd.getY(),
                            wallInlist.getStartPoint().getX(), wallInlist.getStartPoint().getY(), wallInlist.getEndPoint().getX(),
                            wallInlist.getEndPoint().getY());
                    winDorEnd.setX(rt.getNearestX());
                    winDorEnd.setY(rt.getNearestY());
                }
            }

            if (!(isStartInDirection || isEndInDirection))
                continue;

            // When both ends fall inside a candidate that is shorter than the excluded wall, that
            // candidate is skipped.
            if (isStartInDirection && isEndInDirection
                    &&(wallView.getWall().getLenWall() < exclusionWall.getLenWall()))
                continue;
            return wallView.getWall();
        }

        return null;
    }

    /**
     * Rack walls and views without a wall take no part in any join or snap search.
     */
    private boolean isValidateWallView(WallView wallView){
        if (wallView ==null || wallView.getWall() == null)
            return false;
        if (wallView.getWall().getType()== WallType.RACK)
            return false;
        return true;
    }

    /**
     * Snaps pointMarker onto the nearest straight wall whose rectangle contains it, other than the
     * excluded wall, and returns that wall. The marker's coordinates are changed in place.
     */
    private Wall getWallForPoint(Wall excludeWallWinOut,PointPredictive pointMarker) {
        if (excludeWallWinOut==null)
            return null;
        if (excludeWallWinOut.isEmpty())
            return null;
        if (pointMarker==null)
            return null;
        ArrayList<FloatMathHelper.ResultDistance> resultArray =new ArrayList<>();
        for (int i = 0; i < this.getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            if (!(child instanceof WallView))
                continue;
            WallView wallView = (WallView) child;

            if (!isValidateWallView(wallView))
                continue;
            if(wallView.getWall().getBend()!=0)
                continue;
            if (wallView.getWall().getIdWall() == excludeWallWinOut.getIdWall())
                continue;

            Wall winDorWall =wallView.getWall();
            // A wall that already ends exactly at the marker is ignored, so a marker sitting on a
            // corner does not snap to that corner's walls.
            if (winDorWall.getStartPoint().equals(pointMarker) || winDorWall.getEndPoint().equals(pointMarker))
                continue;

            if (checkPointInsideWall(winDorWall.getWallRect(),pointMarker.getX(),pointMarker.getY())){
                FloatMathHelper.ResultDistance rt =FloatMathHelper.calculateDistance(pointMarker.getX(), pointMarker.getY(),
                        winDorWall.getStartPoint().getX(), winDorWall.getStartPoint().getY(), winDorWall.getEndPoint().getX(),
                        winDorWall.getEndPoint().getY());
                double distanceToStart = FloatMathHelper.getLengthLine(winDorWall.getStartPoint(),
                        rt.getNearestX(), rt.getNearestY());
                double distanceToEnd = FloatMathHelper.getLengthLine(winDorWall.getEndPoint(),
                        rt.getNearestX(), rt.getNearestY());

                // Projections where isMinLenWall holds for the distance to either end of the wall
                // are dropped, which keeps markers from snapping right next to a wall end.
                if (FloatMathHelper.isMinLenWall((float) distanceToStart,getScaleZonePx())
                        ||FloatMathHelper.isMinLenWall((float) distanceToEnd,getScaleZonePx()))
                    continue;
                resultArray.add(rt);

                // rt is the object already in the list, so setting the id after adding still
                // reaches the stored entry.
                rt.setIdWall(winDorWall.getIdWall());
            }
        }
        if (!resultArray.isEmpty()){

            // The MAX_VALUE sentinel makes the first variant always win. Later variants replace it
            // only if strictly closer, so on a tie the earlier child is kept.
            FloatMathHelper.ResultDistance minDistance =new FloatMathHelper.ResultDistance(Double.MAX_VALUE,Double.MAX_VALUE,
                    Double.MAX_VALUE);
            for (FloatMathHelper.ResultDistance variant :resultArray
            ) {
                if (variant.getDistance()<minDistance.getDistance())
                    minDistance=variant;
            }
            pointMarker.setX(minDistance.getNearestX());
            pointMarker.setY(minDistance.getNearestY());
            // getWallById returns an empty Wall rather than null when the id has no view.
            return getWallById(minDistance.getIdWall());
        }
        return null;
    }

    /**
     * Same search as getWallForPoint, but pointMarker is left unchanged. The caller gets the
     * nearest point, the distance and the wall id instead.
     */
    private FloatMathHelper.ResultDistance getResultDistanceForPoint(Wall excludeWallWinOut,PointPredictive pointMarker) {
        if (excludeWallWinOut==null)
            return null;
        if (excludeWallWinOut.isEmpty())
            return null;
        if (pointMarker==null)
            return null;
        ArrayList<FloatMathHelper.ResultDistance> resultArray =new ArrayList<>();
        for (int i = 0; i < this.getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            if (!(child instanceof WallView))
                continue;
            WallView wallView = (WallView) child;

            if (!isValidateWallView(wallView))
                continue;
            if(wallView.getWall().getBend()!=0)
                continue;
            if (wallView.getWall().getIdWall() == excludeWallWinOut.getIdWall())
                continue;

            Wall winDorWall =wallView.getWall();
            if (winDorWall.getStartPoint().equals(pointMarker) || winDorWall.getEndPoint().equals(pointMarker))
                continue;

            if (checkPointInsideWall(winDorWall.getWallRect(),pointMarker.getX(),pointMarker.getY())){
                FloatMathHelper.ResultDistance rt =FloatMathHelper.calculateDistance(pointMarker.getX(), pointMarker.getY(),
                        winDorWall.getStartPoint().getX(), winDorWall.getStartPoint().getY(), winDorWall.getEndPoint().getX(),
                        winDorWall.getEndPoint().getY());
                double distanceToStart = FloatMathHelper.getLengthLine(winDorWall.getStartPoint(),
                        rt.getNearestX(), rt.getNearestY());
                double distanceToEnd = FloatMathHelper.getLengthLine(winDorWall.getEndPoint(),
                        rt.getNearestX(), rt.getNearestY());

                if (FloatMathHelper.isMinLenWall((float) distanceToStart,getScaleZonePx())
                        ||FloatMathHelper.isMinLenWall((float) distanceToEnd,getScaleZonePx()))
                    continue;
                resultArray.add(rt);

                rt.setIdWall(winDorWall.getIdWall());
            }
        }
        if (!resultArray.isEmpty()){

            FloatMathHelper.ResultDistance minDistance =new FloatMathHelper.ResultDistance(Double.MAX_VALUE,Double.MAX_VALUE,
                    Double.MAX_VALUE);
            for (FloatMathHelper.ResultDistance variant :resultArray
            ) {
                if (variant.getDistance()<minDistance.getDistance())
                    minDistance=variant;
            }
            return minDistance;
        }
        return null;
    }

    /**
     * Straight walls that lie entirely inside rootWall's rectangle and run parallel to it in
     * either direction.
     */
    private ArrayList<Wall> findIntersectingWalls(Wall rootWall){
        ArrayList<Wall> checkedWalls = new ArrayList<>();
        for (int i = 0;i<getChildCount();i++){
            View childWise = this.getChildAt(i);
            if (childWise.getVisibility() == GONE)
                continue;
            if (!(childWise instanceof WallView))
                continue;
            WallView wallView = (WallView) childWise;

            if (!isValidateWallView(wallView))
                continue;

            if(wallView.getWall().getBend()!=0)
                continue;
            Wall checkedWall = wallView.getWall();
            if (checkedWall.getIdWall() == rootWall.getIdWall())
                continue;

            if (checkPointInsideWall(rootWall.getWallRect(), checkedWall.getStartPoint().getX(), checkedWall.getStartPoint().getY()) &&
                    checkPointInsideWall(rootWall.getWallRect(), checkedWall.getEndPoint().getX(), checkedWall.getEndPoint().getY())){
                double absoluteAngle = rootWall.angleBetween(checkedWall);
                // The angle is rounded before comparing, so 0.4 counts as 0 and 179.6 counts as
                // 180. Math.abs also accepts -180.
                if (Math.round(absoluteAngle)==0||Math.abs(Math.round(absoluteAngle))==180)
                    checkedWalls.add(checkedWall);
            }
        }
        return checkedWalls;
    }

    // Arc walls sharing both end points and the bend of the given wall
    private ArrayList<Wall> findIntersectingArcWalls(Wall rootWall){
        ArrayList<Wall> checkedWalls = new ArrayList<>();
        for (int i = 0;i<getChildCount();i++){
            View childWise = this.getChildAt(i);
            if (childWise.getVisibility() == GONE)
                continue;
            if (!(childWise instanceof WallView))
                continue;
            WallView wallView = (WallView) childWise;

            if (!isValidateWallView(wallView)){
                continue;
            }
            if(wallView.getWall().getBend()==0)
                continue;
            Wall checkedWall = wallView.getWall();
            if (checkedWall.getIdWall() == rootWall.getIdWall())
                continue;

            // The end points may match in either order, so a reversed arc with the same bend is
            // also returned.
            if ((checkedWall.getStartPoint().equals(rootWall.getStartPoint())||checkedWall.getStartPoint().equals
                    (rootWall.getEndPoint())) &&
                    (checkedWall.getEndPoint().equals(rootWall.getStartPoint())||checkedWall.getEndPoint().equals
                            (rootWall.getEndPoint()))
                    && (checkedWall.getBend() == rootWall.getBend()))
                        checkedWalls.add(checkedWall);
        }
        return checkedWalls;
    }


    public float getMaxScale() {
        return mMaxZoom;
    }

    public Report getInfo() {
        return report;
    }

    public float getScale() {
        return mZoom;
    }


    public interface WallTapListener {
        void onWallTap(View wallView, float x, float y);
    }




    public View addRouter(View child, float routerX, float routerY, Float anchorX, Float anchorY) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        LayoutParamsFloat lp;
        if (params != null) {
            lp = generateLayoutParams(params);
        } else {
            lp = generateDefaultLayoutParams();
        }
        lp.x = routerX;
        lp.y = routerY;
        lp.anchorX = anchorX;
        lp.anchorY = anchorY;
        return addWallOrRouter(child, lp);
    }


    public View addMarker(View markerView, float x, float y, Float anchorX, Float anchorY) {
        ViewGroup.LayoutParams params = markerView.getLayoutParams();
        LayoutParamsFloat lp;
        if (params != null) {
            lp = generateLayoutParams(params);
        } else {
            lp = generateDefaultLayoutParams();
        }
        lp.x = x;
        lp.y = y;
        lp.anchorX = anchorX;
        lp.anchorY = anchorY;
        return addWallOrRouter(markerView, lp);
    }

    public View addWallOrRouter(View child) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        LayoutParamsFloat lp;
        if (params != null) {
            lp= generateLayoutParams(params);
        } else {
            lp = generateDefaultLayoutParams();
        }
        // A WallView takes its position from its wall, overriding the params' xF/yF. Other views
        // keep whatever position their params carry.
        if(child instanceof WallView){
            lp.xF = ((WallView)child).getWallX();
            lp.yF = ((WallView)child).getWallY();
        }
    return addWallOrRouter(child, lp);
    }

    public View addWallOrRouter(View child, LayoutParamsFloat lp) {
        addView(child, lp);
        return child;
    }

    /**
     * Built on the first call and then reused.
     */
    public WallMaterials getWallMaterials(){
        if (wallMaterials ==null)
            wallMaterials =new WallMaterials(mModel.getMainInterface().getFilesPathJson()[1], mModel);

        return wallMaterials;
    }

    /**
     * The child's existing params are changed in place. If they are not LayoutParamsFloat, this
     * throws ClassCastException.
     */
    public void moveWall(View wallView, float destXF,float destYF) {

        LayoutParamsFloat lp = (LayoutParamsFloat) wallView.getLayoutParams();
        lp.xF=destXF;
        lp.yF=destYF;
        moveWall(wallView,lp);
    }

    public void moveWall(View child, LayoutParamsFloat lp) {
            // Views that are not children of this layout are ignored.
            if (indexOfChild(child) > -1) {
                child.setLayoutParams(lp);
                requestLayout();
            }
    }

    public Wall getWallById(int wallId){
        return getWallById(wallId, true);
    }

    /**
     * Only GONE is tested, so INVISIBLE walls are always searched. If no match is found, a new
     * empty Wall is returned, never null.
     */
    public Wall getWallById(int wallId, boolean includeInvisible) {

        for (int i=0;i<this.getChildCount(); i++){
            View childWise = this.getChildAt(i);
            if (childWise==null)
                continue;
            if (!includeInvisible)
                if (childWise.getVisibility() == GONE)
                    continue;
            if (!(childWise instanceof WallView))
                continue;
            if (((WallView)childWise).getWall().getIdWall()==wallId)
                return ((WallView)childWise).getWall();
        }
        return new Wall();
    }

    public void setVerticalOrHorizontal(boolean isVerticalOrHorizontal) {
        this.isVerticalOrHorizontal = isVerticalOrHorizontal;
        // mContext must be set before this is called, because every call shows a toast.
        if (isVerticalOrHorizontal)
            Toast.makeText(mContext,"is line",Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(mContext,"no line",Toast.LENGTH_SHORT).show();
    }

    public void removeAllWall() {
        // The views are collected first because removeView shifts child indices while iterating.
        // Every child is removed, not only walls.
        LinkedList<View> listViews = new LinkedList<>();
        for (int i = 0; i < this.getChildCount(); i++) {
            View child = getChildAt(i);
            if (child!=null)
                listViews.add(child);
        }
        for (View view :
                listViews) {
            removeView(view);
        }
    }

    /**
     * Only the first wall with this id is removed.
     */
    private void removeWall(int wallId) {
        for (int i=0;i<this.getChildCount();i++){
            View childWise = this.getChildAt(i);
            if (childWise==null)
                continue;
            if (childWise instanceof WallView){
                Wall wall = ((WallView) childWise).getWall();
                if (wall.getIdWall()==wallId) {
                    removeView(childWise);
                    return;
                }
            }
        }
    }

    private WallView getWallView(int wallId) {
        for (int i=0;i<this.getChildCount();i++){
            View childWise = this.getChildAt(i);
            if (childWise==null)
                continue;
            if (childWise instanceof WallView)
            if (((WallView) childWise).getWall().getIdWall()==wallId)
                return (WallView) childWise;
        }
        return null;
    }
    /**
     * Returns every RouterView child, including GONE ones.
     */
    public ArrayList<Router> getRouters() {
        ArrayList<Router> listRoutersVisible = new ArrayList<>();

        for (int i = 0; i < this.getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof RouterView) {
                Router router = ((RouterView) child).getRouter();
                listRoutersVisible.add(router);
            }
        }
        return listRoutersVisible;
    }
    public ArrayList<RouterData.Model> getModelRouters() {
        ArrayList<RouterData.Model> listRoutersVisible = new ArrayList<>();

        for (int i = 0; i < this.getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof RouterView) {
                RouterData.Model modelRouter = ((RouterView) child).getModelRouter();
                // Routers without a model are left out, so this list can be shorter than
                // getRouters().
                if (modelRouter != null)
                    listRoutersVisible.add(modelRouter);
            }
        }
        return listRoutersVisible;
    }

    public void removeWall(View wallView) {
        removeView(wallView);
    }

    public void setWallTapListener(WallTapListener listener) {
        mWallTapListener = listener;
    }

    /**
     * Uses 10.0f as the last argument of the four-argument overload.
     */
    boolean checkPointInsideWall(Wall wall, float x, float y){
        return checkPointInsideWall(wall, x, y,10.0f);
    }
}
