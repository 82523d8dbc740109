package com.lansatec.predictive;
import android.content.Context;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import com.lansatec.predictive.wallCommand.Command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

/**
 * A ViewGroup of wall, window and door views that also receives Model data updates.
 */
public class PredictiveLayout extends ViewGroup implements Model.DataUpdateListener {

    /**
     * EDITE is set while a point is being placed by addPoint. MARKER means a wall is selected with
     * its markers shown.
     */
    private enum ModeWall {
        SHOW, EDITE, MARKER
    }
    private Context mContext;
    private Model mModel;

    // Значение масштабирования
    private float mZoom;


    private float centerX, centerY;
    // для отслеживания куда вставлять следующий объект
   private float centerXNextNewWall, centerYNextNewWall;

    private ModeWall modeWall;
    private WallType currentAddedObjectType;
    private WallView mViewActive;

    // начальная и конечная точки стены при интерактивном редактировании (на экране)
    private PointPredictive startPoint, endPoint;

    private boolean isNewDrawWall;
    private boolean isVerticalOrHorizontal;

    /**
     * Метод для вычисления расчета точек координат Wall<BR>
     * @param centerX центр стены, фактически его x координата
     * @param centerY центр стены, фактически его y координата
     * @param len Длина стены по центральной линии
     * @param scale Значение scale<br>
     * @param bend Угол изгиба стены
     * @param angleRadianRef  Углы поворота стены (второе значение используется для конечной точки изогнутой стены)
     * @return массив из 2-ух Point (начальной и конечной точек вычисленной стены) и третьей точки (PointPredictive) -
     * скорректированного центра, если стена выходила за границы экрана, иначе null
     */
    public PointPredictive[] calculateEndPointsFromCenterLengthAndAngle(double centerX, double centerY, double len, double scale, double bend, double[] angleRadianRef) {
        // Centre and result[2] are in screen pixels; start, end and the returned centre are
        // divided by scale. For example, centre (200, 100), scale 2, len 40, angle 0 and bend 0
        // give start (80, 50) and end (120, 50). result[2] stays null unless a point had to be
        // moved back inside the bounds.
        PointPredictive[] result = new PointPredictive[3];
        double startX, startY, endX, endY;
        if (bend == 0.0) {
            startX = (float) (centerX / scale - (len / 2.0 * Math.cos(angleRadianRef[0])));
            startY = (float) (centerY / scale - (len / 2.0 * Math.sin(angleRadianRef[0])));
            endX = (float) (centerX / scale + (len / 2.0 * Math.cos(angleRadianRef[0])));
            endY = (float) (centerY / scale + (len / 2.0 * Math.sin(angleRadianRef[0])));
        } else {
            // A bent wall puts the full len on each side of the centre, using angle[0] for the
            // start and angle[1] for the end. A straight wall uses len/2 on each side along
            // angle[0].
            startX = (float) (centerX / scale - (len * Math.cos(angleRadianRef[0])));
            startY = (float) (centerY / scale - (len * Math.sin(angleRadianRef[0])));
            endX = (float) (centerX / scale + (len * Math.cos(angleRadianRef[1])));
            endY = (float) (centerY / scale + (len * Math.sin(angleRadianRef[1])));
        }

        // выход начальной точки за границу
        if (checkScreenBounds(startX * scale, startY * scale)) {
            if (result[2] == null) {
                result[2] = new PointPredictive();
            }
            double[] res = validBorderXY(startX * scale, startY * scale);
            startX = res[0] / scale;
            startY = res[1] / scale;
            if (bend == 0.0) {
                result[2].setX((startX + (len / 2.0 * Math.cos(angleRadianRef[0]))) * scale);
                result[2].setY((startY + (len / 2.0 * Math.sin(angleRadianRef[0]))) * scale);
                endX = result[2].getX() / scale + (len / 2.0 * Math.cos(angleRadianRef[0]));
                endY = result[2].getY() / scale + (len / 2.0 * Math.sin(angleRadianRef[0]));
            } else {
                result[2].setX((startX + (len * Math.cos(angleRadianRef[0]))) * scale);
                result[2].setY((startY + (len * Math.sin(angleRadianRef[0]))) * scale);
                endX = result[2].getX() / scale + (len * Math.cos(angleRadianRef[1]));
                endY = result[2].getY() / scale + (len * Math.sin(angleRadianRef[1]));
            }
        }
        // выход конечной точки за границу
        if (checkScreenBounds(endX * scale, endY * scale)) {
            if (result[2] == null) {
                result[2] = new PointPredictive();
            }
            double[] res = validBorderXY(endX * scale, endY * scale);
            endX = res[0] / scale;
            endY = res[1] / scale;
            if (bend == 0.0) {
                result[2].setX((endX - (len / 2.0 * Math.cos(angleRadianRef[0]))) * scale);
                result[2].setY((endY - (len / 2.0 * Math.sin(angleRadianRef[0]))) * scale);
                startX = result[2].getX() / scale - (len / 2.0 * Math.cos(angleRadianRef[0]));
                startY = result[2].getY() / scale - (len / 2.0 * Math.sin(angleRadianRef[0]));
            } else {
                result[2].setX((endX - (len * Math.cos(angleRadianRef[1]))) * scale);
                result[2].setY((endY - (len * Math.sin(angleRadianRef[1]))) * scale);
                startX = result[2].getX() / scale - (len * Math.cos(angleRadianRef[0]));
                startY = result[2].getY() / scale - (len * Math.sin(angleRadianRef[0]));
            }
        }
        result[0] = new PointPredictive(startX, startY);
        result[1] = new PointPredictive(endX, endY);
        // The corrected centre was held in pixels. It is divided by scale here so that all three
        // points share units.
        if (result[2] != null) {
            result[2].setX(result[2].getX() / scale);
            result[2].setY(result[2].getY() / scale);
        }
        return result;
    }

