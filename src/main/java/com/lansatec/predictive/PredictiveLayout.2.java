package com.lansatec.predictive;
import android.content.Context;
import android.view.ViewGroup;

import java.util.ArrayList;

public class PredictiveLayout extends ViewGroup implements Model.DataUpdateListener {
    private Context mContext;
    private UndoRedoManager undoRedoManager;
    private ArrayList<WorkDataBase.UndoRedoParamWall> arrUndo;

    /**
     * Reports false for both directions while no undo manager exists, so callers need not check
     * for one first.
     */
    public boolean containsUndoRedo(boolean isUndo) {
        if (isUndo) {
            if (undoRedoManager != null) {
                return undoRedoManager.isUndoAvailable();
            } else {
                return false;
            }
        } else {
            if (undoRedoManager != null) {
                return undoRedoManager.isRedoAvailable();
            } else {
                return false;
            }
        }
    }

    /**
     * Walks the undo list from newest to oldest and counts entries that touch idWall, either
     * directly or through a linked entry. With getUndo the first hit is returned; otherwise the
     * second hit, the state before the latest one, is returned. Fewer hits than that give an empty
     * entry.
     */
    private WorkDataBase.UndoRedoParamWall getUndoPreviousParamWall(int idWall, boolean getUndo) {
        WorkDataBase.UndoRedoParamWall rez = new WorkDataBase.UndoRedoParamWall();
        byte cnt = 0;
        for (int x = arrUndo.size() - 1; x >= 0; x--) {
            rez = getParamUndo(x);
            if (!rez.isEmpty() && rez.idWall == idWall) {
                cnt++;
            } else if (rez.linkObjects.stream().filter(r -> r.idWall == idWall).findAny().orElse(null) != null) {
                cnt++;
                // On the second hit through a link, the linked sub-entry for idWall is returned
                // rather than the whole entry.
                if (cnt > 1) {
                    rez = rez.linkObjects.stream().filter(r -> r.idWall == idWall).findAny().orElse(new WorkDataBase.UndoRedoParamWall());
                    break;
                }
            }
            if (getUndo && cnt == 1) return rez;
            if (cnt > 1) break;
        }
        if (cnt > 1) return rez;
        return new WorkDataBase.UndoRedoParamWall();
    }

