package com.lansatec.predictive;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class PredictiveLayout extends ViewGroup implements Model.DataUpdateListener {
    static PointPredictive anchorMiddlePoint = new PointPredictive();

    static PointPredictive anchorFirstPoint = new PointPredictive();

    static PointPredictive anchorSecondPoint = new PointPredictive();
    /**
     * Deletes from the database first. Only if that succeeds are the walls removed in memory and
     * their views hidden. Returns the walls joined to the deleted ones that are not deleted
     * themselves. A wall joined to two deleted walls appears twice.
     */
    private ArrayList<Wall> setDelIntersectingWalls(Wall wall) {
        ArrayList<Wall> listResult = new ArrayList<>();
        ArrayList<Wall> wallViews;

        // A nonzero bend means an arc, which needs the arc intersection search.
        if (wall.getBend() != 0){
            wallViews = findIntersectingArcWalls(wall);
        }else {
            wallViews = findIntersectingWalls(wall);
        }

        if(!wallViews.isEmpty()){
            // Удаляем перекрытые стены из БД
            WorkDataBase workDataBase = new WorkDataBase(mModel.getMainInterface());
            if(workDataBase.deleteWallsWithDB(wallViews, mModel.getZoneID())){
                for(Wall wallIntersectionView : wallViews){
                    if(wallIntersectionView.getJoinWalls() != null) {
                        for (PointPredictive pointPredictive : wallIntersectionView.getJoinWalls().keySet()) {
                            for (Wall wallJoinView : wallIntersectionView.getJoinWalls().get(pointPredictive)) {
                                if (wallViews.contains(wallJoinView)) {
                                    continue;
                                }
                                listResult.add(wallJoinView);
                            }
                        }
                    }
                }
                delWalls(wallViews, null, false);
                for(Wall wallIntersectionView : wallViews) {
                    WallView wallViewTmp = getWallView(wallIntersectionView.getIdWall());
                    wallViewTmp.setVisibility(GONE);
                }
            }
        }

        return listResult;
    }

    /**
     * For each wall joined at either end of mWall, finds which of that wall's ends touches mWall.
     * It then drops wallInter from that end's join list, unless that end is also one of
     * wallInter's own end points.
     */
    private void checkJoinAndDelLink(Wall mWall, Wall wallInter){
        if(mWall.getJoinWalls() != null) {
            if (mWall.getJoinWalls().get(mWall.getStartPoint()) != null) {
                // Ids are copied first, so the loop runs over a snapshot rather than the live join
                // list.
                List<Integer> listIdWalls = mWall.getJoinWalls().get(mWall.getStartPoint()).stream().map(Wall::getIdWall).collect(Collectors.toList());
                for (int idWall : listIdWalls) {
                    Wall wall = getWallById(idWall);
                    if(wall != null) {
                        PointPredictive tmpPntWall;
                        if (mWall.getStartPoint().equals(wall.getStartPoint())) {
                            tmpPntWall = wall.getStartPoint();
                        } else {
                            tmpPntWall = wall.getEndPoint();
                        }
                        if (wall.getJoinWalls() != null) {
                            if(wall.getJoinWalls().get(tmpPntWall).contains(wallInter) &&
                                    !tmpPntWall.equals(wallInter.getStartPoint()) && !tmpPntWall.equals(wallInter.getEndPoint())) {
                                wall.getJoinWalls().get(tmpPntWall).removeIf(wall1 -> wall1.getIdWall() == wallInter.getIdWall());
                            }
                        }
                    }
                }
            }
            if (mWall.getJoinWalls().get(mWall.getEndPoint()) != null) {
                List<Integer> listIdWall = mWall.getJoinWalls().get(mWall.getEndPoint()).stream().map(Wall::getIdWall).collect(Collectors.toList());
                for (int idWall : listIdWall) {
                    Wall wall = getWallById(idWall);
                    if(wall != null) {
                        PointPredictive tmpPntWall;
                        if (mWall.getEndPoint().equals(wall.getStartPoint())) {
                            tmpPntWall = wall.getStartPoint();
                        } else {
                            tmpPntWall = wall.getEndPoint();
                        }
                        if (wall.getJoinWalls() != null) {
                            if(wall.getJoinWalls().get(tmpPntWall).contains(wallInter) &&
                                    !tmpPntWall.equals(wallInter.getStartPoint()) && !tmpPntWall.equals(wallInter.getEndPoint())) {
                                wall.getJoinWalls().get(tmpPntWall).removeIf(wall1 -> wall1.getIdWall() == wallInter.getIdWall());
                            }
                        }
                    }
                }
            }
        }
    }

    private float mZoom;
    private boolean isMarkerMoved;
    private boolean activeTwoMarks;
    private Context mContext;
    private Model mModel;
    private WallView mViewActive;
    private UndoRedoManager undoRedoManager;
    private Map<MarkerEnum, PointPredictive> cacheJoinPoints;
    private PointPredictive startPoint;

    // Stores the new anchor position of the marker; returns false when it has not changed
    private boolean setAnchorPoint(PointPredictive point, MarkerEnum markerEnum) {
        if (markerEnum == MarkerEnum.MIDDLE) {
            if (!anchorMiddlePoint.equals(point, 0.0001F)) {
                anchorMiddlePoint.setX(point.getX());
                anchorMiddlePoint.setY(point.getY());
                return true;
            }
        } else if (markerEnum == MarkerEnum.FIRST) {
            if (!anchorFirstPoint.equals(point, 0.0001F)) {
                anchorFirstPoint.setX(point.getX());
                anchorFirstPoint.setY(point.getY());
                return true;
            }
        } else if (markerEnum == MarkerEnum.SECOND && !anchorSecondPoint.equals(point, 0.0001F)) {
            anchorSecondPoint.setX(point.getX());
            anchorSecondPoint.setY(point.getY());
            return true;
        }
        return false;
    }

    // Checks whether any marker of the view other than the given one is being tapped
    private boolean isActiveOtherMarks(WallView wallView, MarkerEnum markerEnum) {
        if (markerEnum == MarkerEnum.FIRST) {
            WallMarkerView markerMiddle = wallView.getMarkerView(MarkerEnum.MIDDLE);
            WallMarkerView markerSecond = wallView.getMarkerView(MarkerEnum.SECOND);
            if (markerMiddle != null && markerMiddle.getIsActiveTap()) {
                return true;
            }
            if (markerSecond != null && markerSecond.getIsActiveTap()) {
                return true;
            }
        } else if (markerEnum == MarkerEnum.MIDDLE) {
            WallMarkerView markerFirst = wallView.getMarkerView(MarkerEnum.FIRST);
            WallMarkerView markerSecond = wallView.getMarkerView(MarkerEnum.SECOND);
            if (markerFirst != null && markerFirst.getIsActiveTap()) {
                return true;
            }
            if (markerSecond != null && markerSecond.getIsActiveTap()) {
                return true;
            }
        } else if (markerEnum == MarkerEnum.SECOND) {
            WallMarkerView markerMiddle = wallView.getMarkerView(MarkerEnum.MIDDLE);
            WallMarkerView markerFirst = wallView.getMarkerView(MarkerEnum.FIRST);
            if (markerMiddle != null && markerMiddle.getIsActiveTap()) {
                return true;
            }
            if (markerFirst != null && markerFirst.getIsActiveTap()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Restores the top undo state without pushing a new one, then resets markers and waits for the
     * next long tap.
     */
    private void rollbackWallView(WallView wallView) {
        initWallsUndoRedo(undoRedoManager.undoPeek(), false);
        moveMarkers(wallView, true);
        wallView.setStatusView(WallView.StatusView.WAIT_LONG_TAP);
        requestLayout();
    }

    // Keeps a joined end in place while the marker stays inside the join radius
    private boolean isSkipMoveMarker(Wall wall, MarkerEnum markerEnum, PointPredictive point) {
        WorkDataBase.UndoRedoParamWall paramUndoWall = undoRedoManager.undoPeek(wall.getIdWall());
        if (paramUndoWall != null
                && (!paramUndoWall.isJoinStart && markerEnum == MarkerEnum.FIRST
                || !paramUndoWall.isJoinEnd && markerEnum == MarkerEnum.SECOND)) {
            PointPredictive findJoin = null;
            if (markerEnum == MarkerEnum.FIRST) {
                findJoin = wall.getStartPoint();
            } else if (markerEnum == MarkerEnum.SECOND) {
                findJoin = wall.getEndPoint();
            }
            if (wall.getJoinWalls() != null && findJoin != null && wall.getJoinWalls().get(findJoin) != null
                    && wall.getJoinWalls().get(findJoin).size() > 0) {
                if (cacheJoinPoints.containsKey(markerEnum) && WallMarkerView.getJoinRadius(mContext, mZoom)
                        > FloatMathHelper.getLengthLine(cacheJoinPoints.get(markerEnum), point)) {
                    return true;
                }
            } else {
                cacheJoinPoints.put(markerEnum, new PointPredictive(point.getX(), point.getY()));
            }
        }
        return false;
    }

    public boolean getIsMarkerMoved() {
        return isMarkerMoved;
    }

    public WorkDataBase.UndoRedoParamWall getUndoPeekParamWall(int idWall){
        return undoRedoManager.undoPeek(idWall);
    }

    public void onWallMarkerMoved(MarkerEnum markerEnum, boolean isEnd, float x, float y) {
        // Touch coordinates are in screen pixels and are divided by zoom to get layout units. At
        // zoom 2, x = 300 gives 150.
        float xCord = x / mZoom;
        float yCord = y / mZoom;
        // isMarkerMoved stays true while the drag is in progress and becomes false on the final
        // event.
        isMarkerMoved = !isEnd;
        WallView mWallView;
        if (mViewActive != null && mViewActive.getStatusView() != WallView.StatusView.ACTIVE_MENU
                 && mViewActive.getWall() instanceof Wall) {
            mWallView = mViewActive;
        } else {
            return;
        }
        if (mWallView != null) {
            // While the menu is shown, the wall is restored from the last undo state and only the
            // highlight of the joined wall is updated, with no move.
            if(mWallView.getStatusView () == WallView.StatusView.SHOW_MENU) {
                rollbackWallView(mWallView);
                PointPredictive startWall = new PointPredictive();
                PointPredictive endWall = new PointPredictive();
                Wall wallJoin = getJoinWinDoorToWall(mWallView.getWall(), startWall, endWall, markerEnum);
                List<Wall> listOfJoinWall = new ArrayList<>();
                if(wallJoin != null) {
                    listOfJoinWall.add(wallJoin);
                }
                highlightWalls(mWallView.getWall(), listOfJoinWall, markerEnum);
                return;
            }

            PointPredictive point = new PointPredictive(xCord, yCord);
            Wall wall = mWallView.getWall();
            // A wall already below the minimum length is restored rather than moved further.
            if (FloatMathHelper.isMinLenWall(wall.getLenWall(), getScaleZonePx())) {
                rollbackWallView(mWallView);
                return;
            }

            if (!isEnd) {
                if (!setAnchorPoint(point, markerEnum)) {
                    return;
                }

                if(markerEnum == MarkerEnum.MIDDLE) {
                    PointPredictive joinPoint = mWallView.getPointOfJoin();
                    if (joinPoint != null) {
                        // A middle drag that stays within half the join radius of the join point
                        // is ignored.
                        float joinRadiusPx = (WallMarkerView.getJoinRadius(mContext, mZoom) / 2.0F);
                        double distance = FloatMathHelper.getLengthLine(point, joinPoint);
                        if (distance < joinRadiusPx) {
                            return;
                        }
                    }
                }

                mWallView.setMarkerMoved(!isEnd, point, markerEnum);

                addAnchorsList(wall, markerEnum);

                boolean isMoveAttachedWalls = mWallView.getIsMoveAttachedWalls(markerEnum);

                // Join state at both ends is recorded before the move, so the code below can tell
                // a newly made join from a broken one.
                boolean isConnectedFirst = false;

                boolean isConnectedSecond = false;

                if(markerEnum == MarkerEnum.MIDDLE) {
                    isConnectedFirst = wall.getJoinWalls().containsKey(wall.getStartPoint());
                }

                if(markerEnum == MarkerEnum.MIDDLE) {
                    isConnectedSecond = wall.getJoinWalls().containsKey(wall.getEndPoint());
                }

                if (isSkipMoveMarker(wall, markerEnum, point)) return;

                PointPredictive pointPredictive;


                // The old end position is kept so it can be restored if the move makes the wall
                // too short.
                if(markerEnum == MarkerEnum.FIRST) {
                    pointPredictive = new PointPredictive(wall.getStartPoint().getX(), wall.getStartPoint().getY());
                } else {
                    pointPredictive = new PointPredictive(wall.getEndPoint().getX(), wall.getEndPoint().getY());
                }

                showWall(wall, point,
                        isMoveAttachedWalls, markerEnum, true);

                if (markerEnum != MarkerEnum.MIDDLE) {
                    if (FloatMathHelper.isMinLenWall(wall.getLenWall(), getScaleZonePx())) {
                        showWall(wall, pointPredictive,
                                isMoveAttachedWalls, markerEnum, true);
                    }
                }

                PointPredictive findJoin = null;
                if (markerEnum == MarkerEnum.FIRST) {
                    findJoin = wall.getStartPoint();
                } else if(markerEnum == MarkerEnum.SECOND){
                    findJoin = wall.getEndPoint();
                }
                // When the dragged end has joins, the position where the join was first seen is
                // cached once. The cache is cleared when the end has no joins. isSkipMoveMarker
                // measures the join radius from this cached point.
                if (wall.getJoinWalls() == null || findJoin == null || wall.getJoinWalls().get(findJoin) == null
                        || wall.getJoinWalls().get(findJoin).size() <= 0) {
                    if(cacheJoinPoints.containsKey(markerEnum)) {
                        cacheJoinPoints.remove(markerEnum);
                    }
                }else{
                    if(!cacheJoinPoints.containsKey(markerEnum)) {
                        cacheJoinPoints.put(markerEnum, new PointPredictive(point.getX(), point.getY()));
                    }
                }



                if(markerEnum == MarkerEnum.MIDDLE) {
                    if(!mWallView.isNewAttachedFirst()) {
                        if (!isConnectedFirst && wall.getJoinWalls().containsKey(wall.getStartPoint())) {
                            mWallView.setNewAttachedFirst(true);
                        }
                    }else{
                        if (isConnectedFirst && !wall.getJoinWalls().containsKey(wall.getStartPoint())) {
                            mWallView.setNewAttachedFirst(false);
                        }
                    }
                    if(!mWallView.isNewAttachedSecond()) {
                        if (!isConnectedSecond && wall.getJoinWalls().containsKey(wall.getEndPoint())) {
                            mWallView.setNewAttachedSecond(true);
                        }
                    }else{
                        if (isConnectedSecond && !wall.getJoinWalls().containsKey(wall.getEndPoint())) {
                            mWallView.setNewAttachedSecond(false);
                        }
                    }
                }

                moveMarkers(mWallView, false);
            }

            if (isEnd) {
                cacheJoinPoints.remove(markerEnum);

                // When another marker of the same wall is still pressed, finishing is deferred.
                // The later end event then finishes as a middle move.
                if(isActiveOtherMarks(mWallView, markerEnum)) {
                    activeTwoMarks = true;
                    return;
                }

                undoRedoManager.undoPeek(wall.getIdWall());

                // Resets the stored anchor so the first event of the next drag is not dropped as
                // unchanged.
                setAnchorPoint(new PointPredictive(), markerEnum);
                clearAnchorsList();

                mWallView.setNewAttachedFirst(false);
                mWallView.setNewAttachedSecond(false);
                mWallView.setMarkerMoved(!isEnd, point, markerEnum);
                // If the view never reached MOVE, the gesture is treated as a tap and everything
                // is rolled back.
                if (mWallView.getStatusView() != WallView.StatusView.MOVE) {
                    rollbackWallView(mWallView);
                    offHighlightWalls(mWallView.getWall(), markerEnum);
                    mWallView.setDrawEndRhombus(false);
                    mWallView.setDrawStartRhombus(false);
                    return;
                }

                if(activeTwoMarks){
                    activeTwoMarks = false;
                    markerEnum = MarkerEnum.MIDDLE;
                }

                ArrayList<Wall> listPredictive = new ArrayList<>();
                // Rack walls never search for intersections or split other walls, and they are
                // saved with no redrawn walls.
                if(wall.getType() != WallType.RACK) {
                    if (wall.getBend() != 0) {
                        listPredictive = findIntersectingArcWalls(wall);
                    } else {
                        listPredictive = findIntersectingWalls(wall);
                    }
                }

                ArrayList<Wall> listIntersectionWall;
                if(wall.getType() == WallType.RACK) {
                    listIntersectionWall = new ArrayList<>();
                } else {
                    listIntersectionWall = separationWall(wall, markerEnum);
                }

                if (!listIntersectionWall.isEmpty()) {
                    // A negative id marks a wall whose end point (not start point) lies on the axis
                    ArrayList<Integer> listAddPredictive = new ArrayList<>();
                    if (wall.getBend() == 0) {
                        for (int index = 0; index < getChildCount(); index++) {
                            View view = getChildAt(index);
                            if (view.getVisibility() != GONE) {
                                if (view instanceof WallView) {
                                    Wall wallIntersection = ((WallView) view).getWall();
                                    // Only walls that are not already joined at either end of this
                                    // wall, are not this wall, and were not split above are
                                    // considered. Of those, only walls with exactly one end on
                                    // this wall's axis are added, to be split at that end.
                                    if (wall.getJoinWalls() == null || (wall.getJoinWalls().get(wall.getStartPoint()) == null
                                            || !wall.getJoinWalls().get(wall.getStartPoint()).contains(wallIntersection))
                                            && (wall.getJoinWalls().get(wall.getEndPoint()) == null
                                            || !wall.getJoinWalls().get(wall.getEndPoint()).contains(wallIntersection))) {
                                        if (wallIntersection != null && wallIntersection.getIdWall() != wall.getIdWall()) {
                                            Wall wallElem = listIntersectionWall.stream()
                                                    .filter(wallValue -> wallValue.getIdWall() == wallIntersection.getIdWall())
                                                    .findAny().orElse(null);
                                            if(wallElem == null) {
                                                boolean stAnchorIsWall = wall.pointOnAxis(wallIntersection.getStartPoint().getX(),
                                                        wallIntersection.getStartPoint().getY());
                                                boolean endAnchorIsWall = wall.pointOnAxis(wallIntersection.getEndPoint().getX(),
                                                                wallIntersection.getEndPoint().getY());
                                                if(stAnchorIsWall && !endAnchorIsWall || !stAnchorIsWall && endAnchorIsWall) {
                                                    listAddPredictive.add(!stAnchorIsWall && endAnchorIsWall ?
                                                            (wallIntersection.getIdWall() * (-1)) : wallIntersection.getIdWall());
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    for (Integer idWall : listAddPredictive) {
                        MarkerEnum markerValue = idWall < 0 ? MarkerEnum.SECOND : MarkerEnum.FIRST;
                        Wall wallValue = getWallById(Math.abs(idWall));
                        listIntersectionWall.addAll(separationWall(wallValue, markerValue));
                    }
                } else {
                    // When nothing was split, the moved end is shown again, flagged as joined only
                    // if other walls meet at that point. A middle drag re-shows whichever end
                    // rhombus is currently drawn.
                    if(markerEnum == MarkerEnum.FIRST || markerEnum == MarkerEnum.SECOND) {
                        PointPredictive predictive;
                        if(markerEnum == MarkerEnum.FIRST) {
                            predictive = wall.getStartPoint();
                        } else {
                            predictive = wall.getEndPoint();
                        }
                        ArrayList<Wall> listWallJoin = getJoinWall(predictive);
                        showWall(wall, predictive, false, markerEnum, !listWallJoin.isEmpty());
                    } else {
                        if (mWallView.getIsDrawStartRhombus()) {
                            showWall(wall, wall.getStartPoint(), false, MarkerEnum.FIRST, true);
                        }

                        if (mWallView.getIsDrawEndRhombus()) {
                            showWall(wall, wall.getEndPoint(), false, MarkerEnum.SECOND, true);
                        }
                    }
                }

                if(wall.getType() != WallType.RACK) {
                    for (int index = 0; index < getChildCount(); index++) {
                        View view = getChildAt(index);
                        if (view != null && view instanceof WallView && mWallView != view) {
                            ((WallView) view).setActiveColorBackground(false);
                        }
                    }
                }

                if(markerEnum == MarkerEnum.MIDDLE) {
                    mWallView.setPointOfJoin(null);
                }

                // The set removes walls returned more than once when several walls were split.
                Set<Wall> redrawWalls = new HashSet<>(listIntersectionWall);
                addUndoAndSave(wall, wall.getType() == WallType.RACK ? new ArrayList<Wall>() : new ArrayList<Wall>(redrawWalls));

                // Markers are restored only when the wall crosses no other wall. Otherwise they
                // are removed.
                if(listPredictive.isEmpty()) {
                    moveMarkers(mWallView, true);
                } else {
                    removeMarkers(mWallView);
                }

                mWallView.setDrawStartRhombus(false);
                mWallView.setDrawEndRhombus(false);
                mWallView.setStatusView(WallView.StatusView.WAIT_LONG_TAP);
                requestLayout();
                isMarkerMoved = false;
            }
        }
    }

    /**
     * Detaches every wall in the list from pointDelete. Each detached end is nudged by a growing
     * offset so no two of them land on the same spot and they no longer match pointDelete. With
     * three walls the ends move by 0.0001, 0.0002 and 0.0003 in both x and y.
     */
    private void disconnectWalls(ArrayList<Wall> listJoinWalls, PointPredictive pointDelete){
        Map<Integer, MarkerEnum> mapSection = new HashMap<>();
        PointPredictive pointAdd = null;
        for(Wall wallJoinObj : listJoinWalls) {
            if(pointAdd == null) {
                pointAdd = new PointPredictive(0.0001f, 0.0001f);
            }else {
                // The result is not assigned, so the accumulated offset depends on add changing
                // pointAdd itself.
                pointAdd.add(0.0001f, 0.0001f);
            }
            WallView wallJoinView = getWallView(wallJoinObj.getIdWall());

            if(wallJoinView != null) {
                // The end equal to pointDelete is the one detached. Any other wall is treated as
                // joined by its end point.
                MarkerEnum markerEndJoin = wallJoinObj.getStartPoint().equals(pointDelete) ? MarkerEnum.FIRST : MarkerEnum.SECOND;

                wallJoinView.setIsMoveAttachedWalls(false, markerEndJoin);

                if(markerEndJoin == MarkerEnum.FIRST) {
                    wallJoinObj.setPointPredictive(wallJoinObj.getStartPoint().add(pointAdd), wallJoinObj.getEndPoint());
                    wallJoinObj.delJoinWall(wallJoinObj.getStartPoint(), null);
                    // Clears the point id along with the join, so the end is no longer tied to the
                    // shared point.
                    wallJoinObj.setStartPointId(0);
                } else {
                    wallJoinObj.setPointPredictive(wallJoinObj.getStartPoint(), wallJoinObj.getEndPoint().add(pointAdd));
                    wallJoinObj.delJoinWall(wallJoinObj.getEndPoint(), null);
                    wallJoinObj.setEndPointId(0);
                }
                mapSection.put(wallJoinObj.getIdWall(), markerEndJoin);
            }
        }

        // All walls are moved before any is rebuilt or redrawn. This way initDataFromDraw and
        // showWall see every detached end already in its new place.
        for(Wall wallJoinObj : listJoinWalls) {
            wallJoinObj.initDataFromDraw(mContext);
        }


        // mapSection only holds walls that had a view, keyed by id, and it decides which end is
        // re-shown.
        for(Wall wallJoinObj : listJoinWalls) {
            MarkerEnum section = mapSection.get(wallJoinObj.getIdWall());
            showWall(wallJoinObj, MarkerEnum.FIRST == section ? wallJoinObj.getStartPoint() : wallJoinObj.getEndPoint(), false, section, false);
        }
    }
}
