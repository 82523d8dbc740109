package com.lansatec.predictive;
import android.content.Context;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Layout of walls that snaps dragged points and walls to wall ends, wall axes and anchors; it
 * listens for model data updates.
 */
public class PredictiveLayout extends ViewGroup implements Model.DataUpdateListener {

    /**
     * Zoom scales the join radius, so snapping reach depends on it.
     */
    private float mZoom;
    private PointPredictive startPoint;
    private PointPredictive endPoint;
    private Context mContext;

    // Ближайший конец чужой стены в радиусе соединения (стены, уже присоединённые к концам wall, пропускаются)
    private FloatMathHelper.ResultDistance getMinDistanceToWallEdge(Wall wall, PointPredictive point) {
        // Double.MAX_VALUE is the "nothing found" sentinel; callers compare against it.
        FloatMathHelper.ResultDistance distance = new FloatMathHelper.ResultDistance(Double.MAX_VALUE, Double.MAX_VALUE,
                Double.MAX_VALUE);
        float joinRadius = WallMarkerView.getJoinRadius(mContext, mZoom);
        for (Wall joinWall : getJoinWall(point, wall.getIdWall())) {
            // Walls already joined at either end of this wall are skipped, so the point does not
            // snap back onto its own joints.
            if (wall.getJoinWalls().get(wall.getStartPoint()) != null
                    && ((ArrayList<Wall>) wall.getJoinWalls().get(wall.getStartPoint())).contains(joinWall)
                    || wall.getJoinWalls().get(wall.getEndPoint()) != null
                    && ((ArrayList<Wall>) wall.getJoinWalls().get(wall.getEndPoint())).contains(joinWall)) {
                continue;
            }
            for (int i = 0; i < 2; i++) {
                PointPredictive edgePoint;
                if (i == 0) {
                    edgePoint = joinWall.getStartPoint();
                } else {
                    edgePoint = joinWall.getEndPoint();
                }
                double lengthLine = FloatMathHelper.getLengthLine(edgePoint, point);
                if (lengthLine <= joinRadius) {
                    // Only a strictly closer end replaces the current result.
                    if (!edgePoint.equals(wall.getStartPoint()) && !edgePoint.equals(wall.getEndPoint())) {
                        if (lengthLine < distance.getDistance()) {
                            distance = new FloatMathHelper.ResultDistance(lengthLine, edgePoint.getX(),
                                    edgePoint.getY());
                            distance.setIdWall(joinWall.getIdWall());
                            distance.setJoinPriority(0);
                        }
                    } else {
                        // Конец совпадает с концом самой стены - расстояние считаем нулевым
                        distance = new FloatMathHelper.ResultDistance(0.0, edgePoint.getX(), edgePoint.getY());
                        distance.setIdWall(joinWall.getIdWall());
                        distance.setJoinPriority(0);
                    }
                }
            }
        }
        return distance;
    }