    private void addObject(WallType type) {
        // Read-only mode and point editing (EDITE) both block adding.
        if (!mModel.getMainInterface().isPredictiveLayoutReadonly()) {
            if (modeWall != ModeWall.EDITE) {
                WallView viewActive = getWallViewActive();
                if (viewActive != null) {
                    removeMarkers(viewActive);
                }
                WallParam wp = new WallParam();
                wp.bend = 0;
                wp.angle = 0.0f;
                wp.orientation = WallParam.Orientation.HORIZONTAL;
                wp.type = type;
                wp.lengthInCm = getFittedWallLength(type, wp.orientation);
                // The default thickness is multiplied by 100 to fill widthInCm.
                wp.widthInCm = Wall.getDefaultThickness(wp.type) * 100.0f;
                wp.material = Wall.getDefaultMaterial(getWallMaterials().getMaterials(), wp.type);

                addObject(wp);
            }
        }
    }

    private void addObject(WallParam wallParamIn) {
        if (!mModel.getMainInterface().isPredictiveLayoutReadonly()) {
            if (modeWall != ModeWall.EDITE) {

                WallView viewActive = getWallViewActive();
                if (viewActive != null) {
                    removeMarkers(viewActive);
                }
                PointPredictive[] coordinates = new PointPredictive[2];
                // wall is dereferenced without a null check. An empty Wall (isEmpty) marks a new
                // object below.
                Wall wall = getWallById(wallParamIn.idWall);
                // A saved wall whose length (cm × scaleZonePx / 100, rounded to 6 digits) and bend
                // are unchanged keeps its endpoints. Only its other parameters are replaced.
                if (wall.getIdDB() != 0 && FloatMathHelper.round(wall.getLenWall(), 6) == FloatMathHelper.round((wallParamIn.lengthInCm * getScaleZonePx()) / 100.0f, 6)
                        && wall.getBend() == wallParamIn.bend) {
                    coordinates[0] = wall.getStartPoint();
                    coordinates[1] = wall.getEndPoint();
                } else {
                    WallParam wp = new WallParam();
                    wp.type = wallParamIn.type;

                    getDefaultWallParam(wp);
                    boolean isDefaultLengthWall = FloatMathHelper.round(wallParamIn.lengthInCm, 1) == FloatMathHelper.round(wp.lengthInCm, 1);
                    // при смене типа добавляемого объекта место вставки следующего объекта сбрасывается
                    if (currentAddedObjectType != WallType.NONE && currentAddedObjectType != wallParamIn.type) {
                        initCenterNextNewWall();
                        currentAddedObjectType = wallParamIn.type;
                    } else {
                        currentAddedObjectType = wallParamIn.type;
                    }
                    coordinates = getStartEndNewWall(wallParamIn, isDefaultLengthWall, true);
                    // If no placement was found, nothing is added or highlighted.
                    if (coordinates.length != 2) return;
                }
                PointPredictive startPoint = coordinates[0];
                PointPredictive endPoint = coordinates[1];
                // A zero-length result is not turned into a wall.
                if (coordinates.length == 2 && startPoint != null && endPoint != null && !startPoint.equals(endPoint)) {
                    WallView wv;
                    if (wall.isEmpty()) {
                        wallParamIn.name = generateValidWallName(wallParamIn.type.toString(), 0);
                        wall = new Wall(startPoint, endPoint, wallParamIn, getScaleZonePx());

                        wv = new WallView(mContext, wall, false, mModel);
                        showWall(wall, endPoint, false, MarkerEnum.SECOND, false);
                        addWallOrRouter(wv);
                    } else {

                        if (wallParamIn.bend != 0) {

                            // Bounds are in model units: view size divided by scale.
                            RectF mapRect = new RectF(0, 0, getWidth() / getScale(), getHeight() / getScale());// получить размеры зоны
                            if (!FloatMathHelper.isArcWithinBounds(mapRect, wall.getStartPoint(), wall.getEndPoint(), Math.toRadians(wallParamIn.bend))) {
                                wallParamIn.bend = Math.toDegrees(FloatMathHelper.findBendForTrueIterative(mapRect, wall.getStartPoint(), wall.getEndPoint(), Math.toRadians(wallParamIn.bend)));
                                // A bend that rounds to 0.00 degrees is stored as exactly 0, so
                                // later bend == 0 checks treat the wall as straight.
                                if (FloatMathHelper.round(wallParamIn.bend, 2) == 0) {
                                    wallParamIn.bend = 0;
                                }
                            }
                        }

                        // The join state must be read before setWallParam, which can move the end
                        // point.
                        boolean isJoin = wall.getJoinWalls().containsKey(wall.getEndPoint());
                        wall.setWallParam(wallParamIn);
                        showWall(wall, endPoint, isJoin, MarkerEnum.SECOND, true);
                        wv = getWallView(wall.getIdWall());
                    }
                    // The added or edited wall becomes the active view with markers, in MARKER
                    // mode.
                    mModel.getWallMarkersModel().addMarkers(wv);
                    addUndoAndSave(wall);
                    modeWall = ModeWall.MARKER;
                    mViewActive = wv;

                }
                // These calls run even when no wall was added.
                offHighlightWalls(wall, MarkerEnum.FIRST);
                offHighlightWalls(wall, MarkerEnum.SECOND);
                offHighlightWalls(wall, MarkerEnum.MIDDLE);
            }
        }
    }