    /**
     * Moves the joined end of every wall saved at this point onto the point and returns the walls
     * that moved. Walls that are no longer found are skipped.
     */
    private ArrayList<Wall> setPointOtherWalls(WorkDataBase.UndoRedoParamWall undoRedoParamWall, PointPredictive point) {
        ArrayList<Wall> tempWalls = new ArrayList<>();
        Wall wallTemp;
        for (WorkDataBase.UndoRedoParamWall.DataJoinWall join : undoRedoParamWall.joinWalls.get(point)) {
            wallTemp = getWallById(join.idWall);
            if (wallTemp.isEmpty()) continue;
            tempWalls.add(wallTemp);
            if (join.isJoinEnd)
                wallTemp.setPointPredictive(wallTemp.getStartPoint(), point);
            if (join.isJoinStart)
                wallTemp.setPointPredictive(point, wallTemp.getEndPoint());
        }
        return tempWalls;
    }
    private void showWallForUndoRedo(boolean isUndo, Wall wall, WorkDataBase.UndoRedoParamWall param, int contains, boolean isDrawUndo, int idWallDraw) {
        PointPredictive defPoint = param.start;
        MarkerEnum eMark = MarkerEnum.NOMARKER;
        if (param == null) return;
        // The deletion flag is read only from the undo entry at index contains. On redo the wall
        // is never treated as deleted.
        boolean isDel = isUndo ? getParamUndo(contains).isDel : false;
        boolean isMove = false;
        // Copies of the endpoints taken before anything moves. The neighbour repair at the end
        // looks up walls still joined at these old positions.
        PointPredictive oldPointS = new PointPredictive(wall.getStartPoint().getX(), wall.getStartPoint().getY()),
                oldPointE = new PointPredictive(wall.getEndPoint().getX(), wall.getEndPoint().getY());

        if (wall.getStartPoint().equals(param.start) == false || isDel) {
            defPoint = param.start;
            eMark = MarkerEnum.FIRST;
            // A deleted wall does not rejoin at this end.
            boolean checkJoin = isDel ? false : param.isJoinStart;
            // While an undo is being drawn, the start point id is cleared and joining is not
            // checked.
            if (isDrawUndo) {
                wall.setStartPointId(0L);
                checkJoin = false;
            }
            if (param.isJoinStart) {
                // The wall has no joins at its start, so every saved neighbour's joined end is
                // pulled onto the saved start. The wall being drawn, idWallDraw, is never moved.
                if (wall.getJoinWalls().get(wall.getStartPoint()) == null || wall.getJoinWalls().get(wall.getStartPoint()).isEmpty()) {
                    //если связей не было то соединяем всю связь
                    for (WorkDataBase.UndoRedoParamWall.DataJoinWall wS : param.joinWalls.get(param.start)) {
                        if (wS.idWall == idWallDraw) continue;
                        Wall wCurEnd = getWallById(wS.idWall);
                        if (wS.isJoinEnd) {
                            wCurEnd.setPointPredictive(wCurEnd.getStartPoint().getX(), wCurEnd.getStartPoint().getY(), param.start.getX(), param.start.getY());
                        } else if (wS.isJoinStart) {
                            wCurEnd.setPointPredictive(param.start.getX(), param.start.getY(), wCurEnd.getEndPoint().getX(), wCurEnd.getEndPoint().getY());
                        }
                    }
                } else if (param.joinWalls.get(param.start).isEmpty() == false) {
                    boolean addToEndJoin = true;
                    for (WorkDataBase.UndoRedoParamWall.DataJoinWall joinWall : param.joinWalls.get(param.start)) {
                        if (wall.getJoinWalls().get(wall.getStartPoint()).stream().filter(w -> w.getIdWall() == joinWall.idWall).count() > 0L) {
                            addToEndJoin = false;
                            break;
                        }
                    }
                    if (addToEndJoin) {
                        WorkDataBase.UndoRedoParamWall.DataJoinWall nextJoinWall = param.joinWalls.get(param.start).stream().filter(w -> w.idWall != wall.getIdWall()).findFirst().get();
                        if (nextJoinWall != null && nextJoinWall.idWall != idWallDraw) {
                            Wall tempwall = getWallById(nextJoinWall.idWall);
                            wall.setStartPointId(nextJoinWall.isJoinStart ? tempwall.getStartPointId() : tempwall.getEndPointId());
                        }
                    }
                }
            }
            // For a plain wall with no linked walls, the current start joins and point id are
            // dropped before the saved neighbours are pulled back onto the saved start.
            if (param.linkObjects.size() == 0 && param.joinWalls.size() != 0 && param.isJoinStart && param.joinWalls.get(param.start) != null) {
                if (wall.getJoinWalls().get(wall.getStartPoint()) != null) {
                    wall.getJoinWalls().remove(wall.getStartPoint());
                    wall.setStartPointId(0L);
                }
                for (WorkDataBase.UndoRedoParamWall.DataJoinWall wS : param.joinWalls.get(param.start)) {
                    if (wS.idWall == idWallDraw) continue;
                    Wall wCurEnd = getWallById(wS.idWall);
                    if (wS.isJoinEnd) {
                        wCurEnd.setPointPredictive(wCurEnd.getStartPoint().getX(), wCurEnd.getStartPoint().getY(), param.start.getX(), param.start.getY());
                    } else if (wS.isJoinStart) {
                        wCurEnd.setPointPredictive(param.start.getX(), param.start.getY(), wCurEnd.getEndPoint().getX(), wCurEnd.getEndPoint().getY());
                    }
                }
            }
            // The wall is redrawn from the restored start with the first marker.
            showWall(wall, defPoint, checkJoin, eMark, param.isJoinStart, true);
        }
        // Same steps as the start end, applied to the end point with the second marker.
        if (wall.getEndPoint().equals(param.end) == false || isDel) {
            defPoint = param.end;
            eMark = MarkerEnum.SECOND;
            boolean checkJoin = isDel ? false : param.isJoinEnd;
            if (isDrawUndo) {
                wall.setEndPointId(0L);
                checkJoin = false;
            }
            if (param.isJoinEnd) {
                if (wall.getJoinWalls().get(wall.getEndPoint()) == null || wall.getJoinWalls().get(wall.getEndPoint()).isEmpty()) {
                    //если связей не было то соединяем всю связь
                    for (WorkDataBase.UndoRedoParamWall.DataJoinWall wE : param.joinWalls.get(param.end)) {
                        if (wE.idWall == idWallDraw) continue;
                        Wall wCurEnd = getWallById(wE.idWall);
                        if (wE.isJoinEnd) {
                            wCurEnd.setPointPredictive(wCurEnd.getStartPoint().getX(), wCurEnd.getStartPoint().getY(), param.end.getX(), param.end.getY());
                        } else if (wE.isJoinStart) {
                            wCurEnd.setPointPredictive(param.end.getX(), param.end.getY(), wCurEnd.getEndPoint().getX(), wCurEnd.getEndPoint().getY());
                        }
                    }
                } else if (param.joinWalls.get(param.end) != null && param.joinWalls.get(param.end).isEmpty() == false) {
                    boolean addToEndJoin = true;
                    for (WorkDataBase.UndoRedoParamWall.DataJoinWall joinWall : param.joinWalls.get(param.end)) {
                        if (wall.getJoinWalls().get(wall.getEndPoint()).stream().filter(w -> w.getIdWall() == joinWall.idWall).count() > 0L) {
                            addToEndJoin = false;
                            break;
                        }
                    }
                    if (addToEndJoin) {
                        WorkDataBase.UndoRedoParamWall.DataJoinWall nextJoinWall = param.joinWalls.get(param.end).stream().filter(w -> w.idWall != wall.getIdWall()).findFirst().get();
                        if (nextJoinWall != null && nextJoinWall.idWall != idWallDraw) {
                            Wall tempwall = getWallById(nextJoinWall.idWall);
                            wall.setEndPointId(nextJoinWall.isJoinStart ? tempwall.getStartPointId() : tempwall.getEndPointId());
                        }
                    }
                }
            }
            if (param.linkObjects.size() == 0 && param.joinWalls.size() != 0 && param.isJoinEnd && param.joinWalls.get(param.end) != null) {
                if (wall.getJoinWalls().get(wall.getEndPoint()) != null) {
                    wall.getJoinWalls().remove(wall.getEndPoint());
                    wall.setEndPointId(0L);
                }
                for (WorkDataBase.UndoRedoParamWall.DataJoinWall wE : param.joinWalls.get(param.end)) {
                    if (wE.idWall == idWallDraw) continue;
                    Wall wCurEnd = getWallById(wE.idWall);
                    if (wE.isJoinEnd) {
                        wCurEnd.setPointPredictive(wCurEnd.getStartPoint().getX(), wCurEnd.getStartPoint().getY(), param.end.getX(), param.end.getY());
                    } else if (wE.isJoinStart) {
                        wCurEnd.setPointPredictive(param.end.getX(), param.end.getY(), wCurEnd.getEndPoint().getX(), wCurEnd.getEndPoint().getY());
                    }
                }
            }

            showWall(wall, defPoint, checkJoin, eMark, param.isJoinEnd, true);
        }
        //door
        if (param.type == WallType.DOOR && param.openDirection != wall.getOpenDirection() && !isDel) {
            wall.setOpenDirection(param.openDirection);
            showWall(wall, wall.getStartPoint(), true, MarkerEnum.FIRST, false, true);
        }
        //rectangle
        if (param.linkObjects.isEmpty() == false && param.linkObjects.size() == 2 && isDel == false) {
            isMove = true;
            wall.setPointPredictive(param.start.getX(), param.start.getY(), param.end.getX(), param.end.getY());
            WorkDataBase.UndoRedoParamWall paramTemp1;
            WorkDataBase.UndoRedoParamWall paramTemp2;
            paramTemp1 = param.linkObjects.get(0);
            paramTemp2 = param.linkObjects.get(1);
            // The wall being drawn is replaced by an empty Wall so it stays where it is. The
            // linked walls move only when both are present.
            Wall t1 = paramTemp1.idWall == idWallDraw ? new Wall() : getWallById(paramTemp1.idWall);
            Wall t2 = paramTemp2.idWall == idWallDraw ? new Wall() : getWallById(paramTemp2.idWall);

            if (t1.isEmpty() == false && t2.isEmpty() == false) {
                t1.setPointPredictive(paramTemp1.start.getX(), paramTemp1.start.getY(), paramTemp1.end.getX(), paramTemp1.end.getY());
                t2.setPointPredictive(paramTemp2.start.getX(), paramTemp2.start.getY(), paramTemp2.end.getX(), paramTemp2.end.getY());
            }
            ArrayList<Wall> wJoinS = getJoinWall(wall.getStartPoint()),
                    wJoinE = getJoinWall(wall.getEndPoint());
            //если по краям есть соединения нужно перейти и их обратить
            if (wJoinS.size() >= 2) {
                for (Wall tempW : wJoinS) {
                    wall.setJoinWalls(wall.getStartPoint(), tempW);
                    tempW.setJoinWalls(wall.getStartPoint(), wall);
                }
            }
            if (wJoinE.size() >= 2) {
                for (Wall tempW : wJoinE) {
                    wall.setJoinWalls(wall.getEndPoint(), tempW);
                    tempW.setJoinWalls(wall.getEndPoint(), wall);
                }
            }
        }

        if (param.idMaterial != wall.getIdMaterial()) {
            wall.setMaterial(param.idMaterial, getMaterialWall());
        }
        // A single redraw at the end covers a move, a bend change and a width change.
        boolean isUpdate = isMove;
        // Bend values are compared rounded to 4 digits. The saved bend is in radians, and setBend
        // takes degrees.
        if (FloatMathHelper.round(param.bend, 4) != FloatMathHelper.round(wall.getBend(), 4)) {
            wall.setBend(Math.toDegrees(param.bend));
            isUpdate = true;
        }
        // The saved width is unscaled, while the wall width includes the zone scale. For example,
        // 0.2 × 50 = 10.0 is compared against a wall width of 10.0.
        if (FloatMathHelper.round(param.width * wall.getScaleZone(), 4) != FloatMathHelper.round(wall.getWidth(), 4)) {
            wall.setWidth(param.width);
            isUpdate = true;
        }
        if (isUpdate) {
            showWall(wall, wall.getStartPoint(), true, MarkerEnum.FIRST, true, true);
        }

        //сдвигаем всех соседей боковые
        //обновляем одинаковые точки для возможного последующего вычисления угла стен что бы не отличался угол соединения
        ArrayList<Wall> wSelStart = wall.getStartPoint().equals(oldPointS) ? new ArrayList<>() : getJoinWall(oldPointS),
                wSelEnd = wall.getEndPoint().equals(oldPointE) ? new ArrayList<>() : getJoinWall(oldPointE);
        //если одна соединена с двумя они должны сойтись
        for (Wall w : wSelStart) {
            // Drops join entries whose wall no longer touches that join point.
            for (PointPredictive joinPoint : w.getJoinWalls().keySet()) {
                w.getJoinWalls().get(joinPoint)
                        .removeIf(wk -> wk.getStartPoint().equals(joinPoint) == false && wk.getEndPoint().equals(joinPoint) == false);
            }
        }
        //тут мы дополняем для двух на одну стена так же
        boolean isChangeBendS = false;
        // The walls left at the old start are linked to each other, so they stay joined once this
        // wall has moved away.
        for (Wall w : wSelStart) {
            for (Wall wj : wSelStart) {
                if (wj.getIdWall() == w.getIdWall()) continue;
                w.setJoinWalls(oldPointS, wj);
            }
        }
        for (Wall wall1 : wSelStart) {
            // The corner is recomputed once per point, from the first neighbour. Every neighbour
            // is then reinitialised.
            if (isChangeBendS == false) {
                wall1.calcNewCorner1(null, oldPointS);
                isChangeBendS = true;
            }
            wall1.initDataFromDraw(mContext);
        }
        //если две стены пересекаются с третьей то для точек s to e это скорее всего одна стена
        for (Wall w : wSelEnd) {
            cleanOtherJoinWalls(w);
        }

        for (Wall w : wSelEnd) {
            for (Wall wj : wSelEnd) {
                if (wj.getIdWall() == w.getIdWall()) continue;
                w.setJoinWalls(oldPointE, wj);
            }
        }
        boolean isChangeBendE = false;
        for (Wall wall1 : wSelEnd) {
            if (isChangeBendE == false) {
                wall1.calcNewCorner1(null, oldPointE);
                isChangeBendE = true;
            }
            wall1.initDataFromDraw(mContext);
        }
    }