    // Приоритеты привязки: 0 - конец стены, 1 - ось другой стены, 2 - выравнивание по якорю
    private FloatMathHelper.ResultDistance getMinDistance(Wall wall, PointPredictive point, float tolerance) {
        FloatMathHelper.ResultDistance minDistanceToWallEdge = getMinDistanceToWallEdge(wall, point);
        // The axis and anchor snaps are tried only if no wall end is within the join radius.
        if (minDistanceToWallEdge.getDistance() == Double.MAX_VALUE) {
            PointPredictive joinFirst = new PointPredictive();
            PointPredictive joinSecond = new PointPredictive();
            // The dragged point takes the place of the nearer end of the wall; a tie goes to
            // SECOND.
            MarkerEnum nearestMarker = FloatMathHelper.getLengthLine(point, wall.getStartPoint())
                    < FloatMathHelper.getLengthLine(point, wall.getEndPoint()) ? MarkerEnum.FIRST
                    : MarkerEnum.SECOND;
            Wall joinAxisOfWallToWall = getJoinAxisOfWallToWall(nearestMarker == MarkerEnum.FIRST ? point
                    : wall.getStartPoint(), nearestMarker == MarkerEnum.SECOND ? point : wall.getEndPoint(),
                    wall.getIdWall(), joinFirst, joinSecond, nearestMarker);
            if (joinAxisOfWallToWall != null) {
                // A join point with either coordinate exactly 0.0 counts as not found, so a snap
                // point lying on an axis line is skipped here.
                if (joinFirst.getX() != 0.0 && joinFirst.getY() != 0.0) {
                    minDistanceToWallEdge = new FloatMathHelper.ResultDistance(0.0, joinFirst.getX(),
                            joinFirst.getY());
                    minDistanceToWallEdge.setIdWall(joinAxisOfWallToWall.getIdWall());
                    minDistanceToWallEdge.setJoinPriority(1);
                } else if (joinSecond.getX() != 0.0 && joinSecond.getY() != 0.0) {
                    minDistanceToWallEdge = new FloatMathHelper.ResultDistance(0.0, joinSecond.getX(),
                            joinSecond.getY());
                    minDistanceToWallEdge.setIdWall(joinAxisOfWallToWall.getIdWall());
                    minDistanceToWallEdge.setJoinPriority(1);
                }
            } else {
                boolean alignedByY = false;
                boolean alignedByX = false;
                for (PointPredictive anchor : wall.getAnchorsList()) {
                    // The wall's own ends are never used as anchors.
                    if (!anchor.equals(wall.getStartPoint()) && !anchor.equals(wall.getEndPoint())) {
                        // Выравнивание по вертикали якоря
                        if (Math.abs(anchor.getFX() - point.getFX()) <= tolerance
                                && FloatMathHelper.getLengthLine(point, anchor)
                                < minDistanceToWallEdge.getDistance()) {
                            // Y was aligned by an earlier anchor, so its snapped Y is kept, and
                            // the point goes to the corner of both alignments.
                            if (alignedByY && minDistanceToWallEdge.getDistance() != Double.MAX_VALUE) {
                                minDistanceToWallEdge = new FloatMathHelper.ResultDistance(FloatMathHelper.getLengthLine(new PointPredictive(point.getX(),
                                        minDistanceToWallEdge.getNearestY()), anchor), anchor.getX(),
                                        minDistanceToWallEdge.getNearestY());
                            } else {
                                minDistanceToWallEdge = new FloatMathHelper.ResultDistance(FloatMathHelper.getLengthLine(point,
                                        anchor), anchor.getX(), point.getY());
                            }
                            minDistanceToWallEdge.setJoinPriority(2);
                            minDistanceToWallEdge.setIdWall(anchor.getIdWall());
                            alignedByX = true;
                        }
                        // Выравнивание по горизонтали якоря
                        if (Math.abs(anchor.getFY() - point.getFY()) <= tolerance
                                && FloatMathHelper.getLengthLine(point, anchor)
                                < minDistanceToWallEdge.getDistance()) {
                            // X was aligned by an earlier anchor, so its snapped X is kept, which
                            // gives a corner snap.
                            if (alignedByX && minDistanceToWallEdge.getDistance() != Double.MAX_VALUE) {
                                minDistanceToWallEdge = new FloatMathHelper.ResultDistance(FloatMathHelper.getLengthLine(new PointPredictive(minDistanceToWallEdge.getNearestX(),
                                        point.getY()), anchor), minDistanceToWallEdge.getNearestX(),
                                        anchor.getY());
                            } else {
                                minDistanceToWallEdge = new FloatMathHelper.ResultDistance(FloatMathHelper.getLengthLine(point,
                                        anchor), point.getX(), anchor.getY());
                            }
                            minDistanceToWallEdge.setJoinPriority(2);
                            minDistanceToWallEdge.setIdWall(anchor.getIdWall());
                            alignedByY = true;
                        }
                    }
                }
            }
        }
        // An axis snap (priority 1) is checked again at its snapped position; if a wall end lies
        // within the join radius there, the end wins.
        if (minDistanceToWallEdge.getDistance() != Double.MAX_VALUE && minDistanceToWallEdge.getJoinPriority() == 1) {
            FloatMathHelper.ResultDistance edgeDistance = getMinDistanceToWallEdge(wall,
                    new PointPredictive(minDistanceToWallEdge.getNearestX(), minDistanceToWallEdge.getNearestY()));
            if (edgeDistance.getDistance() != Double.MAX_VALUE) {
                return edgeDistance;
            }
        }
        return minDistanceToWallEdge;
    }