    public void setDoorOpeningDirection(Wall wall, int currentIndex) {
        if (wall != null && wall.getType() == WallType.DOOR) {
            wall.setOpenDirection(currentIndex);
            // The wall data is rebuilt from its drawing before layout and save, so the new opening
            // direction is used.
            wall.initDataFromDraw(getContext());
            requestLayout();
            addUndoAndSave(wall);
        }
    }

    public void addObjectFromGUI(WallParam wallParam) {
        if (modeWall != ModeWall.EDITE) {
            WallView viewActive = getWallViewActive();
            if (viewActive != null) {
                removeMarkers(viewActive);
            }
            addObject(wallParam);
        }
    }

    public void addUndoAndSaveFromGUI(Wall wall) {
        addUndoAndSave(wall);
    }

    public void addWall() {
        addObject(WallType.WALL);
    }

    public void addWall(WallParam wallParam) {
        addObject(wallParam);
    }

    public void addWindow() {
        addObject(WallType.WINDOW);
    }

    public void addDoor() {
        addObject(WallType.DOOR);
    }

    // Отвязка удаляемых стен от соседних стен и запись удаления в undo
    private void delWalls(ArrayList<Wall> walls,
                          WorkDataBase.UndoRedoParamWall undoRedoParamWall, boolean recordUndo) {
        // A null undo parameter processes every wall. Otherwise only the wall with that id is
        // processed.
        for (Wall w : walls) {
            if (undoRedoParamWall == null || undoRedoParamWall.idWall == w.getIdWall()) {
                // Every listed wall loses its DB and point ids, not only w.
                for (Wall wall : walls) {
                    wall.setIdDB(0);
                    wall.setEndPointId(0);
                    wall.setStartPointId(0);
                }
                // Neighbour corners are recomputed with w excluded before any wall's link to w at
                // that point is dropped.
                refreshCorner(getJoinWall(w.getStartPoint(), w.getIdWall()),w.getStartPoint());
                for (Wall w2 : getJoinWall(w.getStartPoint())) {
                    w2.delJoinWall(w.getStartPoint(), w);
                }
                refreshCorner(getJoinWall(w.getEndPoint(), w.getIdWall()),w.getEndPoint());
                for (Wall w2 : getJoinWall(w.getEndPoint())) {
                    w2.delJoinWall(w.getEndPoint(), w);
                }
                // Undo is recorded only on a direct delete, never while replaying an undo
                // parameter.
                if (recordUndo && undoRedoParamWall == null) {
                    WorkDataBase.UndoRedoParamWall ul = new WorkDataBase.UndoRedoParamWall(w, false);
                    ul.isDel = true;
                    addUndo(ul);
                }
            }
        }
    }

