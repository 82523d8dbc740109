package com.lansatec.predictive;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * View group holding WallView children. It splits, trims and rejoins walls as they are separated.
 */
public class PredictiveLayout extends ViewGroup implements Model.DataUpdateListener {

    private Model mModel;
    private Context mContext;

    private PointPredictive startPoint;

    private PointPredictive endPoint;

    /**
     * Read only for the latest undo entry of a wall, to restore its joins.
     */
    private UndoRedoManager undoRedoManager;

    // Separation Wall

    /**
     * Separates the wall according to the strategy chosen for it
     *
     * @param wall           is separation Wall
     * @param typeSeparation is start/end/middle point separation
     * @return list of the resulting walls
     */
    private ArrayList<Wall> separationWall(final Wall wall, final MarkerEnum typeSeparation) {
        // Collects every wall changed by this call and by the recursive calls it makes.
        ArrayList<Wall> walls = new ArrayList<>(2);
        try {
            // A strategy of 0 means none applies. Only joined walls get a second try.
            int selectedStrategySeparation = getStrategySeparation(wall, typeSeparation);
            // No strategy found for a joined wall: restore the joins and look again
            if (selectedStrategySeparation == 0) {
                if (wall.getJoinWalls() != null) {
                    if (typeSeparation == MarkerEnum.FIRST || typeSeparation == MarkerEnum.SECOND) {
                        // Only the latest undo entry for this wall is checked. Joins are restored
                        // only when that entry recorded a join on the same end being separated.
                        WorkDataBase.UndoRedoParamWall undoRedoParamWall = undoRedoManager.undoPeek(wall.getIdWall());
                        if (undoRedoParamWall != null) {
                            if ((undoRedoParamWall.isJoinStart && typeSeparation == MarkerEnum.FIRST) ||
                                    (typeSeparation == MarkerEnum.SECOND && undoRedoParamWall.isJoinEnd)) {
                                showWall(wall, wall.getEndPoint(), true);
                                // The strategy is asked again after the joins are restored, so the
                                // branches below act on it. If it is still 0, none of them runs.
                                selectedStrategySeparation = getStrategySeparation(wall, typeSeparation);
                            }
                        }
                    } else if (typeSeparation == MarkerEnum.MIDDLE) {
                        showWall(wall, wall.getMiddlePoint(), true, typeSeparation, true);
                        if (wall.getJoinWalls() != null && wall.getJoinWalls().get(wall.getEndPoint()) != null) {

                            // Ids are collected into a new list, with the wall itself filtered
                            // out, before any recursion starts. The recursive separationWall calls
                            // change join lists, so the loop must not walk the live list. Each id
                            // is looked up again through getWallById so the current object is
                            // used.
                            ArrayList<Integer> endPointWallsJoin = new ArrayList<>(((ArrayList<Wall>) wall.getJoinWalls().get(wall.getEndPoint())).stream().filter(wall1 -> wall1.getIdWall() != wall.getIdWall()).map(Wall::getIdWall).collect(Collectors.toList()));
                            for (int idEndPointJoinWall : endPointWallsJoin) {
                                Wall endPointJoinWall = getWallById(idEndPointJoinWall);

                                // Walls joined at the end point are separated recursively only
                                // when their own second-point strategy is 4.
                                if (getStrategySeparation(endPointJoinWall, MarkerEnum.SECOND) == 4) {
                                    walls.addAll(separationWall(endPointJoinWall, MarkerEnum.SECOND));
                                }
                            }

                            ArrayList<Integer> startPointWallsJoin = new ArrayList<>(((ArrayList<Wall>) wall.getJoinWalls().get(wall.getStartPoint())).stream().filter(wall1 -> wall1.getIdWall() != wall.getIdWall()).map(Wall::getIdWall).collect(Collectors.toList()));
                            for (int idStartPointJoinWall : startPointWallsJoin) {
                                Wall startPointJoinWall = getWallById(idStartPointJoinWall);

                                if (getStrategySeparation(startPointJoinWall, MarkerEnum.FIRST) == 4) {
                                    walls.addAll(separationWall(startPointJoinWall, MarkerEnum.FIRST));
                                }
                            }
                        }
                    }
                }
            }
            Wall wallSplitting = null;
            if (selectedStrategySeparation == 1) {
                // Separation wall by door
                Wall separationWall = getJoinWinDoorToWall(wall, new PointPredictive(), new PointPredictive(), typeSeparation);

                PointPredictive startNewWall = wall.getStartPoint();
                PointPredictive endNewWall = wall.getEndPoint();

                //Старт плавающая стенка ближе чем ожидаемая стенка, значит меняем pointEnd
                if (FloatMathHelper.getLengthLine(separationWall.getStartPoint(), startNewWall) > FloatMathHelper.getLengthLine(separationWall.getStartPoint(), endNewWall)) {
                    PointPredictive cutPoint = endNewWall;
                    endNewWall = new PointPredictive(separationWall.getEndPoint().getX(), separationWall.getEndPoint().getY());
                    // Длина от нового начала до окончания ожидаемой стенки
                    float remindWall = (float) FloatMathHelper.getLengthLine(startNewWall, endNewWall);
                    // Проверка если длина стенки до окончания меньше минимальной или если от окончания до
                    // нового начала короткая
                    if (FloatMathHelper.isMinLenWall(remindWall, getScaleZonePx()) || FloatMathHelper.isMinLenWall((float) FloatMathHelper.getLengthLine(separationWall.getStartPoint(), cutPoint), getScaleZonePx()))
                        return walls;

                    // The separating wall is shortened to end at the cut point and joined to the
                    // wall from both sides. It takes the wall's end id so the shared corner keeps
                    // a single id.
                    separationWall.setPointPredictive(separationWall.getStartPoint().getX(), separationWall.getStartPoint().getY(), cutPoint.getX(), cutPoint.getY());
                    separationWall.setJoinWalls(cutPoint, wall);
                    separationWall.setEndPointId(wall.getEndPointId());
                    wall.setJoinWalls(cutPoint, separationWall);

                    wallSplitting = separationWall;
                    wallSplitting.setSeparateName(generateWallNameWithSuffix(wallSplitting, false));
                    showWall(wallSplitting, wallSplitting.getEndPoint(), true);
                    walls.add(wallSplitting);
                } else {
                    // Конец плавающая стенка ближе чем ожидаемая стенка, значит меняем pointStart
                    PointPredictive cutPoint = startNewWall;
                    // In this case the cut point is the wall's start, and the second wall runs
                    // from the wall's end to the separating wall's end.
                    startNewWall = endNewWall;
                    endNewWall = new PointPredictive(separationWall.getEndPoint().getX(), separationWall.getEndPoint().getY());

                    // Длина от нового начала до ожидаемого конца стенки
                    float remindWall = (float) FloatMathHelper.getLengthLine(startNewWall, endNewWall);
                    // Проверка если длина стенки до окончания меньше минимальной или если от окончания до
                    // нового начала короткая
                    if (FloatMathHelper.isMinLenWall(remindWall, getScaleZonePx()) || FloatMathHelper.isMinLenWall((float) FloatMathHelper.getLengthLine(separationWall.getStartPoint(), cutPoint), getScaleZonePx()))
                        return walls;
                    separationWall.setPointPredictive(separationWall.getStartPoint().getX(), separationWall.getStartPoint().getY(), cutPoint.getX(), cutPoint.getY());
                    separationWall.setJoinWalls(cutPoint, wall);
                    // Here the corner id comes from the wall's start, matching the cut point
                    // chosen above.
                    separationWall.setEndPointId(wall.getStartPointId());
                    wall.setJoinWalls(cutPoint, separationWall);

                    wallSplitting = separationWall;
                    wallSplitting.setSeparateName(generateWallNameWithSuffix(wallSplitting, false));
                    showWall(wallSplitting, wallSplitting.getEndPoint(), true);

                    walls.add(wallSplitting);
                }

                // Create fill Second Wall
                WallParam wallParam = new WallParam();
                wallParam.type = wallSplitting.getType();
                // Custom materials go through getCustomDuplicateMaterial. Any other material is
                // assigned to the new wall as it is.
                if (wallSplitting.getMaterial() instanceof WallMaterials.CustomMaterial) {
                    wallParam.material = WallMaterials.getCustomDuplicateMaterial(wallSplitting.getMaterial());
                } else {
                    wallParam.material = wallSplitting.getMaterial();
                }
                // Converts pixels to centimetres, with getScaleZonePx() as pixels per 100 cm.
                // Example: width 15 px at scale 50 gives 15 / 50 * 100 = 30 cm.
                wallParam.widthInCm = (wallSplitting.getWidth() / getScaleZonePx()) * 100f;
                Wall wallSplitting2 = new Wall(startNewWall, endNewWall, wallParam, getScaleZonePx());
                wallSplitting2.setSeparateName(generateWallNameWithSuffix(wallSplitting, true));
                addWallOrRouter(new WallView(mContext, wallSplitting2, false, mModel));
                // The second wall is joined at whichever end of the wall it shares exactly. It
                // takes that end's point id, on its own start or end to match. If neither end
                // matches, no join is made.
                if (wall.getStartPoint().equals(wallSplitting2.getStartPoint()) || wall.getStartPoint().equals(wallSplitting2.getEndPoint())) {
                    wallSplitting2.setJoinWalls(wall.getStartPoint(), wall);
                    if (wall.getStartPoint().equals(wallSplitting2.getStartPoint())) {
                        wallSplitting2.setStartPointId(wall.getStartPointId());
                    } else {
                        wallSplitting2.setEndPointId(wall.getStartPointId());
                    }
                    wall.setJoinWalls(wall.getStartPoint(), wallSplitting2);
                } else if (wall.getEndPoint().equals(wallSplitting2.getStartPoint()) || wall.getEndPoint().equals(wallSplitting2.getEndPoint())) {
                    wallSplitting2.setJoinWalls(wall.getEndPoint(), wall);
                    if (wall.getEndPoint().equals(wallSplitting2.getStartPoint())) {
                        wallSplitting2.setStartPointId(wall.getEndPointId());
                    } else {
                        wallSplitting2.setEndPointId(wall.getEndPointId());
                    }
                    wall.setJoinWalls(wall.getEndPoint(), wallSplitting2);
                }
                // The second wall is shown with no marker at its end.
                showWall(wallSplitting2, endNewWall, false, MarkerEnum.NOMARKER, true);
                walls.add(wallSplitting2);

                checkJoinAndDelLink(wallSplitting2, wallSplitting);

                // Intersecting walls are not processed for this strategy
                wallSplitting = null;

            } else if (selectedStrategySeparation == 2) {
                // separation wall start(first) point in Wall along side wall
                wallSplitting = getWallForPoint(wall, new PointPredictive(wall.getStartPoint().getX(), wall.getStartPoint().getY()));

                if (wallSplitting != null) {

                    // Save end point of the split wall
                    PointPredictive savePointEndSplitWall = new PointPredictive(wallSplitting.getEndPoint().getX(), wallSplitting.getEndPoint().getY());
                    // The end point and its id are copied before the split wall is cut, because
                    // setPointPredictive and setEndPointId below overwrite both.
                    long endIdSplitWall = wallSplitting.getEndPointId();
                    // Проверка является ли стенка соединенной с другой
                    boolean isJoinWall = false;
                    // A join list that is present, even if empty, counts as a join here. The
                    // checks in strategies 5, 7 and 8 also require the list to be non-empty.
                    if (wallSplitting.getJoinWalls() != null && wallSplitting.getJoinWalls().get(wallSplitting.getEndPoint()) != null) {
                        isJoinWall = true;
                    }

                    // If the wall's start already sits on the split wall's end, there is nothing
                    // to cut, and the split wall is only re-shown at that point.
                    if (!wall.getStartPoint().equals(savePointEndSplitWall)) {
                        // With the same bend and a shared end at the wall's end, the split wall is
                        // not cut. Its endpoint that coincides with the wall's end moves to the
                        // wall's start, and the join at the old point moves with it.
                        if (wallSplitting.getBend() == wall.getBend() && (wallSplitting.getStartPoint().equals(wall.getEndPoint()) || wallSplitting.getEndPoint().equals(wall.getEndPoint()))) {
                            PointPredictive modelStartPoint = new PointPredictive(wall.getStartPoint().getX(), wall.getStartPoint().getY());
                            PointPredictive savePointEndNextWall;
                            Wall wallSplitting2 = wallSplitting;
                            if (wallSplitting2.getStartPoint().equals(wall.getEndPoint())) {
                                savePointEndNextWall = new PointPredictive(wallSplitting.getStartPoint().getX(), wallSplitting.getStartPoint().getY());
                                wallSplitting2.setPointPredictive(modelStartPoint.getX(), modelStartPoint.getY(), wallSplitting2.getEndPoint().getX(), wallSplitting2.getEndPoint().getY());
                                wallSplitting2.setStartPointId(wall.getStartPointId());
                            } else {
                                savePointEndNextWall = new PointPredictive(wallSplitting2.getEndPoint().getX(), wallSplitting2.getEndPoint().getY());
                                wallSplitting2.setPointPredictive(wallSplitting2.getStartPoint().getX(), wallSplitting2.getStartPoint().getY(), modelStartPoint.getX(), modelStartPoint.getY());
                                wallSplitting2.setEndPointId(wall.getStartPointId());
                            }

                            // The join at the old shared point is removed on both sides before the
                            // new one is added. Otherwise both walls would keep a link at a corner
                            // they no longer share.
                            wallSplitting2.delJoinWall(savePointEndNextWall, wall);
                            wall.delJoinWall(savePointEndNextWall, wallSplitting2);

                            wallSplitting2.setJoinWalls(modelStartPoint, wall);
                            wall.setJoinWalls(modelStartPoint, wallSplitting2);
                            wallSplitting = wallSplitting2;

                            showWall(wallSplitting, wallSplitting.getEndPoint(), true);
                            walls.add(wallSplitting);
                        } else {

                            // Cuts the split wall so it keeps its start and now ends at the wall's
                            // start. The piece from there to the saved end is rebuilt below as a
                            // new wall.
                            wallSplitting.setPointPredictive(wallSplitting.getStartPoint().getX(), wallSplitting.getStartPoint().getY(), wall.getStartPoint().getX(), wall.getStartPoint().getY());

                            wallSplitting.setJoinWalls(wall.getStartPoint(), wall);
                            wallSplitting.setEndPointId(wall.getStartPointId());
                            wall.setJoinWalls(wall.getStartPoint(), wallSplitting);
                            wall.updateJoin();
                            wallSplitting.updateJoin();
                            showWall(wallSplitting, wallSplitting.getEndPoint(), true);
                            wallSplitting.setSeparateName(generateWallNameWithSuffix(wallSplitting, false));
                            walls.add(wallSplitting);

                            WallParam wallParam = new WallParam();
                            wallParam.type = wallSplitting.getType();
                            if (wallSplitting.getMaterial() instanceof WallMaterials.CustomMaterial) {
                                wallParam.material = WallMaterials.getCustomDuplicateMaterial(wallSplitting.getMaterial());
                            } else {
                                wallParam.material = wallSplitting.getMaterial();
                            }
                            wallParam.widthInCm = (wallSplitting.getWidth() / getScaleZonePx()) * 100f;

                            if (!wall.getStartPoint().equals(savePointEndSplitWall)) {
                                Wall wallSplitting2x = new Wall(wall.getStartPoint(), savePointEndSplitWall, wallParam, getScaleZonePx());
                                wallSplitting2x.setSeparateName(generateWallNameWithSuffix(wallSplitting, true));

                                // The remainder is added only if it is not under the minimum wall
                                // length. Otherwise it is discarded, and the split wall simply
                                // ends at the wall's start.
                                if (!FloatMathHelper.isMinLenWall((float) FloatMathHelper.getLengthLine(wallSplitting2x.getStartPoint(), wallSplitting2x.getEndPoint()), getScaleZonePx())) {
                                    addWallOrRouter(new WallView(mContext, wallSplitting2x, false, mModel));
                                    if (wallSplitting2x.getStartPoint().equals(wall.getStartPoint())) {
                                        wallSplitting2x.setJoinWalls(wallSplitting2x.getStartPoint(), wall);
                                        wall.setJoinWalls(wall.getStartPoint(), wallSplitting2x);
                                        ArrayList<Wall> updateJoinList = new ArrayList<>(wall.getJoinWalls().get(wall.getStartPoint()));
                                        for (Wall aClone : updateJoinList) {
                                            aClone.updateJoin();
                                        }
                                        wallSplitting2x.setStartPointId(wall.getStartPointId());
                                        // The remainder keeps the split wall's original end id,
                                        // saved before setEndPointId above overwrote it with the
                                        // wall's start id. Moving that save below the cut would
                                        // give both pieces the same corner id.
                                        wallSplitting2x.setEndPointId(endIdSplitWall);
                                    }
                                    // Clear duplicates in join wall join list
                                    for (Wall wall1 : wall.getJoinWalls().get(wall.getStartPoint())) {
                                        for (Wall wall2 : wall.getJoinWalls().get(wall.getStartPoint())) {
                                            if (wall1.getIdWall() != wall2.getIdWall()) {
                                                if (wall2.getIdWall() != wall.getIdWall()) {
                                                    wall1.setJoinWalls(wall.getStartPoint(), wall2);
                                                }
                                            }
                                        }
                                    }

                                    // The remainder shows a joined end only if the original split
                                    // wall had a join list at its end.
                                    showWall(wallSplitting2x, wallSplitting2x.getEndPoint(), isJoinWall);

                                    walls.add(wallSplitting2x);

                                    checkJoinAndDelLink(wallSplitting2x, wallSplitting);

                                    Wall overlappingWall = null;
                                    // If the new remainder overlaps another wall end to end
                                    // (strategy 5), it is taken out of the result and that other
                                    // wall is separated recursively. Otherwise the cut piece is
                                    // checked the same way.
                                    if (getStrategySeparation(wallSplitting2x, MarkerEnum.FIRST) == 5) {
                                        walls.remove(wallSplitting2x);
                                        overlappingWall = getOneOverlappingStartEndWall(wallSplitting2x);
                                    } else if (getStrategySeparation(wallSplitting, MarkerEnum.FIRST) == 5) {
                                        overlappingWall = getOneOverlappingStartEndWall(wallSplitting);
                                    }

                                    if (overlappingWall != null) {
                                        walls.addAll(separationWall(overlappingWall, MarkerEnum.FIRST));
                                    }
                                }
                            }
                        }
                    } else {
                        showWall(wallSplitting, wall.getStartPoint(), true);
                    }
                }

                //show wall middle point with joins walls
                if (wallSplitting != null) {
                    if (typeSeparation == MarkerEnum.MIDDLE) {
                        // When separating from the middle, the end point is checked too, after the
                        // start has been handled.
                        FloatMathHelper.ResultDistance resultDistance = getResultDistanceForPoint(wall, wall.getEndPoint());
                        // The 0.001 tolerance lets an end lying on another wall up to float
                        // rounding still count as touching.
                        if (resultDistance != null && resultDistance.getDistance() <= 0.001f) {
                            walls.addAll(separationWall(wall, MarkerEnum.SECOND));
                        } else {
                            int strategyStartWall = getStrategySeparation(wall, MarkerEnum.FIRST);
                            if (strategyStartWall != 0)
                                walls.addAll(separationWall(wall, MarkerEnum.FIRST));
                        }


                    }
                }

            } else if (selectedStrategySeparation == 3) {
                // Mirror of strategy 2, working from the wall's end point instead of its start.
                wallSplitting = getWallForPoint(wall, new PointPredictive(wall.getEndPoint().getX(), wall.getEndPoint().getY()));

                if (wallSplitting != null) {

                    // Save pointEnd Wall Split
                    PointPredictive savePointEndSplitWall = new PointPredictive(wallSplitting.getEndPoint().getX(), wallSplitting.getEndPoint().getY());
                    long endIdSplitWall = wallSplitting.getEndPointId();
                    // Проверка является ли стенка соединенной с другой
                    boolean isJoinWall = false;
                    if (wallSplitting.getJoinWalls() != null && wallSplitting.getJoinWalls().get(wallSplitting.getEndPoint()) != null) {
                        isJoinWall = true;
                    }

                    if (!wall.getEndPoint().equals(savePointEndSplitWall)) {
                        if (wallSplitting.getBend() == wall.getBend() && (wallSplitting.getStartPoint().equals(wall.getStartPoint()) || wallSplitting.getEndPoint().equals(wall.getStartPoint()))) {
                            PointPredictive modelEndPoint = new PointPredictive(wall.getEndPoint().getX(), wall.getEndPoint().getY());
                            PointPredictive savePointEndNextWall;
                            Wall wallSplitting2 = wallSplitting;
                            if (wallSplitting2.getStartPoint().equals(wall.getStartPoint())) {
                                savePointEndNextWall = new PointPredictive(wallSplitting.getStartPoint().getX(), wallSplitting.getStartPoint().getY());
                                wallSplitting2.setPointPredictive(modelEndPoint.getX(), modelEndPoint.getY(), wallSplitting2.getEndPoint().getX(), wallSplitting2.getEndPoint().getY());
                                wallSplitting2.setStartPointId(wall.getEndPointId());
                            } else {
                                savePointEndNextWall = new PointPredictive(wallSplitting2.getEndPoint().getX(), wallSplitting2.getEndPoint().getY());
                                wallSplitting2.setPointPredictive(wallSplitting2.getStartPoint().getX(), wallSplitting2.getStartPoint().getY(), modelEndPoint.getX(), modelEndPoint.getY());
                                wallSplitting2.setEndPointId(wall.getEndPointId());
                            }

                            wallSplitting2.delJoinWall(savePointEndNextWall, wall);
                            wall.delJoinWall(savePointEndNextWall, wallSplitting2);

                            wallSplitting2.setJoinWalls(modelEndPoint, wall);
                            wall.setJoinWalls(modelEndPoint, wallSplitting2);
                            wallSplitting = wallSplitting2;

                            showWall(wallSplitting, wallSplitting.getEndPoint(), true);

                            walls.add(wallSplitting);
                        } else {
                            wallSplitting.setPointPredictive(wallSplitting.getStartPoint().getX(), wallSplitting.getStartPoint().getY(), wall.getEndPoint().getX(), wall.getEndPoint().getY());

                            wallSplitting.setJoinWalls(wall.getEndPoint(), wall);
                            wallSplitting.setEndPointId(wall.getEndPointId());

                            wall.setJoinWalls(wall.getEndPoint(), wallSplitting);
                            wall.updateJoin();
                            wallSplitting.updateJoin();

                            showWall(wallSplitting, wall.getEndPoint(), true);
                            wallSplitting.setSeparateName(generateWallNameWithSuffix(wallSplitting, false));
                            walls.add(wallSplitting);

                            WallParam wallParam = new WallParam();
                            wallParam.type = wallSplitting.getType();
                            if (wallSplitting.getMaterial() instanceof WallMaterials.CustomMaterial) {
                                wallParam.material = WallMaterials.getCustomDuplicateMaterial(wallSplitting.getMaterial());
                            } else {
                                wallParam.material = wallSplitting.getMaterial();
                            }

                            wallParam.widthInCm = (wallSplitting.getWidth() / getScaleZonePx()) * 100f;

                            if (!wall.getEndPoint().equals(savePointEndSplitWall)) {
                                Wall wallSplitting2x = new Wall(wall.getEndPoint(), savePointEndSplitWall, wallParam, getScaleZonePx());
                                wallSplitting2x.setSeparateName(generateWallNameWithSuffix(wallSplitting, true));

                                if (!FloatMathHelper.isMinLenWall((float) FloatMathHelper.getLengthLine(wallSplitting2x.getStartPoint(), wallSplitting2x.getEndPoint()), getScaleZonePx())) {
                                    addWallOrRouter(new WallView(mContext, wallSplitting2x, false, mModel));
                                    if (wallSplitting2x.getStartPoint().equals(wall.getEndPoint())) {
                                        wallSplitting2x.setJoinWalls(wall.getEndPoint(), wall);
                                        wall.setJoinWalls(wall.getEndPoint(), wallSplitting2x);
                                        ArrayList<Wall> updateJoinList = new ArrayList<>(wall.getJoinWalls().get(wall.getEndPoint()));
                                        for (Wall aClone : updateJoinList) {
                                            aClone.updateJoin();
                                        }
                                        wallSplitting2x.setStartPointId(wall.getEndPointId());
                                        wallSplitting2x.setEndPointId(endIdSplitWall);
                                    }

                                    // Clear duplicates in join wall join list
                                    for (Wall t : wall.getJoinWalls().get(wall.getEndPoint())) {
                                        for (Wall wj : wall.getJoinWalls().get(wall.getEndPoint())) {
                                            if (t.getIdWall() != wj.getIdWall()) {
                                                if (wj.getIdWall() != wall.getIdWall()) {
                                                    t.setJoinWalls(wall.getEndPoint(), wj);
                                                }
                                            }
                                        }
                                    }

                                    showWall(wallSplitting2x, wallSplitting2x.getEndPoint(), isJoinWall);

                                    walls.add(wallSplitting2x);

                                    checkJoinAndDelLink(wallSplitting2x, wallSplitting);

                                    Wall overlappingWall = null;
                                    if (getStrategySeparation(wallSplitting2x, MarkerEnum.SECOND) == 5) {
                                        walls.remove(wallSplitting2x);
                                        overlappingWall = getOneOverlappingStartEndWall(wallSplitting2x);
                                    } else if (getStrategySeparation(wallSplitting, MarkerEnum.SECOND) == 5) {
                                        overlappingWall = getOneOverlappingStartEndWall(wallSplitting);
                                    }

                                    if (overlappingWall != null) {
                                        walls.addAll(separationWall(overlappingWall, MarkerEnum.SECOND));
                                    }
                                }
                            }
                        }
                    } else {
                        showWall(wallSplitting, wall.getEndPoint(), true);
                    }
                }

                //show wall middle point with joins walls
                if (wallSplitting != null) {
                    if (typeSeparation == MarkerEnum.MIDDLE) {
                        // The 0.001 tolerance lets an end lying on another wall up to float
                        // rounding still count as touching.
                        FloatMathHelper.ResultDistance resultDistance = getResultDistanceForPoint(wall, wall.getStartPoint());
                        if (resultDistance != null && resultDistance.getDistance() <= 0.001f) {
                            walls.addAll(separationWall(wall, MarkerEnum.SECOND));
                        } else {
                            int strategyStartWall = getStrategySeparation(wall, MarkerEnum.FIRST);
                            if (strategyStartWall != 0)
                                walls.addAll(separationWall(wall, MarkerEnum.FIRST));
                        }


                    }
                }

            } else if (selectedStrategySeparation == 4) {
                // separation wall wall overlaid
                for (Wall t : getOverlappingWalls(wall)) {
                    if (t.getIdWall() != wall.getIdWall()) {
                        checkJoinAndDelLink(t, wall);
                        wallSplitting = t;
                        break;
                    }
                }
            } else if (selectedStrategySeparation == 5) {
                // 5 separation wall 2 wall overlaid start/end
                Wall deleteWall = getOneOverlappingStartEndWall(wall);
                if (deleteWall != null) {
                    PointPredictive startDeleteWall = new PointPredictive(deleteWall.getStartPoint().getX(), deleteWall.getStartPoint().getY());
                    PointPredictive endDeleteWall = new PointPredictive(deleteWall.getEndPoint().getX(), deleteWall.getEndPoint().getY());
                    WorkDataBase workDataBase = new WorkDataBase(mModel.getMainInterface());
                    // The overlapping wall is removed from the model and hidden only if the
                    // database delete reports success. The marker update below runs either way,
                    // using endpoint copies taken before the delete.
                    if (workDataBase.deleteWallsWithDB(new ArrayList<>(Arrays.asList(deleteWall)), mModel.getZoneID())) {
                        delWalls(new ArrayList<>(Arrays.asList(deleteWall)), null, false);
                        WallView wallViewDel = getWallView(deleteWall.getIdWall());
                        wallViewDel.setVisibility(GONE);
                    }
                    PointPredictive startJoinPoint = startDeleteWall;
                    PointPredictive endJoinPoint = endDeleteWall;

                    // Orients the deleted wall so its endpoint nearer to the wall's start feeds
                    // the FIRST marker. Example: deleted wall (0,0)-(10,0) and wall start (9,0),
                    // end (1,0). The distance from (0,0) to the start is 9 and to the end is 1, so
                    // the points swap and the start marker uses (10,0).
                    if (FloatMathHelper.getLengthLine(startJoinPoint, wall.getStartPoint()) > FloatMathHelper.getLengthLine(startJoinPoint, wall.getEndPoint())) {
                        startJoinPoint = endDeleteWall;
                        endJoinPoint = startDeleteWall;
                    }

                    boolean isJoinStartWall = false;
                    if (wall.getJoinWalls() != null && wall.getJoinWalls().get(wall.getStartPoint()) != null && !((ArrayList<Wall>) wall.getJoinWalls().get(wall.getStartPoint())).isEmpty()) {
                        isJoinStartWall = true;
                    }
                    showWall(wall, startJoinPoint, isJoinStartWall, MarkerEnum.FIRST, true);

                    boolean isJoinEndWall = false;
                    if (wall.getJoinWalls() != null && wall.getJoinWalls().get(wall.getEndPoint()) != null && !((ArrayList<Wall>) wall.getJoinWalls().get(wall.getEndPoint())).isEmpty()) {
                        isJoinEndWall = true;
                    }
                    showWall(wall, endJoinPoint, isJoinEndWall, MarkerEnum.SECOND, true);
                }
            } else if (selectedStrategySeparation == 6) {
                Map<Wall, MarkerEnum> strategySeparationX2 = new HashMap<>();
                // Walls with an endpoint on this wall's axis are separated at that endpoint,
                // preferring the start if both lie on it. Walls already in the result are skipped.
                for (Wall wallX : findWallsWithEndpointsOn(wall)) {
                    if (walls.stream().filter(wall1 -> wall1.getIdWall() == wallX.getIdWall()).findAny().orElse(null) != null)
                        continue;
                    boolean isStartOnAxis = wall.pointOnAxis(wallX.getStartPoint().getX(), wallX.getStartPoint().getY());
                    boolean isEndOnAxis = wall.pointOnAxis(wallX.getEndPoint().getX(), wallX.getEndPoint().getY());
                    if (isStartOnAxis) {
                        strategySeparationX2.put(wallX, MarkerEnum.FIRST);
                    } else if (isEndOnAxis) {
                        strategySeparationX2.put(wallX, MarkerEnum.SECOND);
                    }
                }

                for (Map.Entry<Wall, MarkerEnum> wallMap : strategySeparationX2.entrySet()) {
                    // Visibility is checked when each entry is processed, not when the map is
                    // built. An earlier recursive call in this loop may already have hidden the
                    // wall. HashMap iteration order is unspecified, so the order of these
                    // recursive calls is too.
                    if (wallMap.getKey().getWallView().getVisibility() == VISIBLE) {
                        walls.addAll(separationWall(wallMap.getKey(), wallMap.getValue()));
                    }
                }
            } else if (selectedStrategySeparation == 7) {
                Wall arcWall = getArcWallJoinArcWall(wall);
                PointPredictive startJoinPoint = new PointPredictive(arcWall.getStartPoint().getX(), arcWall.getStartPoint().getY());
                PointPredictive endJoinPoint = new PointPredictive(arcWall.getEndPoint().getX(), arcWall.getEndPoint().getY());
                // Same orientation rule as strategy 5: the arc wall endpoint nearer to the wall's
                // start feeds the FIRST marker.
                if (FloatMathHelper.getLengthLine(startJoinPoint, wall.getStartPoint()) > FloatMathHelper.getLengthLine(startJoinPoint, wall.getEndPoint())) {
                    startJoinPoint = endJoinPoint;
                    endJoinPoint = new PointPredictive(arcWall.getStartPoint().getX(), arcWall.getStartPoint().getY());
                }

                boolean isJoinStartWall = false;
                if (wall.getJoinWalls() != null && wall.getJoinWalls().get(wall.getStartPoint()) != null && !((ArrayList<Wall>) wall.getJoinWalls().get(wall.getStartPoint())).isEmpty()) {
                    isJoinStartWall = true;
                }
                showWall(wall, startJoinPoint, isJoinStartWall, MarkerEnum.FIRST, true);

                boolean isJoinEndWall = false;
                if (wall.getJoinWalls() != null && wall.getJoinWalls().get(wall.getEndPoint()) != null && !((ArrayList<Wall>) wall.getJoinWalls().get(wall.getEndPoint())).isEmpty()) {
                    isJoinEndWall = true;
                }
                showWall(wall, endJoinPoint, isJoinEndWall, MarkerEnum.SECOND, true);
            } else if (selectedStrategySeparation == 8) { // join point wall check by 3 digit after dot
                boolean isJoinWallStart = false;
                if (wall.getJoinWalls() != null && wall.getJoinWalls().get(wall.getStartPoint()) != null && !((ArrayList<Wall>) wall.getJoinWalls().get(wall.getStartPoint())).isEmpty()) {
                    isJoinWallStart = true;
                }
                if (isJoinWallStart) {
                    // Joined walls whose endpoint matches this point to 3 decimal places are
                    // snapped onto it exactly, then linked to the wall and to each other. The list
                    // is copied because the loop changes joins.
                    ArrayList<Wall> joinWallsToPoint = new ArrayList<>(getJoinWallPower(wall.getStartPoint(), 3));
                    for (Wall wallJoinsPointStart : joinWallsToPoint) {
                        if (wallJoinsPointStart.getIdWall() == wall.getIdWall()) continue;
                        if (wallJoinsPointStart.getStartPoint().equals(wall.getStartPoint(), 3)) {
                            wallJoinsPointStart.setPointPredictive(wall.getStartPoint(), wallJoinsPointStart.getEndPoint());
                            wallJoinsPointStart.setJoinWalls(wall.getStartPoint(), wall);
                            wallJoinsPointStart.setStartPointId(wall.getStartPointId());
                            wall.setJoinWalls(wall.getStartPoint(), wallJoinsPointStart);
                            wall.updateJoin();
                            for (Wall wallDouble : joinWallsToPoint) {
                                if ((wallJoinsPointStart.getIdWall() == wall.getIdWall()) || (wallJoinsPointStart.getIdWall() == wallDouble.getIdWall()))
                                    continue;
                                wallJoinsPointStart.setJoinWalls(wall.getStartPoint(), wallDouble);
                            }
                            wallJoinsPointStart.updateJoin();
                        } else if (wallJoinsPointStart.getEndPoint().equals(wall.getStartPoint(), 3)) {
                            wallJoinsPointStart.setPointPredictive(wallJoinsPointStart.getStartPoint(), wall.getStartPoint());
                            wallJoinsPointStart.setJoinWalls(wall.getStartPoint(), wall);
                            wallJoinsPointStart.setStartPointId(wall.getStartPointId());
                            wall.setJoinWalls(wall.getStartPoint(), wallJoinsPointStart);
                            wall.updateJoin();
                            for (Wall wallDouble : joinWallsToPoint) {
                                if ((wallJoinsPointStart.getIdWall() == wall.getIdWall()) || (wallJoinsPointStart.getIdWall() == wallDouble.getIdWall()))
                                    continue;
                                wallJoinsPointStart.setJoinWalls(wall.getStartPoint(), wallDouble);
                            }
                            wallJoinsPointStart.updateJoin();
                        }
                    }
                }
                // Re-shows the start after the joined walls were snapped, so the marker reflects
                // the updated joins.
                showWall(wall, wall.getStartPoint(), isJoinWallStart, MarkerEnum.FIRST, true, false, false);

                boolean isJoinWallEnd = false;
                if (wall.getJoinWalls() != null && wall.getJoinWalls().get(wall.getEndPoint()) != null && !((ArrayList<Wall>) wall.getJoinWalls().get(wall.getEndPoint())).isEmpty()) {
                    isJoinWallEnd = true;
                }
                if (isJoinWallEnd) {
                    // Same snapping as at the start, applied to walls matching the end point to 3
                    // decimal places.
                    ArrayList<Wall> joinWallsToPoint = new ArrayList<>(getJoinWallPower(wall.getEndPoint(), 3));
                    for (Wall wallJoinsPointEnd : joinWallsToPoint) {
                        if (wallJoinsPointEnd.getIdWall() == wall.getIdWall()) continue;
                        if (wallJoinsPointEnd.getStartPoint().equals(wall.getEndPoint(), 3)) {
                            wallJoinsPointEnd.setPointPredictive(wall.getEndPoint(), wallJoinsPointEnd.getEndPoint());
                            wallJoinsPointEnd.setJoinWalls(wall.getEndPoint(), wall);
                            wallJoinsPointEnd.setStartPointId(wall.getEndPointId());
                            wall.setJoinWalls(wall.getEndPoint(), wallJoinsPointEnd);
                            wall.updateJoin();
                            for (Wall wallDouble : joinWallsToPoint) {
                                if ((wallJoinsPointEnd.getIdWall() == wall.getIdWall()) || (wallJoinsPointEnd.getIdWall() == wallDouble.getIdWall()))
                                    continue;
                                wallJoinsPointEnd.setJoinWalls(wall.getEndPoint(), wallDouble);
                            }
                            wallJoinsPointEnd.updateJoin();
                        } else if (wallJoinsPointEnd.getEndPoint().equals(wall.getEndPoint(), 3)) {
                            wallJoinsPointEnd.setPointPredictive(wallJoinsPointEnd.getStartPoint(), wall.getEndPoint());
                            wallJoinsPointEnd.setJoinWalls(wall.getEndPoint(), wall);
                            wallJoinsPointEnd.setStartPointId(wall.getEndPointId());
                            wall.setJoinWalls(wall.getEndPoint(), wallJoinsPointEnd);
                            wall.updateJoin();
                            for (Wall wallDouble : joinWallsToPoint) {
                                if ((wallJoinsPointEnd.getIdWall() == wall.getIdWall()) || (wallJoinsPointEnd.getIdWall() == wallDouble.getIdWall()))
                                    continue;
                                wallJoinsPointEnd.setJoinWalls(wall.getEndPoint(), wallDouble);
                            }
                            wallJoinsPointEnd.updateJoin();
                        }
                    }
                }
                showWall(wall, wall.getEndPoint(), isJoinWallEnd, MarkerEnum.SECOND, true, false, false);
            } else if (selectedStrategySeparation == 9) {
                Wall perpendicularWall = getJoinPerpendicularWall(wall);
                if (perpendicularWall != null) {

                    Line wallLineCorner = new Line(wall.getStartPoint(), wall.getEndPoint());
                    // The perpendicular wall is separated from whichever of its endpoints lies on
                    // this wall's line, start first. If neither does, nothing happens.
                    boolean isContainsStartCommonWall = FloatMathHelper.isContainsLinePoint(wallLineCorner, perpendicularWall.getStartPoint());
                    boolean isContainsEndCommonWall = FloatMathHelper.isContainsLinePoint(wallLineCorner, perpendicularWall.getEndPoint());

                    if (isContainsStartCommonWall) {
                        walls.addAll(separationWall(perpendicularWall, MarkerEnum.FIRST));
                    } else if (isContainsEndCommonWall) {
                        walls.addAll(separationWall(perpendicularWall, MarkerEnum.SECOND));
                    }
                }
            } else if (selectedStrategySeparation == 10) {
                // Strategies 10 and 11 only re-show both ends, with the join flag false.
                showWall(wall, wall.getStartPoint(), false, MarkerEnum.FIRST, true, false, false);
                showWall(wall, wall.getEndPoint(), false, MarkerEnum.SECOND, true, false, false);
            } else if (selectedStrategySeparation == 11) {
                showWall(wall, wall.getStartPoint(), false, MarkerEnum.FIRST, true, false, false);
                showWall(wall, wall.getEndPoint(), false, MarkerEnum.SECOND, true, false, false);

            }
            // Only strategies 2, 3 and 4 reach here with a non-null wallSplitting, since strategy
            // 1 clears it.
            if (wallSplitting != null) {

                // Разрыв пересекаемых стенок
                ArrayList<Wall> wallBreakList = setDelIntersectingWalls(wall);
                // For a straight wall, curved walls with an endpoint on its axis are also queued
                // to be broken.
                if (wall.getBend() == 0) {
                    for (int i = 0; i < getChildCount(); i++) {
                        View childView = getChildAt(i);
                        if (childView.getVisibility() != GONE) {
                            if (childView instanceof WallView) {
                                WallView wallView = (WallView) childView;
                                if (wallView.getWall() != null) {
                                    if (wallView.getWall().getIdWall() != wall.getIdWall()) {
                                        Wall wallFind = wallView.getWall();
                                        if (wallFind.getBend() != 0.00) {
                                            if (wall.pointOnAxis(wallFind.getStartPoint().getX(), wallFind.getStartPoint().getY()) || wall.pointOnAxis(wallFind.getEndPoint().getX(), wallFind.getEndPoint().getY())) {
                                                wallBreakList.add(wallFind);
                                            }

                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Only strategy 4 separates the broken walls recursively. A wall with both ends on
                // the axis is separated at both.
                if (selectedStrategySeparation == 4) {
                    for (Wall t : wallBreakList) {
                        Wall tmp = walls.stream().filter(wall1 -> wall1.getIdWall() == t.getIdWall()).findAny().orElse(null);
                        if (tmp != null) continue;
                        boolean isStartOnAxis = wall.pointOnAxis(t.getStartPoint().getX(), t.getStartPoint().getY());
                        boolean isEndOnAxis = wall.pointOnAxis(t.getEndPoint().getX(), t.getEndPoint().getY());
                        if (isStartOnAxis) {
                            walls.addAll(separationWall(t, MarkerEnum.FIRST));
                        }
                        if (isEndOnAxis) {
                            walls.addAll(separationWall(t, MarkerEnum.SECOND));
                        }
                    }
                }
            }

            // Recursive steps, such as strategy 5, can hide a wall that was already added to the
            // result. Those walls are dropped here so the caller only gets walls still on screen.
            for (int i = 0; i < walls.size(); i++) {
                WallView wallView = getWallView(walls.get(i).getIdWall());
                if (wallView.getVisibility() == GONE) {
                    walls.remove(i);
                    // the next wall has moved to index i
                    i--;
                }
            }

            return walls;
        } catch (Exception e) {
            Log.e("Error separationWall ", e.getMessage(), e);
        }
        return new ArrayList<>();
    }
}