    // Привязка точки (или всей стены при MIDDLE) к ближайшим якорям; alignedPoints получает новые концы стены
    private MarkerEnum alignPointToAnchor(Wall wall, PointPredictive point, MarkerEnum marker,
            PointPredictive[] alignedPoints) {
        MarkerEnum result = MarkerEnum.NOMARKER;
        if (!getWallsAtDisplay().isEmpty()) {
            // Half the join radius is the tolerance for anchor alignment.
            float halfRadius = WallMarkerView.getJoinRadius(getContext(), mZoom) / 2.0F;
            WallMarkerView.getJoinRadius(getContext(), mZoom);
            double startX = wall.getStartPoint().getX();
            double startY = wall.getStartPoint().getY();
            double endX = wall.getEndPoint().getX();
            double endY = wall.getEndPoint().getY();
            WallView wallViewActive = getWallViewActive();
            // For the wall being dragged, the marker positions from before the drag are used
            // instead of the model points.
            if (wall.getWallView() != null && wall.getWallView() == wallViewActive) {
                startX = wallViewActive.getMarkerView(MarkerEnum.FIRST).getInitialX();
                startY = wallViewActive.getMarkerView(MarkerEnum.FIRST).getInitialY();
                endX = wallViewActive.getMarkerView(MarkerEnum.SECOND).getInitialX();
                endY = wallViewActive.getMarkerView(MarkerEnum.SECOND).getInitialY();
            }
            FloatMathHelper.ResultDistance minDistance;
            // A single end is snapped directly; MIDDLE tests both ends of the whole wall.
            if (marker != MarkerEnum.MIDDLE) {
                minDistance = getMinDistance(wall, point, halfRadius);
            } else {
                minDistance = getMinDistance(wall, new PointPredictive(startX, startY), halfRadius);
                FloatMathHelper.ResultDistance endDistance = getMinDistance(wall, new PointPredictive(endX, endY), halfRadius);
                double[] angleData = new double[2];
                double calculateLenAndAngele = getCalculateLenAndAngele(wall, angleData);
                if (minDistance.getDistance() != Double.MAX_VALUE && endDistance.getDistance() != Double.MAX_VALUE) {
                    double wallLength = FloatMathHelper.getLengthLine(wall.getStartPoint(), wall.getEndPoint());
                    double snapLength = FloatMathHelper.getLengthLine(minDistance.getNearestX(),
                            minDistance.getNearestY(), endDistance.getNearestX(), endDistance.getNearestY());
                    // Оба конца попали на концы стен и длина совпала - стена встаёт целиком
                    if (minDistance.getJoinPriority() == 0 && endDistance.getJoinPriority() == 0
                            && FloatMathHelper.round(wallLength, 2) == FloatMathHelper.round(snapLength, 2)) {
                        alignedPoints[0] = new PointPredictive(minDistance.getNearestX(), minDistance.getNearestY());
                        alignedPoints[1] = new PointPredictive(endDistance.getNearestX(), endDistance.getNearestY());
                        alignedPoints[0].setIdWall(minDistance.getIdWall());
                        alignedPoints[1].setIdWall(endDistance.getIdWall());
                        return result;
                    }
                    // The end snap is used when the start is not a wall end and is not strictly
                    // closer, or when the end is a wall end; otherwise the start snap is used.
                    if (!minDistance.isEndPoint()
                            && (!(minDistance.getDistance() < endDistance.getDistance()) || endDistance.isEndPoint())) {
                        // The opposite end is rebuilt from the wall's length, angle and bend, so
                        // the moved wall keeps its shape.
                        alignedPoints[0] = getPointFromLengthAndAngle(MarkerEnum.SECOND, endDistance.getNearestX(),
                                endDistance.getNearestY(), calculateLenAndAngele, wall.getBend(), angleData);
                        (alignedPoints[1] = new PointPredictive(endDistance.getNearestX(), endDistance.getNearestY()))
                                .setIdWall(endDistance.getIdWall());
                        if (endDistance.isEndPoint()) {
                            // The result names the end that landed on a wall end; it stays
                            // NOMARKER if the snap was to an axis or an anchor.
                            result = MarkerEnum.SECOND;
                        }
                        minDistance = endDistance;
                    } else {
                        alignedPoints[1] = getPointFromLengthAndAngle(MarkerEnum.FIRST, minDistance.getNearestX(),
                                minDistance.getNearestY(), calculateLenAndAngele, wall.getBend(), angleData);
                        (alignedPoints[0] = new PointPredictive(minDistance.getNearestX(), minDistance.getNearestY()))
                                .setIdWall(minDistance.getIdWall());
                        if (minDistance.isEndPoint()) {
                            result = MarkerEnum.FIRST;
                        }
                    }
                } else if (minDistance.getDistance() == Double.MAX_VALUE) {
                    if (endDistance.getDistance() != Double.MAX_VALUE) {
                        alignedPoints[0] = getPointFromLengthAndAngle(MarkerEnum.SECOND, endDistance.getNearestX(),
                                endDistance.getNearestY(), calculateLenAndAngele, wall.getBend(), angleData);
                        (alignedPoints[1] = new PointPredictive(endDistance.getNearestX(), endDistance.getNearestY()))
                                .setIdWall(endDistance.getIdWall());
                        if (endDistance.isEndPoint()) {
                            result = MarkerEnum.SECOND;
                        }
                        minDistance = endDistance;
                    } else {
                        // Neither end snapped; the null leads to alignedPoints being cleared
                        // below.
                        minDistance = null;
                    }
                } else {
                    alignedPoints[1] = getPointFromLengthAndAngle(MarkerEnum.FIRST, minDistance.getNearestX(),
                            minDistance.getNearestY(), calculateLenAndAngele, wall.getBend(), angleData);
                    (alignedPoints[0] = new PointPredictive(minDistance.getNearestX(), minDistance.getNearestY()))
                            .setIdWall(minDistance.getIdWall());
                    if (minDistance.isEndPoint()) {
                        result = MarkerEnum.FIRST;
                    }
                }
            }
            // The point takes the chosen snap position; for MIDDLE this is the snapped end's
            // position.
            if (minDistance != null && minDistance.getDistance() != Double.MAX_VALUE) {
                point.setX(minDistance.getNearestX());
                point.setY(minDistance.getNearestY());
                return result;
            }
            // No snap: alignedPoints is cleared and NOMARKER is returned.
            alignedPoints[0] = null;
            alignedPoints[1] = null;
        }
        return result;
    }