    public void delActiveWall() {
        delActiveWall(true);
    }

    private void delActiveWall(boolean recordUndo) {
        WallView viewActive = getWallViewActive();
        mViewActive = viewActive;
        if (viewActive != null && modeWall == ModeWall.MARKER && viewActive.getWall() != null) {
            Wall wall = viewActive.getWall();
            ArrayList<Wall> deletedWalls = new ArrayList<>(Arrays.asList(wall));
            // The in-memory unlink runs only after the database delete succeeds. The view is
            // hidden, not removed.
            if (new WorkDataBase(mModel.getMainInterface()).deleteWallsWithDB(deletedWalls, mModel.getZoneID())) {
                delWalls(deletedWalls, null, recordUndo);
                removeMarkers(viewActive);
                viewActive.setVisibility(GONE);
                modeWall = ModeWall.SHOW;
                // After a delete, the next new object is placed at the centre again.
                centerXNextNewWall = centerX;
                centerYNextNewWall = centerY;
                requestLayout();
            }
        }
    }

    public void setPredictiveCommand(Command command) {
        command.execute(this);
    }

    /**
     * Метод реализации режима добавления или редактирования угловых точек Wall
     */
    public void addPoint() {
        // -10000000 on both axes means no centre is set. A selected wall in MARKER mode also
        // blocks point editing.
        if (centerX == -10000000 && centerY == -10000000 || modeWall == ModeWall.MARKER)
            return;
        else {
            modeWall = ModeWall.EDITE;
        }
        // The first call fixes a point. The next call finishes editing and resets the state to
        // SHOW.
        if (endPoint == null) {
            // In vertical/horizontal mode, a cursor aligned with startPoint on either axis reuses
            // that same object as endPoint.
            if (isVerticalOrHorizontal() && startPoint != null && (centerX / mZoom == startPoint.getFX() || centerY / mZoom == startPoint.getFY())) {
                endPoint = startPoint;
            } else {
                float dd = WallMarkerView.getJoinRadius(mContext,mZoom);
                // The snap distance is twice the rounded join radius. For example, a radius of
                // 12.4 gives 24. Distances are also rounded to whole units before comparing.
                double d = FloatMathHelper.round(dd, 0) * 2.0f;
                // Children are scanned from last to first. Hidden views and views without a wall
                // are skipped, and the first wall end in range wins, with start checked before
                // end.
                for (int i = getChildCount() - 1; i >= 0; i--) {
                    View child = getChildAt(i);
                    if (child.getVisibility() == GONE)
                        continue;
                    if (child instanceof WallView) {
                        WallView wallView = (WallView) child;
                        Wall wall = wallView.getWall();
                        if (wall == null) {
                            continue;
                        }
                        if (FloatMathHelper.round(FloatMathHelper.getLengthLine(wall.getStartPoint(), centerX / mZoom, centerY / mZoom),0) <= d) {
                            endPoint = new PointPredictive(wall.getStartPoint().getX(), wall.getStartPoint().getY());
                            break;
                        }
                        if (FloatMathHelper.round(FloatMathHelper.getLengthLine(wall.getEndPoint(), centerX / mZoom, centerY / mZoom),0) <= d
                        ) {
                            endPoint = new PointPredictive(wall.getEndPoint().getX(), wall.getEndPoint().getY());
                            break;
                        }
                    }
                }
                if (endPoint == null) {
                    endPoint = new PointPredictive(centerX / mZoom, centerY / mZoom);
                }
            }
        } else {
            Wall wall = null;
            // A newly drawn wall is not saved through this branch.
            if (!isNewDrawWall) {
                int id = getIdEditeWall();
                wall = getWallById(id);
            }
            if (wall != null && !wall.isEmpty()) {
                addUndoAndSave(wall);
                // сбросить активность стены и очистить привязки
                WallView wv = getWallViewActive();
                if (wv != null) {
                    wv.setActive(false);

                    clearAnchorsList();
                }
            }
            endPoint = null;
            isNewDrawWall = false;
            setIdEditeWall(-1);
            modeWall = ModeWall.SHOW;
            requestLayout();
        }
    }

