package com.lansatec.predictive;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class PredictiveLayout extends ViewGroup implements Model.DataUpdateListener {

    private UndoRedoManager undoRedoManager;
    private Model mModel;
    private Context mContext;
    private ModeWall modeWall;
    private float centerX;
    private float centerY;
    private float centerXNextNewWall;
    private float centerYNextNewWall;

    private PointPredictive startPoint;

    private ArrayList<WorkDataBase.UndoRedoParamWall> arrUndo;

    private enum ModeWall {
        SHOW,
        EDITE,
        MARKER
    }

    // Applies the undo/redo states to the walls and returns the walls that had to be redrawn
    private Set<Wall> initWallsUndoRedo(List<WorkDataBase.UndoRedoParamWall> arrUndo, boolean undo) {
        Set<Wall> setRedraw = new HashSet<>();
        List<Wall> visibleWalls = this.getVisibleWalls();

        // Every visible wall is hidden first, so only walls named in the restored state become
        // visible again. Anything still hidden afterwards is treated as removed by the loop
        // further down.
        for (Wall w : visibleWalls) {
            getWallView(w.getIdWall()).setVisibility(GONE);
        }

        for (WorkDataBase.UndoRedoParamWall wallParam : arrUndo) {

            Wall modWall = getWallById(wallParam.idWall, true);

            // Entries whose wall comes back empty are skipped, so that wall stays hidden.
            if (modWall.isEmpty()) continue;

            getWallView(modWall.getIdWall()).setVisibility(VISIBLE);

            // Determine whether the current wall is "redrawn" differently
            // and add it to the redraw list
            if (isDifferenceWall(modWall, wallParam, undo) || !visibleWalls.contains(modWall)) {
                setRedraw.add(modWall);
                if (modWall.getJoinWalls() != null) {
                    if (modWall.getJoinWalls().get(modWall.getStartPoint()) != null) {
                        setRedraw.addAll(modWall.getJoinWalls().get(modWall.getStartPoint()));
                    }
                    if (modWall.getJoinWalls().get(modWall.getEndPoint()) != null) {
                        setRedraw.addAll(modWall.getJoinWalls().get(modWall.getEndPoint()));
                    }
                }
            }
        }

        // Reset attachment ids that no longer match the stored state and apply the stored parameters
        for (Wall wall : setRedraw) {
            WorkDataBase.UndoRedoParamWall undoRedoParamWall = arrUndo.stream().filter(x -> x.idWall == wall.getIdWall()).findAny().orElse(null);

            if (undoRedoParamWall != null) {
                if (wall.getType() != WallType.RACK) {
                    // When the stored join flag for an end disagrees with whether the wall
                    // currently has a join list at that point, the point id is reset to 0. That
                    // marks the end for detaching below.
                    if (undoRedoParamWall.isJoinStart && (wall.getJoinWalls() == null || wall.getJoinWalls().get(wall.getStartPoint()) == null)) {
                        wall.setStartPointId(0);
                    }
                    if (!undoRedoParamWall.isJoinStart && wall.getJoinWalls() != null && wall.getJoinWalls().get(wall.getStartPoint()) != null) {
                        wall.setStartPointId(0);
                    }
                    if (undoRedoParamWall.isJoinEnd && (wall.getJoinWalls() == null || wall.getJoinWalls().get(wall.getEndPoint()) == null)) {
                        wall.setEndPointId(0);
                    }
                    if (!undoRedoParamWall.isJoinEnd && wall.getJoinWalls() != null && wall.getJoinWalls().get(wall.getEndPoint()) != null) {
                        wall.setEndPointId(0);
                    }
                    // Detaching works on the wall's current points, because setUndoRedoParam is
                    // applied only after these steps.
                    if (wall.getStartPointId() == 0) {
                        // -- Detach the wall from the walls joined at its start point
                        refreshCorner(getJoinWall(wall.getStartPoint(), wall.getIdWall()), wall.getStartPoint());
                        for (Wall w : getJoinWall(wall.getStartPoint())) {
                            w.delJoinWall(wall.getStartPoint(), wall);
                        }
                    }
                    if (wall.getEndPointId() == 0) {
                        refreshCorner(getJoinWall(wall.getEndPoint(), wall.getIdWall()), wall.getEndPoint());
                        // -- Detach the wall from the walls joined at its end point
                        for (Wall w : getJoinWall(wall.getEndPoint())) {
                            w.delJoinWall(wall.getEndPoint(), wall);
                        }
                    }
                }
                wall.setUndoRedoParam(undoRedoParamWall);
            }
        }

        // visibleWalls is the snapshot taken before the restore, so a wall in it that is still
        // GONE was not in the restored state. Only walls already stored (idDB != 0) are deleted.
        // Others just stay hidden.
        for (Wall wall : visibleWalls) {
            // Walls hidden by the restored state are deleted from the database
            if (getWallView(wall.getIdWall()).getVisibility() == GONE && wall.getIdDB() != 0) {
                WorkDataBase workDataBase = new WorkDataBase(this.mModel.getMainInterface());
                workDataBase.deleteWallsWithDB(new ArrayList<>(Arrays.asList(wall)), this.mModel.getZoneID());

                // Remove the deleted wall from the join lists of its neighbours
                if (wall.getJoinWalls() != null && !wall.getJoinWalls().isEmpty()) {
                    for (ArrayList<Wall> joinWalls : wall.getJoinWalls().values()) {
                        for (Wall joinWall : joinWalls) {
                            if (joinWall.getIdWall() == wall.getIdWall()) continue;
                            if (joinWall.getJoinWalls() != null && !joinWall.getJoinWalls().isEmpty()) {
                                for (ArrayList<Wall> secondJoinWalls : joinWall.getJoinWalls().values()) {
                                    secondJoinWalls.removeIf(w -> w.getIdWall() == wall.getIdWall());
                                }
                            }
                        }
                    }
                }
                delWalls(new ArrayList<Wall>(Arrays.asList(wall)), null, false);
                // The deleted wall is dropped from setRedraw so the corner and redraw loops below
                // never touch it, and it is not returned for saving.
                setRedraw.removeIf(w -> w.getIdWall() == wall.getIdWall());
            }
        }

        // Drop joined walls that no longer touch the shared point
        for (Wall wall : setRedraw) {
            if (wall.getType() == WallType.RACK) continue;

            if (wall.getJoinWalls() == null) continue;

            if (wall.getJoinWalls().get(wall.getStartPoint()) != null) {
                // The ids are copied out first because the loop removes entries from this same
                // join list, and removing while iterating it directly would throw
                // ConcurrentModificationException.
                List<Integer> joinWalls = wall.getJoinWalls().get(wall.getStartPoint()).stream().map(Wall::getIdWall).collect(Collectors.toList());
                for (Integer idWall : joinWalls) {
                    // The wall appears in its own join list, so it is skipped.
                    if (idWall == wall.getIdWall()) continue;
                    Wall w = getWallById(idWall);
                    if (w == null || w.getType() == WallType.RACK) continue;
                    // A neighbour stays joined if either of its ends still coincides with this
                    // point. Racks and ids that no longer resolve to a wall are never unlinked
                    // here.
                    if (w.getStartPoint().equals(wall.getStartPoint()) || w.getEndPoint().equals(wall.getStartPoint())) continue;
                    wall.getJoinWalls().get(wall.getStartPoint()).removeIf(other -> other.getIdWall() == w.getIdWall());
                }
            }

            if (wall.getJoinWalls().get(wall.getEndPoint()) != null) {
                List<Integer> joinWalls = wall.getJoinWalls().get(wall.getEndPoint()).stream().map(Wall::getIdWall).collect(Collectors.toList());
                for (Integer idWall : joinWalls) {
                    if (idWall == wall.getIdWall()) continue;
                    Wall w = getWallById(idWall);
                    if (w == null || w.getType() == WallType.RACK) continue;
                    if (w.getStartPoint().equals(wall.getEndPoint()) || w.getEndPoint().equals(wall.getEndPoint())) continue;
                    wall.getJoinWalls().get(wall.getEndPoint()).removeIf(other -> other.getIdWall() == w.getIdWall());
                }
            }
        }

        // Rebuild the corners at both ends of the walls
        for (Wall wall : setRedraw) {
            for (int i = 0; i < 2; i++) {
                PointPredictive point = null;
                if (i == 0) {
                    point = wall.getStartPoint();
                } else {
                    point = wall.getEndPoint();
                }
                ArrayList<Wall> joinWalls = getJoinWall(point);
                // With one wall at the point, its join there is cleared and the corner is rebuilt
                // from that list alone. Otherwise the first wall rebuilds the shared corner once,
                // and every wall reloads its drawing data.
                if (joinWalls.size() == 1) {
                    for (Wall w : joinWalls) {
                        w.delJoinWall(point, null);
                        w.calcNewCorner1(joinWalls, point);
                        w.initDataFromDraw(mContext);
                    }
                } else {
                    boolean isFlag = false;
                    for (Wall w : joinWalls) {
                        if (!isFlag) {
                            w.calcNewCorner1(null, point);
                            isFlag = true;
                        }
                        w.initDataFromDraw(mContext);
                    }
                }
            }
        }

        for (Wall wall : setRedraw) {
            boolean startIsDif = false;
            boolean endIsDif = false;

            WorkDataBase.UndoRedoParamWall undoRedoParamWall = arrUndo.stream().filter(x -> x.idWall == wall.getIdWall()).findAny().orElse(null);
            if (undoRedoParamWall != null && undoRedoParamWall.type != WallType.RACK) {
                // The current join list at a point also holds the wall itself (the loops here skip
                // entries with the wall's own id), while the stored list holds only the
                // neighbours, hence the +1. For example, two stored neighbours means the current
                // list must have three entries, or the end is flagged as differing.
                if (undoRedoParamWall.isJoinStart && (wall.getJoinWalls().get(wall.getStartPoint()) == null || wall.getJoinWalls().get(wall.getStartPoint()).size() != (undoRedoParamWall.joinWalls.get(undoRedoParamWall.start).size() + 1))) {
                    startIsDif = true;
                }
                if (undoRedoParamWall.isJoinEnd && (wall.getJoinWalls().get(wall.getEndPoint()) == null || wall.getJoinWalls().get(wall.getEndPoint()).size() != (undoRedoParamWall.joinWalls.get(undoRedoParamWall.end).size() + 1))) {
                    endIsDif = true;
                }
            }

            wall.setUndoRedoParamWall(undoRedoParamWall);

            showWall(wall, wall.getStartPoint(), false, MarkerEnum.FIRST, startIsDif, true);
            showWall(wall, wall.getEndPoint(), false, MarkerEnum.SECOND, endIsDif, true);
        }
        return setRedraw;
    }

    public boolean undo() {
        try {
            boolean res = false;
            // Marker mode is remembered before removeMarkers clears it. The markers are put back
            // after the restore only if the selected wall is still visible.
            boolean wallMode = (modeWall == ModeWall.MARKER);

            if (this.undoRedoManager.isUndoAvailable()) {
                // The next new wall will be centred on the current view centre.
                centerXNextNewWall = centerX;
                centerYNextNewWall = centerY;

                WallView selectedWV = null;

                if (modeWall == ModeWall.MARKER) {
                    selectedWV = getWallViewActive();
                    removeMarkers(selectedWV);
                }

                List<WorkDataBase.UndoRedoParamWall> arrUndo = this.undoRedoManager.undo();
                Set<Wall> setWalls = initWallsUndoRedo(arrUndo, true);
                // res stays false when nothing had to be redrawn. Only the changed walls are
                // saved.
                if (!setWalls.isEmpty()) {
                    res = this.saveWalls(new ArrayList<>(setWalls));
                }

                if (wallMode && selectedWV != null && selectedWV.getVisibility() == VISIBLE) {
                    modeWall = ModeWall.MARKER;
                    mModel.getWallMarkersModel().addMarkers(selectedWV);
                }

                this.requestLayout();
            }
            return res;
        } catch (Exception e) {
            Log.e("Error undo()", e.getMessage(), e);
            return false;
        }
    }

    // -- Move the markers to the current points of the wall
    private void moveMarkers(WallView oneWall, boolean isMoveAttachedWalls) {
        if (oneWall == null) return;
        Wall s = oneWall.getWall();
        if (s == null) return;

        oneWall.getMarkerView(MarkerEnum.FIRST).setInitialX(s.getStartPoint().getFX());
        oneWall.getMarkerView(MarkerEnum.FIRST).setInitialY(s.getStartPoint().getFY());
        // - Marker
        oneWall.getMarkerView(MarkerEnum.FIRST).refresh(getScale());
        // - End point
        oneWall.getMarkerView(MarkerEnum.SECOND).setInitialX(s.getEndPoint().getFX());
        oneWall.getMarkerView(MarkerEnum.SECOND).setInitialY(s.getEndPoint().getFY());
        // - Marker
        oneWall.getMarkerView(MarkerEnum.SECOND).refresh(getScale());
        // - Middle point
        oneWall.getMarkerView(MarkerEnum.MIDDLE).setInitialX(s.getMiddlePoint().getFX());
        oneWall.getMarkerView(MarkerEnum.MIDDLE).setInitialY(s.getMiddlePoint().getFY());
        // - Marker
        oneWall.getMarkerView(MarkerEnum.MIDDLE).refresh(getScale());

        if (isMoveAttachedWalls) {
            ArrayList<Wall> joinWall1 = s.getJoinWalls().get(s.getStartPoint());
            // The attached-walls flag is set for each end only when that end has a non-empty join
            // list.
            oneWall.setIsMoveAttachedWalls((joinWall1 != null && !joinWall1.isEmpty()), MarkerEnum.FIRST);
            ArrayList<Wall> joinWall2 = oneWall.getWall().getJoinWalls().get(s.getEndPoint());
            oneWall.setIsMoveAttachedWalls((joinWall2 != null && !joinWall2.isEmpty()), MarkerEnum.SECOND);
        }
    }

    private boolean hideWallView(WorkDataBase.UndoRedoParamWall oldSt, boolean is, int index) {
        // Empty states and walls already stored in the database are never hidden here.
        if (oldSt.isEmpty() || oldSt.isWallDB) return false;

        // With is set, the wall is kept if any undo entry names it, or if an entry before index
        // links it. Otherwise, it is kept only when more than one entry carries its id.
        if (is) {
            if (arrUndo.stream().filter(x -> x.idWall == oldSt.idWall).count() >= 1) {
                return false;
            }
            if (index != 0 && arrUndo.size() > index) {
                for (int j = 0; j < index; j++) {
                    if (arrUndo.get(j).linkObjects.stream().filter(x -> x.idWall == oldSt.idWall).count() > 0) {
                        return false;
                    }
                }
            }
        } else {
            if (arrUndo.stream().filter(x -> x.idWall == oldSt.idWall).count() > 1) {
                return false;
            }
        }
        Wall wall = getWallById(oldSt.idWall);
        WorkDataBase workDataBase = new WorkDataBase(this.mModel.getMainInterface());
        ArrayList<Wall> wallDB = new ArrayList<Wall>(Arrays.asList(wall));
        boolean res = workDataBase.deleteWallsWithDB(wallDB, this.mModel.getZoneID());
        // Join lists, corners and visibility change only when the database delete succeeded. idDb
        // is then reset to 0.
        if (res) {
            ArrayList<Wall> joinWall1 = getJoinWall(wall.getStartPoint(), wall.getIdWall());
            for (Wall w : joinWall1) {
                if (w.getJoinWalls() != null && w.getJoinWalls().get(wall.getStartPoint()) != null) {
                    w.getJoinWalls().get(wall.getStartPoint()).removeIf(de -> de.getIdWall() == wall.getIdWall());
                }
            }
            refreshCorner(joinWall1, wall.getStartPoint());

            ArrayList<Wall> joinWall2 = getJoinWall(wall.getEndPoint(), wall.getIdWall());
            for (Wall w : joinWall2) {
                if (w.getJoinWalls() != null && w.getJoinWalls().get(wall.getEndPoint()) != null) {
                    w.getJoinWalls().get(wall.getEndPoint()).removeIf(de -> de.getIdWall() == wall.getIdWall());
                }
            }
            refreshCorner(joinWall2, wall.getEndPoint());

            // -- Hide the wall
            WallView wallView = getWallView(oldSt.idWall);
            if (wallView != null) {
                wallView.setVisibility(View.GONE);
            }
            oldSt.idDb = 0;
        }
        return res;
    }

    private void refreshCorner(List<Wall> joinWalls, PointPredictive point) {
        // -- Delete corner points
        for (Wall w : joinWalls) {
            if (w == null) continue;
            w.deleteNewCorner(point);
        }
        // -- Rebuild corners
        for (Wall w : joinWalls) {
            if (w == null) continue;
            w.calcNewCorner1((ArrayList<Wall>) joinWalls, point);
            break;
        }
        // -- Initialize the new coordinates
        for (Wall w : joinWalls) {
            if (w == null) continue;
            w.initDataFromDraw(mContext);
        }
    }

    public int getScreenWidth() {
        // 100 is used for each dimension when the model, its interface or the screen size is
        // unavailable.
        int res = 100;
        if (mModel != null && mModel.getMainInterface() != null && mModel.getMainInterface().getDeviceScreenSizePredictive() != null) {
            res = mModel.getMainInterface().getDeviceScreenSizePredictive().x;
        }
        return res;
    }

    public int getScreenHeight() {
        int res = 100;
        if (mModel != null && mModel.getMainInterface() != null && mModel.getMainInterface().getDeviceScreenSizePredictive() != null) {
            res = mModel.getMainInterface().getDeviceScreenSizePredictive().y;

        }
        return res;
    }

    public int getPredictiveWidth() {
        // The parent must be a View, and its size is 0 until it has been laid out.
        return ((View) this.getParent()).getWidth();
    }

    public int getPredictiveHeight() {
        return ((View) this.getParent()).getHeight();
    }

    private PointPredictive[] correctionEndPoint(double width, double height, WallParam wallParams, PointPredictive[] arrPoint) {
        // Only straight walls (bend 0) with exactly two points are corrected. Anything else is
        // returned unchanged.
        if (wallParams.bend == 0 && arrPoint.length == 2) {
            double angle = wallParams.angle;
            // Pixels per centimetre, rounded to six decimals. For example, a getScaleZonePx() of
            // 250 gives 2.5, so a 40 cm wall becomes 100 px.
            float perCm = FloatMathHelper.round((float) getScaleZonePx() / (float) 1 / 100, 6);
            double length = wallParams.lengthInCm * perCm;

            // Walls that count as minimum length keep their points.
            if (!FloatMathHelper.isMinLenWall((float) length, getScaleZonePx())) {
                // Math.abs makes -90 and -270 count as vertical and -180 as horizontal. Any other
                // angle is snapped to 90 or 0 according to the orientation.
                if (wallParams.orientation == WallParam.Orientation.VERTICAL && Math.abs(wallParams.angle) != 90 && Math.abs(wallParams.angle) != 270) {
                    angle = 90;
                } else if (wallParams.orientation == WallParam.Orientation.HORIZONTAL && Math.abs(wallParams.angle) != 180 && Math.abs(wallParams.angle) != 0) {
                    angle = 0;
                }
                // For example, start (10, 20), angle 0 and length 100 give an end at (110, 20). Y
                // grows downward, as leftBottom lies at height.
                double posX = arrPoint[0].getX() + Math.cos(Math.toRadians(angle)) * length;
                double posY = arrPoint[0].getY() + Math.sin(Math.toRadians(angle)) * length;
                PointPredictive leftTop = new PointPredictive(0.0, 0.0);
                PointPredictive leftBottom = new PointPredictive(0.0, height);
                PointPredictive rightBottom = new PointPredictive(width, height);
                PointPredictive rightTop = new PointPredictive(width, 0.0);
                // calcIntersection reads the sides as pairs of these indices, so the order
                // leftTop, leftBottom, rightBottom, rightTop must be kept.
                PointPredictive[] arrSideScreen = new PointPredictive[4];
                arrSideScreen[0] = leftTop;
                arrSideScreen[1] = leftBottom;
                arrSideScreen[2] = rightBottom;
                arrSideScreen[3] = rightTop;

                // An end outside the 0..width by 0..height rectangle is pulled back to where the
                // wall crosses the screen edge. If no crossing is found, it stays outside.
                if (posX < 0 || posY < 0 || width < posX || height < posY) {
                    PointPredictive correctPoint = calcIntersection(arrSideScreen, arrPoint[0], new PointPredictive(posX, posY));
                    if (correctPoint != null) {
                        posX = correctPoint.getX();
                        posY = correctPoint.getY();
                    }
                }
                // -- New endPoint
                arrPoint[1] = new PointPredictive(posX, posY);
                // -- If clipping shortened the wall, move the start point back

                double lenWall = FloatMathHelper.getLengthLine(arrPoint[0], arrPoint[1]);
                // The start is moved back from the clipped end by the full length and then clipped
                // in turn, so a wall near an edge keeps its length as far as the screen allows.
                if (length > lenWall) {
                    posX = arrPoint[1].getX() - Math.cos(Math.toRadians(angle)) * length;
                    posY = arrPoint[1].getY() - Math.sin(Math.toRadians(angle)) * length;
                    arrPoint[0] = new PointPredictive(posX, posY);

                    if (posX < 0 || posY < 0 || width < posX || height < posY) {
                        PointPredictive correctPoint = calcIntersection(arrSideScreen, arrPoint[1], new PointPredictive(posX, posY));
                        if (correctPoint != null) {
                            arrPoint[0] = correctPoint;
                        }
                    }
                }
                // arrPoint is modified in place and also returned.
                return arrPoint;
            }
        }
        return arrPoint;
    }

    // -- Finds where the segment crosses the sides of the screen rectangle, or null if it does not.
    private PointPredictive calcIntersection(PointPredictive[] arrSide, PointPredictive endPoint, PointPredictive startPoint) {
        // -- Left side
        PointPredictive end1 = new PointPredictive(endPoint.getX(), endPoint.getY());
        PointPredictive end2 = new PointPredictive(startPoint.getX(), startPoint.getY());
        PointPredictive pIntersection = FloatMathHelper.intersectionTwoLineAndCheck(arrSide[0], arrSide[1], end1, end2);
        // Sides are tried in the order left, top, right, bottom, and the first crossing wins. A
        // segment leaving through a corner therefore yields the left or top hit. An empty point
        // from intersectionTwoLineAndCheck means that side was not crossed.
        if (pIntersection.isEmpty()) {
            // -- Top side
            end1 = new PointPredictive(endPoint.getX(), endPoint.getY());
            end2 = new PointPredictive(startPoint.getX(), startPoint.getY());
            pIntersection = FloatMathHelper.intersectionTwoLineAndCheck(arrSide[0], arrSide[3], end1, end2);
            if (pIntersection.isEmpty()) {
                // -- Right side
                end1 = new PointPredictive(endPoint.getX(), endPoint.getY());
                end2 = new PointPredictive(startPoint.getX(), startPoint.getY());
                pIntersection = FloatMathHelper.intersectionTwoLineAndCheck(arrSide[2], arrSide[3], end1, end2);
                if (pIntersection.isEmpty()) {
                    // -- Bottom side
                    end1 = new PointPredictive(endPoint.getX(), endPoint.getY());
                    end2 = new PointPredictive(startPoint.getX(), startPoint.getY());
                    pIntersection = FloatMathHelper.intersectionTwoLineAndCheck(arrSide[2], arrSide[1], end1, end2);
                    if (!pIntersection.isEmpty()) {
                        return pIntersection;
                    }
                    return null;
                }
                return pIntersection;
            }
            return pIntersection;
        }
        return pIntersection;
    }

}