    // Проверка, удерживается ли конец окна/двери на оси соседней стены; при успехе точка проецируется на ось
    private boolean isAttachedWinDoor(Wall wall, PointPredictive point, MarkerEnum marker) {
        Object startJoins = wall.getJoinWalls().get(wall.getStartPoint());
        boolean attached = true;
        PointPredictive farPoint = null;
        Wall startWall;
        Wall endWall;
        // Both ends must have joins; if either end has none, both neighbours stay null and the
        // method returns false.
        if (startJoins != null && wall.getJoinWalls().get(wall.getEndPoint()) != null) {
            // Each end takes its first joined wall other than this one.
            startWall = ((ArrayList<Wall>) wall.getJoinWalls().get(wall.getStartPoint())).stream()
                    .filter(joined -> joined.getIdWall() != wall.getIdWall()).findFirst().orElse(null);
            endWall = ((ArrayList<Wall>) wall.getJoinWalls().get(wall.getEndPoint())).stream()
                    .filter(joined -> joined.getIdWall() != wall.getIdWall()).findFirst().orElse(null);
            // The neighbours at the two ends must have the same absolute rotation after rounding
            // to 1 place.
            if (startWall == null || endWall == null || Math.abs(FloatMathHelper.round(startWall.getRotate(), 1))
                    != Math.abs(FloatMathHelper.round(endWall.getRotate(), 1))) {
                return false;
            }
        } else {
            startWall = null;
            endWall = null;
        }
        if (startWall != null || endWall != null) {
            double wallWidth;
            PointPredictive nearPoint;
            // For FIRST the start neighbour is used. nearPoint is its end that coincides with this
            // wall's start, and the width is measured across the rect at that end.
            if (startWall != null && marker == MarkerEnum.FIRST) {
                farPoint = startWall.getStartPoint();
                nearPoint = startWall.getEndPoint();
                wallWidth = FloatMathHelper.getLengthLine(startWall.getWallRect().getEndCorner1(),
                        startWall.getWallRect().getEndCorner2());
                if (startWall.getStartPoint().equals(wall.getStartPoint())) {
                    farPoint = startWall.getEndPoint();
                    nearPoint = startWall.getStartPoint();
                    wallWidth = FloatMathHelper.getLengthLine(startWall.getWallRect().getStartCorner1(),
                            startWall.getWallRect().getStartCorner2());
                }
            } else if (endWall != null && marker == MarkerEnum.SECOND) {
                farPoint = endWall.getStartPoint();
                nearPoint = endWall.getEndPoint();
                wallWidth = FloatMathHelper.getLengthLine(endWall.getWallRect().getEndCorner1(),
                        endWall.getWallRect().getEndCorner2());
                // If the neighbour's start meets this wall's end, the near and far ends and the
                // width corner pair are swapped.
                if (endWall.getStartPoint().equals(wall.getEndPoint())) {
                    farPoint = endWall.getEndPoint();
                    nearPoint = endWall.getStartPoint();
                    wallWidth = FloatMathHelper.getLengthLine(endWall.getWallRect().getStartCorner1(),
                            endWall.getWallRect().getStartCorner2());
                }
            } else {
                // A marker other than FIRST or SECOND, or no neighbour on that side, leaves
                // nearPoint null, and false is returned.
                wallWidth = 0.0;
                nearPoint = null;
            }
            if (farPoint != null && nearPoint != null) {
                // The neighbour's axis is extended by its own length before projecting.
                PointPredictive[] extended = FloatMathHelper.increaseSegmentByDistance(farPoint, nearPoint,
                        FloatMathHelper.getLengthLine(farPoint, nearPoint));
                PointPredictive projection = FloatMathHelper.findProjection(extended[0], extended[1], point);
                double distanceToAxis = FloatMathHelper.getLengthLine(projection, point);
                // The point is detached only if it is farther than half the neighbour's width from
                // its axis and the angles to both ends of the extended axis differ at 4 decimal
                // places.
                if ((marker != MarkerEnum.SECOND || FloatMathHelper.round(FloatMathHelper.getAngleAxisX(extended[0],
                        point), 4)
                        != FloatMathHelper.round(FloatMathHelper.getAngleAxisX(extended[1], point), 4)) && (marker
                        != MarkerEnum.FIRST || FloatMathHelper.round(FloatMathHelper.getAngleAxisX(point,
                        extended[0]), 4)
                        != FloatMathHelper.round(FloatMathHelper.getAngleAxisX(point, extended[1]), 4))
                        && !(distanceToAxis <= wallWidth / 2.0)) {
                    attached = false;
                }
                // When attached, the caller's point is moved onto the projection.
                if (attached) {
                    point.setX(projection.getX());
                    point.setY(projection.getY());
                }
                return attached;
            }
        }
        return false;
    }

    /**
     * showSizes defaults to false, and the last flag to true.
     */
    private void showWall(Wall wall, PointPredictive point, boolean force, MarkerEnum marker, boolean showMarkers) {
        showWall(wall, point, force, marker, showMarkers, false, true);
    }

    /**
     * The last flag defaults to true.
     */
    private void showWall(Wall wall, PointPredictive point, boolean force, MarkerEnum marker, boolean showMarkers,
            boolean showSizes) {
        showWall(wall, point, force, marker, showMarkers, showSizes, true);
    }
}