    private void showWall(Wall w, PointPredictive pp2, boolean join) {
        showWall(w, pp2, false, MarkerEnum.NOMARKER, join);
    }

    /**
     * Привязка точки стены к ближайшему концу другой стены (в пределах радиуса присоединения)
     * @param w1 проверяемая стена
     * @param w2 стена, к концу которой выполняется привязка
     * @param currentStartEndPoint начальная или конечная точка проверяемой стены
     * @return true если точка стены была привязана
     */
    private boolean setCorrectionCenterJoin(Wall w1, Wall w2, PointPredictive currentStartEndPoint) {
        float d = WallMarkerView.getJoinRadius(mContext,mZoom);
        // w2's start is tried before its end. Which end of w1 moves depends on an exact match with
        // w1's start point.
        if (w2.getStartPoint().equals(currentStartEndPoint, d)) {
            if (currentStartEndPoint.equals(w1.getStartPoint())) {
                w1.setPointPredictive(w2.getStartPoint().getX(), w2.getStartPoint().getY(), w1.getEndPoint().getX(),
                        w1.getEndPoint().getY());
            } else {
                w1.setPointPredictive(w1.getStartPoint().getX(), w1.getStartPoint().getY(), w2.getStartPoint().getX(),
                        w2.getStartPoint().getY());
            }
            // The passed point is changed in place, so the caller sees the snapped coordinates.
            currentStartEndPoint.setX(w2.getStartPoint().getX());
            currentStartEndPoint.setY(w2.getStartPoint().getY());
            return true;
        } else if (w2.getEndPoint().equals(currentStartEndPoint, d)) {
            if (currentStartEndPoint.equals(w1.getStartPoint())) {
                w1.setPointPredictive(w2.getEndPoint().getX(), w2.getEndPoint().getY(), w1.getEndPoint().getX(),
                        w1.getEndPoint().getY());
            } else {
                w1.setPointPredictive(w1.getStartPoint().getX(), w1.getStartPoint().getY(), w2.getEndPoint().getX(),
                        w2.getEndPoint().getY());
            }
            currentStartEndPoint.setX(w2.getEndPoint().getX());
            currentStartEndPoint.setY(w2.getEndPoint().getY());
            return true;
        }
        return false;
    }

