package com.lansatec.predictive;
import android.content.Context;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class PredictiveLayout extends ViewGroup implements Model.DataUpdateListener {
    //----------------------------------------------------------------------------------------------
    private float mZoom;
    private PointPredictive endPoint;
    private Context mContext;

    //----------------------------------------------------------------------------------------------
    private boolean correctionCorner(Wall currentWall, PointPredictive startPointCurrent, PointPredictive newStartPoint, boolean notCheck) {

        // With no joined walls at this point, only the current wall itself is moved.
        ArrayList<Wall> joinWals = currentWall.getJoinWalls().get(startPointCurrent);
        if (joinWals == null)
            joinWals = new ArrayList<>(Arrays.asList(currentWall));

        // Unless notCheck is set, the move is refused before any wall is touched if a joined wall
        // would get shorter than the minimum length or a bent wall's arc would leave the screen. A
        // refused move also returns true, so true means "handled", and false comes only from an
        // empty joined list.
        if (joinWals != null && !notCheck) {
            // Bounds are in model units, not pixels. Example: a 1080 px wide view at scale 2 gives
            // a width of 540.
            RectF screenBounds = new RectF(0, 0, getWidth() / getScale(), getHeight() / getScale());
            for (Wall wall : joinWals) {
                boolean isDeleteWall = false;
                // The length measured is from the new point to the end that is not the shared
                // corner.
                isDeleteWall = FloatMathHelper.isMinLenWall((float) FloatMathHelper.getLengthLine(newStartPoint,
                        !wall.getStartPoint().equals(startPointCurrent) ? wall.getStartPoint() :
                                wall.getEndPoint()), getScaleZonePx());

                if (isDeleteWall)
                    return true;

                if (wall.getBend() != 0d) {
                    boolean valid = FloatMathHelper.isArcWithinBounds(
                            screenBounds,
                            wall.getStartPoint().equals(startPointCurrent) ? newStartPoint : wall.getStartPoint(),
                            wall.getEndPoint().equals(startPointCurrent) ? newStartPoint : wall.getEndPoint(),
                            wall.getBend());
                    if (!valid)
                        return true;
                }
            }
        }

        if (joinWals != null && !joinWals.isEmpty()) {

            for (Wall wall : joinWals) {
                PointPredictive endPointCurrent = null;
                // Only the end that matches the shared point moves. Corner data at both ends is
                // cleared because both corners depend on the wall's direction.
                if (wall.getStartPoint().equals(startPointCurrent)) {
                    wall.setPointPredictive(newStartPoint.getX(), newStartPoint.getY(),
                            wall.getEndPoint().getX(), wall.getEndPoint().getY());

                    wall.deleteNewCorner(startPointCurrent);
                    endPointCurrent = wall.getEndPoint();
                    wall.deleteNewCorner(endPointCurrent);
                } else if (wall.getEndPoint().equals(startPointCurrent)) {
                    wall.setPointPredictive(wall.getStartPoint().getX(), wall.getStartPoint().getY(),
                            newStartPoint.getX(), newStartPoint.getY());

                    wall.deleteNewCorner(startPointCurrent);
                    endPointCurrent = wall.getStartPoint();
                    wall.deleteNewCorner(endPointCurrent);
                }

                // Re-keys the join map from the old point to the new one. This must happen before
                // any corner is computed at newStartPoint.
                wall.updateJoinWalls(startPointCurrent, newStartPoint);

                // The far end's corner is rebuilt with the walls joined there. Old corners are
                // deleted first so the calculation starts from scratch, and every wall there is
                // then refreshed.
                if (endPointCurrent != null) {
                    ArrayList<Wall> joinEndWals = wall.getJoinWalls().get(endPointCurrent);
                    if (joinEndWals != null) {
                        for (Wall wall3 : joinEndWals)
                            wall3.deleteNewCorner(endPointCurrent);

                        wall.calcNewCorner1(joinEndWals, endPointCurrent);

                        for (Wall wall3 : joinEndWals) {
                            wall3.initDataFromDraw(mContext);
                        }
                    }
                }
            }

            // The shared corner is computed once for all joined walls at the new position, then
            // each of them redraws.
            currentWall.calcNewCorner1(joinWals, newStartPoint);
            for (Wall wall : joinWals) {
                wall.initDataFromDraw(mContext);
            }
            return true;
        }

        return false;
    }

    //----------------------------------------------------------------------------------------------
    //Методы корректировки, выравнивания и прочее
    //----------------------------------------------------------------------------------------------
    private void correctionAttWalls(Wall currentWall, PointPredictive currentPoint, MarkerEnum currentMarker, boolean findOnOverlay, boolean woundCurrentWal, boolean updateOtherEndJoinWalls) {
        if (currentMarker == MarkerEnum.SECOND)
            currentWall.setPointPredictive(currentWall.getStartPoint().getX(), currentWall.getStartPoint().getY(), currentPoint.getX(), currentPoint.getY());
        else if (currentMarker == MarkerEnum.FIRST)
            currentWall.setPointPredictive(currentPoint.getX(), currentPoint.getY(), currentWall.getEndPoint().getX(), currentWall.getEndPoint().getY());
        else if (currentMarker == MarkerEnum.MIDDLE) {
            WallView wallView = getWallViewActive();
            if (wallView != null)
                currentWall.setPointPredictive(wallView.getMarkerView(MarkerEnum.FIRST).getInitialX(),
                        wallView.getMarkerView(MarkerEnum.FIRST).getInitialY(),
                        wallView.getMarkerView(MarkerEnum.SECOND).getInitialX(),
                        wallView.getMarkerView(MarkerEnum.SECOND).getInitialY());
        }

        if (currentWall.getStartPoint().equals(currentWall.getEndPoint()))
            return;

        ArrayList<Wall> result2;

        if (findOnOverlay)
            result2 = getJoinWall(currentPoint, currentWall.getIdWall());
        else
            result2 = new ArrayList<>();

        // During undo/redo, the walls found on the overlay are replaced by the walls saved as
        // joined at the matching end.
        if (woundCurrentWal) {
            result2.clear();
            if (currentMarker == MarkerEnum.FIRST) {
                if (currentWall.getUndoRedoParamWall() != null && currentWall.getUndoRedoParamWall().isJoinStart &&
                        currentWall.getUndoRedoParamWall().joinWalls.get(currentWall.getUndoRedoParamWall().start) != null)
                    for (WorkDataBase.UndoRedoParamWall.DataJoinWall dataJoinWall : currentWall.getUndoRedoParamWall().joinWalls.get(currentWall.getUndoRedoParamWall().start)) {
                        Wall wall = getWallById(dataJoinWall.idWall);
                        result2.add(wall);
                    }
            } else if (currentMarker == MarkerEnum.SECOND) {
                if (currentWall.getUndoRedoParamWall() != null && currentWall.getUndoRedoParamWall().isJoinEnd && currentWall.getUndoRedoParamWall().joinWalls.get(currentWall.getUndoRedoParamWall().end) != null)
                    for (WorkDataBase.UndoRedoParamWall.DataJoinWall dataJoinWall : currentWall.getUndoRedoParamWall().joinWalls.get(currentWall.getUndoRedoParamWall().end)) {
                        Wall wall = getWallById(dataJoinWall.idWall);
                        result2.add(wall);
                    }
            }
        }

        if (!result2.isEmpty()) {
            // Every link to the current wall is removed first, then rebuilt below. Without this,
            // stale joins from the old position would remain.
            cleanOtherJoinWalls(currentWall); //Надо бы очистить все связи от текущей стены, потом вновь их расставляем


            Wall wr = result2.get(0);

            //Выравниваем текущую относительно к стене над которой находится
            if (!woundCurrentWal)
                setCorrectionCenterJoin(currentWall, wr, currentPoint);

            // A rack never joins. Only its own corner at the moved end is recomputed.
            if (currentWall.getType() == WallType.RACK) { //Если стена стелаж , то и соединять не нужно ничего
                currentWall.calcNewCorner1(new ArrayList<>(Arrays.asList(currentWall)), currentPoint);
                currentWall.initDataFromDraw(mContext);
            } else if ((currentWall.getWallView() != null ? currentWall.getWallView().getMarkerMoved() : false)) {
                currentWall.calcNewCorner1(new ArrayList<>(Arrays.asList(currentWall)), currentPoint);
                currentWall.initDataFromDraw(mContext);
            } else {
                // Links every pair at the point in both directions: the current wall with each
                // found wall, and each found wall with every other.
                for (Wall res2 : result2) {
                    currentWall.setJoinWalls(currentPoint, res2);
                    res2.setJoinWalls(currentPoint, currentWall);

                    for (Wall res3 : result2) {
                        if (res3.getIdWall() != res2.getIdWall())
                            res2.setJoinWalls(currentPoint, res3);
                    }
                }

                if (!result2.isEmpty()) {
                    if (currentWall.getJoinWalls().get(currentPoint) != null)
                        if (getJoinWall(currentPoint).size() != currentWall.getJoinWalls().get(currentPoint).size())
                            if (!currentWall.getJoinWalls().get(currentPoint).contains(currentWall))
                                currentWall.setJoinWalls(currentPoint, currentWall);

                    currentWall.calcNewCorner1(getJoinWall(currentPoint), currentPoint);
                    // If no corner can be formed, the stale corner is dropped from both the
                    // current wall and the first found wall.
                    if (currentWall.getNewCorner(currentPoint) == null) {
                        wr.deleteNewCorner(currentPoint);
                        currentWall.deleteNewCorner(currentPoint);
                    }

                    for (Wall res4 : getJoinWall(currentPoint)) {
                        res4.initDataFromDraw(mContext);
                    }
                }
            }
        } else { //Если не делаю соединение, т.е. не двигают стены и пр, то пытаюсь найти соединения, тут берутся от того где отсоединились

            //Место где присоединились и где не присоединились
            PointPredictive joinPoint = null;

            ArrayList<Wall> dd = new ArrayList<>();
            if (currentMarker == MarkerEnum.FIRST) {
                for (Map.Entry<PointPredictive, ArrayList<Wall>> val : currentWall.getJoinWalls().entrySet())
                    if (!val.getKey().equals(currentWall.getEndPoint()) && !val.getValue().isEmpty()) {
                        joinPoint = val.getKey();
                        // Only the first non-empty join entry away from the fixed end is used, and
                        // the current wall is excluded.
                        dd.addAll(val.getValue().stream().filter(p -> p.getIdWall() != currentWall.getIdWall()).collect(Collectors.toList()));
                        break;
                    }
            } else if (currentMarker == MarkerEnum.SECOND) {
                for (Map.Entry<PointPredictive, ArrayList<Wall>> val : currentWall.getJoinWalls().entrySet())
                    if (!val.getKey().equals(currentWall.getStartPoint()) && !val.getValue().isEmpty()) {
                        joinPoint = val.getKey();
                        dd.addAll(val.getValue().stream().filter(p -> p.getIdWall() != currentWall.getIdWall()).collect(Collectors.toList()));
                        break;
                    }
            }

            //******************************************************************************************************************
            cleanOtherJoinWalls(currentWall);
            currentWall.deleteNewCorner(currentPoint);

            if (findOnOverlay) {
                PointPredictive startPointCurrent = new PointPredictive();
                PointPredictive endPointCurrent = new PointPredictive();
                Wall result3 = getJoinWinDoorToWall(currentWall, startPointCurrent, endPointCurrent, currentMarker);
                // A coordinate of exactly 0 from getJoinWinDoorToWall is read as "not set". Such
                // an axis keeps the wall's own value.
                if (result3 != null)
                    if ((startPointCurrent.getX() != 0 && startPointCurrent.getY() != 0 && currentMarker == MarkerEnum.FIRST) || (endPointCurrent.getX() != 0 && endPointCurrent.getY() != 0 && currentMarker == MarkerEnum.SECOND))
                        currentWall.setPointPredictive(startPointCurrent.getX() != 0 ? startPointCurrent.getX() : currentWall.getStartPoint().getX(),
                                startPointCurrent.getY() != 0 ? startPointCurrent.getY() : currentWall.getStartPoint().getY(),
                                endPointCurrent.getX() != 0 ? endPointCurrent.getX() : currentWall.getEndPoint().getX(),
                                endPointCurrent.getY() != 0 ? endPointCurrent.getY() : currentWall.getEndPoint().getY());
            }


            // The left-behind walls are linked wherever their endpoints coincide, so the corner
            // survives without the current wall.
            if (!dd.isEmpty()) {
                for (Wall aDd : dd) {
                    for (Wall aDd2 : dd) {
                        if (aDd2.getIdWall() == aDd.getIdWall())
                            continue;

                        if (aDd.getStartPoint().equals(aDd2.getStartPoint())) {
                            aDd.setJoinWalls(aDd.getStartPoint(), aDd2);
                        } else if (aDd.getStartPoint().equals(aDd2.getEndPoint())) {
                            aDd.setJoinWalls(aDd.getStartPoint(), aDd2);
                        } else if (aDd.getEndPoint().equals(aDd2.getStartPoint())) {
                            aDd.setJoinWalls(aDd.getEndPoint(), aDd2);
                        } else if (aDd.getEndPoint().equals(aDd2.getEndPoint())) {
                            aDd.setJoinWalls(aDd.getEndPoint(), aDd2);
                        }
                    }
                }


                dd.get(0).calcNewCorner1(null, joinPoint);
                for (Wall aDd : dd) {
                    aDd.initDataFromDraw(mContext);
                }
            }
        }

        if (updateOtherEndJoinWalls) {
            PointPredictive point;
            if (currentWall.getStartPoint().equals(currentPoint))
                point = currentWall.getEndPoint();
            else
                point = currentWall.getStartPoint();

            if (currentWall.getType() == WallType.RACK) { //Если стена стелаж , то и соединять не нужно ничего
                currentWall.calcNewCorner1(new ArrayList<>(Arrays.asList(currentWall)), point);
                currentWall.initDataFromDraw(mContext);
            } else if (currentWall.getJoinWalls() == null ||
                    currentWall.getJoinWalls().get(point) == null ||
                    currentWall.getJoinWalls().get(point).size() <= 1) {
                currentWall.calcNewCorner1(new ArrayList<>(Arrays.asList(currentWall)), point);
                currentWall.initDataFromDraw(mContext);
            } else {
                ArrayList<Wall> listJoinWall = new ArrayList<>(currentWall.getJoinWalls().get(point));
                for (Wall joinWa : listJoinWall) {
                    joinWa.deleteNewCorner(point);
                    if (currentWall.getIdWall() != joinWa.getIdWall()) {
                        currentWall.setJoinWalls(point, joinWa);
                        joinWa.setJoinWalls(point, currentWall);
                    }
                }

                currentWall.calcNewCorner1(listJoinWall, point);

                for (Wall res : listJoinWall) {
                    res.initDataFromDraw(mContext);
                }
            }

            // Walls overlapping at the moved point also get the corner at their opposite end
            // recomputed.
            if (findOnOverlay)
                result2 = getJoinWall(currentPoint);
            else
                result2 = new ArrayList<>();

            //При этом нужно найти стену с которой есть наложение и тоже надо корректировку сделать со стороны другой точки
            if (!result2.isEmpty()) {
                for (Wall aResult2 : result2) {
                    if (aResult2.getIdWall() == currentWall.getIdWall())
                        continue;

                    PointPredictive point2;
                    if (aResult2.getStartPoint().equals(currentPoint))
                        point2 = aResult2.getEndPoint();
                    else
                        point2 = aResult2.getStartPoint();

                    aResult2.calcNewCorner1(null, point2);

                    for (Wall res4 : getJoinWall(point2)) {
                        res4.initDataFromDraw(mContext);
                    }
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    private void offHighlightWalls(Wall currentWall, MarkerEnum markerNear) {
        List<WallView> divider = currentWall.getDividedWallView(markerNear);
        if (divider != null)
            for (WallView view : divider)
                view.setActiveColorBackground(false);
        currentWall.setDividedWallView(markerNear, null);
    }

    //----------------------------------------------------------------------------------------------
    private void highlightWalls(Wall currentWall, List<Wall> threePointWall, MarkerEnum currentMarker) {
        List<WallView> wallOverlay = new ArrayList<>();

        // The previous highlight for this marker is always cleared, even when nothing new is
        // highlighted.
        offHighlightWalls(currentWall, currentMarker);

        if (currentMarker == MarkerEnum.NOMARKER || currentWall.getType() == WallType.RACK)
            return;

        // The caller's list is appended to.
        List<Wall> threePointWallInternal = getOverlapWall(currentWall);
        if (!threePointWallInternal.isEmpty())
            threePointWall.addAll(threePointWallInternal);

        if (threePointWall.isEmpty())
            return;

        // Other walls already joined to the current one are drawn without the active color.
        List<Integer> listId = currentWall.getJoinWalls().values().stream().flatMap(List::stream).map(Wall::getIdWall).collect(Collectors.toList());

        for (Wall wall : threePointWall) {
            WallView wallView = getWallView(wall.getIdWall());

            boolean isActiveColor = true;
            if (wall.getIdWall() != currentWall.getIdWall() && listId.contains(wall.getIdWall()))
                isActiveColor = false;

            wallView.setActiveColorBackground(isActiveColor);

            // Angles are absolute and rounded to 0.1°, so walls at 30° and -30° compare as
            // parallel. is90 needs an exact 90.0 difference after rounding.
            float angleDegStartCurrent = (float) FloatMathHelper.round(Math.toDegrees(Math.abs(FloatMathHelper.getAngleAxisX(wall.getStartPoint(), wall.getEndPoint()))), 1);
            float angleDegEndCurrent = (float) FloatMathHelper.round(Math.toDegrees(Math.abs(FloatMathHelper.getAngleAxisX(currentWall.getStartPoint(), currentWall.getEndPoint()))), 1);

            boolean is90 = Math.abs(Math.abs(angleDegStartCurrent) - Math.abs(angleDegEndCurrent)) == 90;

            boolean check = currentWall.pointOnAxis(wall.getStartPoint().getX(), currentWall.getStartPoint().getY());
            if (check)
                check = wall.getBend() != 0 ? true : angleDegStartCurrent == angleDegEndCurrent ? true : false;

            if (check) {
                if (currentMarker == MarkerEnum.SECOND || currentMarker == MarkerEnum.FIRST) {
                    boolean contains = FloatMathHelper.isContainsLinePoint(new Line(currentWall.getStartPoint(), currentWall.getEndPoint()), wall.getStartPoint());
                    check = check && contains;
                }
            }

            wallView.setDrawStartRhombus(check);

            // When moving the whole wall, a perpendicular wall touching it still gets its rhombus.
            if (!check && currentMarker == MarkerEnum.MIDDLE) {
                check = FloatMathHelper.isContainsLinePoint(new Line(currentWall.getStartPoint(), currentWall.getEndPoint()), wall.getStartPoint());
                if (check && is90)
                    wallView.setDrawStartRhombus(true);
            }

            check = currentWall.pointOnAxis(wall.getEndPoint().getX(), currentWall.getEndPoint().getY());
            if (check)
                check = wall.getBend() != 0 ? true : angleDegStartCurrent == angleDegEndCurrent ? true : false;

            if (check) {
                if (currentMarker == MarkerEnum.SECOND || currentMarker == MarkerEnum.FIRST) {
                    boolean contains = FloatMathHelper.isContainsLinePoint(new Line(currentWall.getStartPoint(), currentWall.getEndPoint()), wall.getEndPoint());
                    check = check && contains;
                }
            }

            wallView.setDrawEndRhombus(check);

            if (!check && currentMarker == MarkerEnum.MIDDLE) {
                check = FloatMathHelper.isContainsLinePoint(new Line(currentWall.getStartPoint(), currentWall.getEndPoint()), wall.getEndPoint());
                if (check && is90)
                    wallView.setDrawEndRhombus(true);
            }

            wallOverlay.add(wallView);
        }

        // Stored so offHighlightWalls can turn these views off later.
        currentWall.setDividedWallView(currentMarker, wallOverlay);
    }

    //----------------------------------------------------------------------------------------------
    private boolean correctionAxisXY45(Wall currentWall, PointPredictive p, MarkerEnum startEndMarker) {
        PointPredictive pl1 = null;
        double angleDeg = 0;
        double distance = 0;
        double joinRadius = WallMarkerView.getJoinRadius(mContext, mZoom);
        if (startEndMarker == MarkerEnum.FIRST) {
            angleDeg = Math.abs(FloatMathHelper.getDegrees(FloatMathHelper.getAngleAxisX(p, currentWall.getEndPoint())));
            distance = FloatMathHelper.getLengthLine(currentWall.getStartPoint(), p);
            pl1 = currentWall.getEndPoint();
        } else if (startEndMarker == MarkerEnum.SECOND) {
            angleDeg = Math.abs(FloatMathHelper.getDegrees(FloatMathHelper.getAngleAxisX(currentWall.getStartPoint(), p)));
            distance = FloatMathHelper.getLengthLine(currentWall.getEndPoint(), p);
            pl1 = currentWall.getStartPoint();
        }

        // Snapping only applies to a small step, at most one join radius from the marker's current
        // position. p is changed in place only when true is returned.
        if (distance > joinRadius)
            return false;

        if (pl1 == null)
            return false;

        // Near-vertical, within 3°: only x is copied from the other end. Example: pl1 (100,100)
        // and p (102,300) are about 89.4° apart, so p becomes (100,300) if 2 is within the join
        // radius.
        if (Math.abs(angleDeg - 90) <= 3) {
            if (joinRadius < Math.abs((p.getX() - pl1.getX())))
                return false;

            p.setX(pl1.getX());
            return true;
        } else if ((Math.abs(angleDeg - 180) <= 3) || (Math.abs(angleDeg) <= 3)) {
            if (joinRadius < Math.abs((p.getY() - pl1.getY())))
                return false;

            p.setY(pl1.getY());
            return true;
        } else if ((Math.abs(angleDeg - 45) <= 3) || (Math.abs(angleDeg - 135) <= 3)) {
            double distance_p_pl = FloatMathHelper.getLengthLine(p, pl1);

            double angle = FloatMathHelper.getAngleAxisX(startEndMarker == MarkerEnum.FIRST ? currentWall.getEndPoint() : currentWall.getStartPoint(), p);
            angleDeg = 45;
            if (angle > 0 && angle < Math.PI / 2)
                angleDeg = 45;
            else if (angle > Math.PI / 2 && angle < Math.PI)
                angleDeg = 90 + 45;
            else if (angle < 0 && angle > -(Math.PI / 2))
                angleDeg = -90 + 45;
            else if (angle < -(Math.PI / 2) && angle > -Math.PI)
                angleDeg = -90 - 45;
            else
                angleDeg = angle;

            double x_45 = pl1.getX() + Math.cos((angleDeg * Math.PI / 180)) * distance_p_pl;
            double y_45 = pl1.getY() + Math.sin((angleDeg * Math.PI / 180)) * distance_p_pl;
            // When checkScreenBounds is true for the scaled point, the length is shortened so the
            // snapped point lands on the edge it crossed, tested in the order top, left, right,
            // bottom. Example: pl1 (50,20), angle -45°, length 40 gives y -8.3; the length becomes
            // (0-20)/sin(-45°) = 28.3, giving (70,0).
            if (checkScreenBounds((float) x_45 * mZoom, (float) y_45 * mZoom)) {
                if (y_45 < 0)
                    distance_p_pl = (0 - pl1.getY()) / Math.sin(angleDeg * Math.PI / 180);
                else if (x_45 < 0)
                    distance_p_pl = (0 - pl1.getX()) / Math.cos(angleDeg * Math.PI / 180);
                else if (x_45 * mZoom > getWidth())
                    distance_p_pl = ((getWidth() / mZoom) - pl1.getX()) / Math.cos(angleDeg * Math.PI / 180);
                else if ((y_45 * mZoom) > getHeight())
                    distance_p_pl = ((getHeight() / mZoom) - pl1.getY()) / Math.sin(angleDeg * Math.PI / 180);

                x_45 = pl1.getX() + Math.cos((angleDeg * Math.PI / 180)) * distance_p_pl;
                y_45 = pl1.getY() + Math.sin((angleDeg * Math.PI / 180)) * distance_p_pl;
            }

            // The snap is dropped if the snapped point ends up farther than the join radius from
            // where the pointer is.
            double distance_calcPoint_p = FloatMathHelper.getLengthLine(x_45, y_45, p.getX(), p.getY());
            if (joinRadius < distance_calcPoint_p)
                return false;

            p.setX(x_45);
            p.setY(y_45);
            return true;
        }

        return false;
    }

    //----------------------------------------------------------------------------------------------
    private ArrayList<Wall> getWallsAtDisplay() {
        ArrayList<Wall> wallScreen = new ArrayList<Wall>();

        int right = getScreenWidth() > getWidth() ? getWidth() : getScreenWidth();
        int bottom = getScreenHeight() > getHeight() ? getHeight() : getScreenHeight();

        for (int idx = 0; idx < getChildCount(); idx++) {
            View v = getChildAt(idx);
            // Every WallView child that is not GONE is collected, whatever its position. INVISIBLE
            // ones count too.
            if (v != null && v.getVisibility() != GONE) {
                if (v instanceof WallView) {
                    WallView viewpager = (WallView) v;
                    wallScreen.add(viewpager.getWall());
                }
            }
        }

        return wallScreen;
    }
}