    // isExact: compare points with 6-digit precision instead of a pixel tolerance
    private boolean isDifferenceWall(Wall wall, WorkDataBase.UndoRedoParamWall param, boolean isExact) {
        if (!isExact) {
            // Without isExact, endpoints count as different only beyond 1.5 on either axis.
            if (Math.abs(param.start.getX() - wall.getStartPoint().getX()) > 1.5
                    || Math.abs(param.start.getY() - wall.getStartPoint().getY()) > 1.5
                    || Math.abs(param.end.getX() - wall.getEndPoint().getX()) > 1.5
                    || Math.abs(param.end.getY() - wall.getEndPoint().getY()) > 1.5) {
                return true;
            }
        } else if (!param.start.equals(wall.getStartPoint(), 6) || !param.end.equals(wall.getEndPoint(), 6)) {
            return true;
        }
        // Widths are compared rounded to 2 digits, after the saved width is scaled by the zone
        // scale in pixels.
        if (FloatMathHelper.round(wall.getWidth(), 2) != FloatMathHelper.round(param.width * getScaleZonePx(), 2)) {
            return true;
        }
        // Bend is compared with no rounding, so any drift counts as a difference.
        if (wall.getBend() != param.bend) {
            return true;
        }
        if (param.idMaterial != wall.getIdMaterial()) {
            return true;
        }
        if (param.material.Absorption != wall.getAbsorption() || param.material.Reflection != wall.getReflection()) {
            return true;
        }
        if (param.openDirection != wall.getOpenDirection()) {
            return true;
        }
        if (wall.getJoinWalls() != null) {
            // An end that has joins but was saved unjoined is held to a tighter 0.5 tolerance.
            if (wall.getJoinWalls().get(wall.getStartPoint()) != null && !param.isJoinStart) {
                if (!isExact) {
                    if (Math.abs(param.start.getX() - wall.getStartPoint().getX()) > 0.5
                            || Math.abs(param.start.getY() - wall.getStartPoint().getY()) > 0.5) {
                        return true;
                    }
                } else if (!param.start.equals(wall.getStartPoint(), 6)) {
                    return true;
                }
            }
            if (wall.getJoinWalls().get(wall.getStartPoint()) == null && param.isJoinStart) {
                return true;
            }
            // The joins at this end, not counting the wall itself, must match the saved list in
            // both count and wall ids.
            if (wall.getJoinWalls().get(wall.getStartPoint()) != null && param.isJoinStart) {
                ArrayList<Wall> otherWalls = new ArrayList<>();
                for (Wall w : wall.getJoinWalls().get(wall.getStartPoint())) {
                    if (w.getIdWall() == wall.getIdWall()) continue;
                    otherWalls.add(w);
                }
                if (param.joinWalls.get(param.start).size() != otherWalls.size()) {
                    return true;
                }
                for (WorkDataBase.UndoRedoParamWall.DataJoinWall join : param.joinWalls.get(param.start)) {
                    if (otherWalls.stream().filter(w -> w.getIdWall() == join.idWall).findAny().orElse(null) == null) {
                        return true;
                    }
                }
            }
            if (wall.getJoinWalls().get(wall.getEndPoint()) != null && !param.isJoinEnd) {
                if (!isExact) {
                    if (Math.abs(param.end.getX() - wall.getEndPoint().getX()) > 0.5
                            || Math.abs(param.end.getY() - wall.getEndPoint().getY()) > 0.5) {
                        return true;
                    }
                } else if (!param.end.equals(wall.getEndPoint(), 6)) {
                    return true;
                }
            }
            if (wall.getJoinWalls().get(wall.getEndPoint()) == null && param.isJoinEnd) {
                return true;
            }
            if (wall.getJoinWalls().get(wall.getEndPoint()) != null && param.isJoinEnd) {
                ArrayList<Wall> otherWalls = new ArrayList<>();
                for (Wall w : wall.getJoinWalls().get(wall.getEndPoint())) {
                    if (w.getIdWall() == wall.getIdWall()) continue;
                    otherWalls.add(w);
                }
                if (param.joinWalls.get(param.end).size() != otherWalls.size()) {
                    return true;
                }
                for (WorkDataBase.UndoRedoParamWall.DataJoinWall join : param.joinWalls.get(param.end)) {
                    if (otherWalls.stream().filter(w -> w.getIdWall() == join.idWall).findAny().orElse(null) == null) {
                        return true;
                    }
                }
            }
        } else if (param.isJoinStart || param.isJoinEnd) {
            return true;
        }
        return false;
    }
}