    /**
     * Removes join entries whose point is no longer this wall's start or end, unlinks the
     * neighbours there, and clears the stored point ids of ends that lost their joins.
     */
    private void cleanOtherJoinWalls(Wall wall) {
        // These flags are taken before the loop, because the loop shrinks the join map.
        boolean isTwoJoinPoints = wall.getJoinWalls() != null &&
                wall.getJoinWalls().size() == 2;
        boolean isStartJoin = wall.getJoinWalls().get(wall.getStartPoint()) != null;
        boolean isEndJoin = wall.getJoinWalls().get(wall.getEndPoint()) != null;
        boolean wasEmpty = wall.getJoinWalls().isEmpty();
        for (Iterator<Map.Entry<PointPredictive, ArrayList<Wall>>> it = wall.getJoinWalls().entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<PointPredictive, ArrayList<Wall>> entry = it.next();
            if (!entry.getKey().equals(wall.getEndPoint()) && !entry.getKey().equals(wall.getStartPoint())) {
                for (Wall w : entry.getValue()) {
                    w.deleteNewCorner(entry.getKey());
                    if (w.getIdWall() != wall.getIdWall() && w.getJoinWalls().get(entry.getKey()) != null &&
                            w.getJoinWalls().get(entry.getKey()).contains(wall)) {
                        w.getJoinWalls().get(entry.getKey()).remove(wall);
                        // When only one wall is left at the point, the neighbour's entry for that
                        // point is dropped.
                        if (w.getJoinWalls().get(entry.getKey()).size() == 1) {
                            w.getJoinWalls().remove(entry.getKey());
                        }
                    }
                }
                Wall jw = null;
                for (Wall w : entry.getValue()) {
                    if (w.getIdWall() != wall.getIdWall()) {
                        w.delJoinWall(entry.getKey(), wall);
                        // Only the first other neighbour recomputes the corner. All of them
                        // redraw.
                        if (jw == null) {
                            w.calcNewCorner1(null, entry.getKey());
                            jw = w;
                        }
                        w.initDataFromDraw(mContext);
                    }
                }
                // Removal goes through the iterator, because the map is being iterated.
                it.remove();
            }
        }
        if (isTwoJoinPoints) {
            if (wall.getJoinWalls().get(wall.getStartPoint()) == null) {
                wall.setStartPointId(0);
            }
            if (wall.getJoinWalls().get(wall.getEndPoint()) == null) {
                wall.setEndPointId(0);
            }
        } else {
            // Both ids are cleared only if this call emptied a map that had entries. Otherwise
            // only the ends that were joined and are not any more are cleared.
            if (!wasEmpty && wall.getJoinWalls().isEmpty()) {
                wall.setStartPointId(0);
                wall.setEndPointId(0);
            } else {
                if (isStartJoin && wall.getJoinWalls().get(wall.getStartPoint()) == null) {
                    wall.setStartPointId(0);
                }
                if (isEndJoin && wall.getJoinWalls().get(wall.getEndPoint()) == null) {
                    wall.setEndPointId(0);
                }
            }
        }
    }

}
