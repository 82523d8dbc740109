package com.lansatec.predictive;

import android.app.Activity;
import android.content.Context;
import android.graphics.RectF;
import android.view.ViewGroup;

import com.lansatec.predictive.WallPlanDatabase.WallSnapshot;
import com.lansatec.predictive.WallProperties.Orientation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static com.lansatec.predictive.ObstacleType.RACK;

/**
 * Wall geometry is kept in model units, and screen pixels are model values times scale.
 */
public class WallEditorView extends ViewGroup implements PredictiveLoader.ModelListener {

    private enum EditMode {SHOW, EDITE, MARKER}

    private float scale;

    private PredictiveLoader controller;
    private float distanceTo;
    private Point2D lPoint;
    static Point2D cachedMiddlePoint = new Point2D();
    private Context context;
    private Activity activity;
    private float maxScale;

    private float dX;
    private float dY;
    private float currentX;
    private float currentY;

    private void showWallMenu(final WallSegment wall, List<WallSegment> wallList, MarkerType type) {

        List<WallView> walls = new ArrayList<>();

        // Runs before the marker check, so it also happens for NOMARKER and for racks.
        releaseEnd(wall, type);

        if (type != MarkerType.NOMARKER
                && wall.getType() != ObstacleType.RACK) {

            List<WallSegment> wal = collectOverlappingWalls(wall);

            // Overlapping walls are appended to the caller's list, so the caller sees them after
            // this returns.
            if (!wal.isEmpty())
                wallList.addAll(wal);

            if (!wallList.isEmpty()) {

                List<Integer> connectedWalls = wall.getJoinedWalls()
                        .values()
                        .stream()
                        .flatMap(new WallFlattener())
                        .map(new ItemResultFunction())
                        .collect(Collectors.toList());

                for (WallSegment w : wallList) {

                    WallView wallView = findWallViewById(w.getUniqueId());

                    // A wall is highlighted when it is the edited wall itself or is not joined to
                    // it.
                    wallView.setActiveColorBackground(w.getUniqueId() == wall.getUniqueId() || !connectedWalls.contains(w.getUniqueId()));

                    // Angles are absolute bearings in degrees rounded to one decimal, so bearings
                    // of -90 and 90 both give 90.0. Equality is tested on these rounded values.
                    float angleOfOtherSegment = (float) GeometryUtils.roundTo(Math.toDegrees(Math.abs(GeometryUtils.bearing(w.getStart(),
                            w.getEnd()))), 1);
                    float angleOfMySegment = (float) GeometryUtils.roundTo(Math.toDegrees(Math.abs(GeometryUtils.bearing(wall.getStart(),
                            wall.getEnd()))), 1);

                    // A wall counts as perpendicular only when the rounded angles differ by
                    // exactly 90.0. For example, 0.0 and 90.0 match, but 0.1 and 90.0 do not.
                    boolean isPerp = Math.abs(Math.abs(angleOfOtherSegment) - Math.abs(angleOfMySegment)) == 90;

                    boolean isStart = wall.isPointOnWall(w.getStart().getX(), wall.getStart().getY())
                            && (w.getCurveAngle() != 0 || angleOfOtherSegment == angleOfMySegment);

                    // For endpoint markers, the start rhombus also requires w's start to lie on
                    // this wall's segment.
                    if (isStart && (type == MarkerType.SECOND
                            || type == MarkerType.FIRST)) {
                        isStart = GeometryUtils.isOnSegment(new LineSegment(wall.getStart(), wall.getEnd()), w.getStart());
                    }

                    wallView.setDrawStartRhombus(isStart);

                    // For a MIDDLE marker, a perpendicular wall whose start lies on the segment
                    // still gets the rhombus.
                    if (!isStart) {
                        if (type == MarkerType.MIDDLE) {
                            if (GeometryUtils.isOnSegment(new LineSegment(wall.getStart(), wall.getEnd()), w.getStart()) && isPerp) {
                                isStart = true;
                                wallView.setDrawStartRhombus(isStart);
                            }
                        }
                    }

                    boolean isEnd = wall.isPointOnWall(w.getEnd().getX(), wall.getEnd().getY())
                            && (w.getCurveAngle() != 0 || angleOfOtherSegment == angleOfMySegment);

                    if (isEnd && (type == MarkerType.SECOND
                            || type == MarkerType.FIRST)) {
                        isEnd = GeometryUtils.isOnSegment(new LineSegment(wall.getStart(), wall.getEnd()), w.getEnd());
                    }

                    wallView.setDrawEndRhombus(isEnd);

                    if (!isEnd) {
                        if (type == MarkerType.MIDDLE) {
                            if (GeometryUtils.isOnSegment(new LineSegment(wall.getStart(), wall.getEnd()), w.getEnd()) && isPerp) {
                                isEnd = true;
                                wallView.setDrawEndRhombus(isEnd);
                            }
                        }
                    }

                    walls.add(wallView);

                }

                // An overlay is stored only when the list is non-empty. Otherwise it is not
                // touched.
                wall.putOverlay(type, walls);

            } // !wallList.isEmpty()

        }
    }

    public static boolean isDifferentWall(WallSegment wall, WallSegment w) {
        return (w.getUniqueId() != wall.getUniqueId());
    }

    /**
     * Snaps the dragged point to vertical, horizontal or a diagonal relative to the fixed opposite
     * endpoint. It handles only FIRST and SECOND and changes point in place. It returns true only
     * when a snap was applied.
     */
    private boolean snapToWall(WallSegment wall, Point2D point, MarkerType type) {

        double dist;
        Point2D point2D = null;
        double angleOfEdit = 0;

        // This one tolerance bounds both the distance check and each axis offset.
        double disSmal = DisplayUtils.getScaledSixteenDp(context, scale);

        if (type == MarkerType.FIRST) {
            // For FIRST the start is moving, so the angle is measured towards the fixed end, which
            // becomes the anchor.
            angleOfEdit = Math.abs(GeometryUtils.toDegrees(GeometryUtils.bearing(point, wall.getEnd())));
            dist = GeometryUtils.distanceBetween(wall.getStart(), point);
            point2D = wall.getEnd();
        } else if (type == MarkerType.SECOND) {
            angleOfEdit = Math.abs(GeometryUtils.toDegrees(GeometryUtils.bearing(wall.getStart(), point)));
            dist = GeometryUtils.distanceBetween(wall.getEnd(), point);
            point2D = wall.getStart();
        } else {
            return false;
        }

        // A point farther than the tolerance from the endpoint's current position never snaps.
        if (dist > disSmal)
            return false;

        if (point2D != null) {
            // Ветикаль
            if (Math.abs(angleOfEdit - 90) <= 3) {

                if (disSmal < Math.abs(point.getX() - point2D.getX()))
                    return false;

                point.setX(point2D.getX());

                return true;

            }
            // Горизонталь
            if (Math.abs(angleOfEdit - 180) <= 3
                    || Math.abs(angleOfEdit) <= 3) {

                if (disSmal < Math.abs(point.getY() - point2D.getY()))
                    return false;

                point.setY(point2D.getY());

                return true;

            }
            // 45 градусов
            if (Math.abs(angleOfEdit - 45) <= 3
                    || Math.abs(angleOfEdit - 135) <= 3) {

                // The distance to the anchor is kept as the radius, and only the direction is
                // replaced by the nearest diagonal.
                double cat = GeometryUtils.distanceBetween(point, point2D);

                double bearing = GeometryUtils.bearing(type == MarkerType.FIRST ? wall.getEnd() : wall.getStart(), point);

                double angleOfEditRadian;

                if (bearing > 0 && bearing < Math.PI / 2) {
                    angleOfEditRadian = 45;
                } else if (bearing > Math.PI / 2 && bearing < Math.PI) {
                    angleOfEditRadian = 135;
                } else if (bearing < 0 && bearing > -Math.PI / 2) {
                    angleOfEditRadian = -45;
                } else if (bearing < -Math.PI / 2 && bearing > -Math.PI) {
                    angleOfEditRadian = -135;
                } else {
                    angleOfEditRadian = bearing;
                }

                // Example: anchor (10, 10), radius 5 and 45 degrees give (13.54, 13.54).
                double newX = point2D.getX() + cat * Math.cos(angleOfEditRadian * Math.PI / 180);
                double newY = point2D.getY() + cat * Math.sin(angleOfEditRadian * Math.PI / 180);

                // isOutOfBounds takes screen pixels (model times scale). If the diagonal point
                // leaves the view, the radius is shortened so the point lands on the crossed edge.
                // Edges are tried top, left, right, bottom, and only the first match is used.
                if (isOutOfBounds((float) newX * scale, (float) newY * scale)) {

                    if (newY < 0) {
                        cat = (0 - point2D.getY()) / Math.sin(angleOfEditRadian * Math.PI / 180);
                    } else if (newX < 0) {
                        cat = (0 - point2D.getX()) / Math.cos(angleOfEditRadian * Math.PI / 180);
                    } else if (newX * scale > getWidth()) {
                        cat = ((getWidth() / scale) - point2D.getX()) / Math.cos(angleOfEditRadian * Math.PI / 180);
                    } else if (newY * scale > getHeight()) {
                        cat = ((getHeight() / scale) - point2D.getY()) / Math.sin(angleOfEditRadian * Math.PI / 180);
                    }

                    newX = point2D.getX() + cat * Math.cos(angleOfEditRadian * Math.PI / 180);
                    newY = point2D.getY() + cat * Math.sin(angleOfEditRadian * Math.PI / 180);

                }


                // If clamping moved the snapped point beyond the tolerance from the drag point, no
                // snap happens.
                if (disSmal < GeometryUtils.distance(newX, newY, point.getX(), point.getY()))
                    return false;

                point.setX(newX);
                point.setY(newY);

                return true;

            }

        }

        return false;
    }

    /**
     * Resets the current position to the drag origin.
     */
    private void clearEditing() {
        currentX = dX;
        currentY = dY;
    }

    public static boolean isSameWall(WallSegment wall, WallSegment w) {
        return (w.getUniqueId() == wall.getUniqueId());
    }

    /**
     * Moves the shared point oldPoint to newPoint for every wall joined there, or for this wall
     * alone when nothing is joined. It returns true both when the move is applied and when one of
     * the checks below refuses it. It returns false only when the joined list is empty.
     */
    private boolean moveEndpoint(WallSegment wall, Point2D oldPoint, Point2D newPoint, boolean autoWalls) {

        ArrayList<WallSegment> joinedWalls = wall.getJoinedWalls().get(oldPoint);
        if (joinedWalls == null) {
            joinedWalls = new ArrayList<>(Arrays.asList(wall));
        }

        // Both checks are skipped when autoWalls is set.
        if (!autoWalls) {
            // The floor box is in model units, meaning the view size divided by scale.
            RectF floorBox = new RectF(0.0F, 0.0F, (float) getWidth() / getScale(), (float) getHeight() / getScale());
            for (WallSegment w : joinedWalls) {
                // Checks each joined wall's new length, from newPoint to its far endpoint. A hit
                // leaves every wall untouched.
                if (GeometryUtils.isNearlyOne(
                        (float) GeometryUtils.distanceBetween(newPoint, (w.getStart().equals(oldPoint) ? w.getEnd() : w.getStart())),
                        getScaleZonePx())
                ) {
                    return true;
                }

                // A curved wall must keep its arc inside the floor box after the move.
                if (w.getCurveAngle() != 0) {
                    Point2D startPt = w.getStart().equals(oldPoint) ? newPoint : w.getStart();
                    Point2D endPt = w.getEnd().equals(oldPoint) ? newPoint : w.getEnd();

                    if (!GeometryUtils.arcFitsWithin(floorBox, startPt, endPt, w.getCurveAngle())) {
                        return true;
                    }
                }
            }
        }

        if (!joinedWalls.isEmpty()) {
            for (WallSegment joinWall : joinedWalls) {
                Point2D otherPoint = null;

                if (joinWall.getStart().equals(oldPoint)) {
                    joinWall.setEndpointsXY(newPoint.getX(), newPoint.getY(), joinWall.getEnd().getX(), joinWall.getEnd().getY());
                    joinWall.clearJunctionAt(oldPoint);
                    otherPoint = joinWall.getEnd();
                    joinWall.clearJunctionAt(otherPoint);
                } else if (joinWall.getEnd().equals(oldPoint)) {
                    joinWall.setEndpointsXY(joinWall.getStart().getX(), joinWall.getStart().getY(), newPoint.getX(), newPoint.getY());
                    joinWall.clearJunctionAt(oldPoint);
                    otherPoint = joinWall.getStart();
                    joinWall.clearJunctionAt(otherPoint);
                }

                joinWall.moveJoin(oldPoint, newPoint);

                if (otherPoint != null) {
                    // Neighbours at the far end get their junction cleared and recomputed against
                    // joinWall, then their shapes rebuilt. Without this they keep corners shaped
                    // for the old direction.
                    ArrayList<WallSegment> otherWalls = joinWall.getJoinedWalls().get(otherPoint);

                    if (otherWalls != null) {
                        for (WallSegment w : otherWalls) {
                            w.clearJunctionAt(otherPoint);
                        }

                        joinWall.updateJunctions(otherWalls, otherPoint);

                        otherWalls.forEach(w -> w.buildShape(context));
                    }
                }
            }

            // The junction at the new point is computed once, after all joined walls have moved,
            // so it sees their final geometry.
            wall.updateJunctions(joinedWalls, newPoint);

            joinedWalls.forEach(w -> w.buildShape(context));

            return true;
        }

        return false;
    }

    public static boolean matchesWall(WallSegment wall, WallSegment w) {
        return (w.getUniqueId() == wall.getUniqueId());
    }

    /**
     * Works only for angle 0 and a two-point array. It sets matrix[1] at distance h from matrix[0]
     * along offsetEnd, kept inside 0..cX by 0..cY. The same array is changed and returned.
     */
    private Point2D[] adjustEndpoints(double cX, double cY, WallProperties adjust, Point2D[] matrix) {

        if (adjust.angle == 0) {

            if (matrix.length == 2) {

                double offsetEnd = adjust.offsetEnd;

                // Example: a zone of 50 px gives smallScale 0.5, so a height of 200 gives h = 100.
                float smallScale = GeometryUtils.roundFloat(getScaleZonePx() / 100.0F, 6);

                double h = adjust.height * smallScale;

                if (!GeometryUtils.isNearlyOne((float) h, getScaleZonePx())) {

                    // Vertical orientation forces the direction to 90 unless it is already plus or
                    // minus 90 or 270. Horizontal forces 0 unless it is 0 or plus or minus 180.
                    if (adjust.orientation == Orientation.VERTICAL
                            && Math.abs(adjust.offsetEnd) != 90
                            && Math.abs(adjust.offsetEnd) != 270) {
                        offsetEnd = 90;
                    } else if (adjust.orientation == Orientation.HORIZONTAL
                            && Math.abs(adjust.offsetEnd) != 180
                            && Math.abs(adjust.offsetEnd) != 0) {
                        offsetEnd = 0;
                    }

                    double newX = matrix[0].getX() + h * Math.cos(Math.toRadians(offsetEnd));
                    double newY = matrix[0].getY() + h * Math.sin(Math.toRadians(offsetEnd));

                    // Углы видимой области
                    Point2D[] matrixs = new Point2D[]{
                            new Point2D(0, 0),
                            new Point2D(0, cY),
                            new Point2D(cX, cY),
                            new Point2D(cX, 0)
                    };

                    // When the endpoint leaves the visible rectangle, it is replaced by the
                    // crossing with the rectangle edges. If no crossing is found, the computed
                    // point stays.
                    if (newX < 0 || newY < 0 || cX < newX || cY < newY) {
                        Point2D intersectSegments = intersectSegments(
                                matrixs,
                                matrix[0],
                                new Point2D(newX, newY));

                        if (intersectSegments != null) {
                            newX = intersectSegments.getX();
                            newY = intersectSegments.getY();
                        }
                    }

                    matrix[1] = new Point2D(newX, newY);

                    // Clamping shortened the segment below h. The start is pushed back from the
                    // clamped end by h in the opposite direction and is clamped to the area again.
                    if (h > GeometryUtils.distanceBetween(matrix[0], matrix[1])) {
                        newX = matrix[1].getX() - h * Math.cos(Math.toRadians(offsetEnd));
                        newY = matrix[1].getY() - h * Math.sin(Math.toRadians(offsetEnd));

                        matrix[0] = new Point2D(newX, newY);

                        if (newX < 0 || newY < 0 || cX < newX || cY < newY) {
                            Point2D intersectSegments = intersectSegments(
                                    matrixs,
                                    matrix[1],
                                    new Point2D(newX, newY));

                            if (intersectSegments != null)
                                matrix[0] = intersectSegments;
                        }
                    }


                }

            }

        }

        return matrix;
    }


    /**
     * Syncs the walls with the plan snapshot and returns the walls whose geometry or joins were
     * rebuilt, together with their neighbours.
     */
    private Set collectWalls(List<WallSnapshot> wallsByPlan, boolean onlyX) {

        Set<WallSegment> result = new HashSet<>();

        List<WallSegment> wallSegments = getVisibleWalls();

        // Every current wall is hidden first. Walls still GONE after the next loop are exactly
        // those absent from the snapshot, and the BACK pass deletes them, so this order must hold.
        wallSegments.forEach(w -> {
            findWallViewById(w.getUniqueId()).setVisibility(GONE);
        });

        for (WallSnapshot b : wallsByPlan) {

            WallSegment matchWall = findWallById(b.zoneId, true);

            if (matchWall.isBlank()) continue;

            findWallViewById(matchWall.getUniqueId()).setVisibility(VISIBLE);

            // Changed or newly shown walls are collected together with their neighbours at both
            // ends, because those neighbours' junctions depend on them.
            if (isWallChanged(matchWall, b, onlyX) ||
                    !wallSegments.contains(matchWall)) {

                result.add(matchWall);

                if (matchWall.getJoinedWalls() != null) {
                    if (matchWall.getJoinedWalls().get(matchWall.getStart()) != null) {
                        result.addAll(matchWall.getJoinedWalls().get(matchWall.getStart()));
                    }

                    if (matchWall.getJoinedWalls().get(matchWall.getEnd()) != null) {
                        result.addAll(matchWall.getJoinedWalls().get(matchWall.getEnd()));
                    }
                }

            }
        }

        for (WallSegment w : result) {

            WallSnapshot b = wallsByPlan
                    .stream()
                    .filter(new ObstacleMatchPredicate(w))
                    .findAny()
                    .orElse(null);

            if (b != null) {

                if (w.getType() != RACK) {

                    // The start id is reset to 0 when snapshot and current joins disagree. Either
                    // the snapshot knows neighbours but none are joined now, or the snapshot knows
                    // none but some are joined. The end id follows the same rule.
                    if (b.startNeighborsKnown && (w.getJoinedWalls() == null
                            || w.getJoinedWalls().get(w.getStart()) == null))
                        w.setStartPointId(0L);

                    if (!b.startNeighborsKnown
                            && w.getJoinedWalls() != null
                            && w.getJoinedWalls().get(w.getStart()) != null)
                        w.setStartPointId(0L);

                    if (b.endNeighborsKnown && (w.getJoinedWalls() == null
                            || w.getJoinedWalls().get(w.getEnd()) == null))
                        w.setEndPointId(0L);

                    if (!b.endNeighborsKnown
                            && w.getJoinedWalls() != null
                            && w.getJoinedWalls().get(w.getEnd()) != null)
                        w.setEndPointId(0L);

                    // Id 0 means the endpoint is detached. Nearby walls are laid out again and
                    // every wall at that point drops w.
                    if (w.getStartPointId() == 0L) {
                        relayoutWalls(findWallsNearPoint(w.getStart(), w.getUniqueId()), w.getStart());

                        ArrayList<WallSegment> conn = findWallsAtPoint(w.getStart());

                        for (WallSegment support : conn) {

                            support.unjoinWall(w.getStart(), w);

                        }

                    }

                    if (w.getEndPointId() == 0L) {
                        relayoutWalls(findWallsNearPoint(w.getEnd(), w.getUniqueId()), w.getEnd());

                        ArrayList<WallSegment> conn = findWallsAtPoint(w.getEnd());

                        for (WallSegment support : conn) {

                            support.unjoinWall(w.getEnd(), w);

                        }

                    }
                }


                w.restoreState(b);
            }
        }

        //Делаем BACK
        for (WallSegment w : wallSegments) {

            WallView m = findWallViewById(w.getUniqueId());

            // Only walls missing from the snapshot that have a database id are deleted. Walls with
            // id 0 are just left hidden.
            if (m.getVisibility() == GONE
                    && w.getDbId() != 0L) {//Убираем отовсюду

                WallPlanDatabase wallPlanDatabase = new WallPlanDatabase(controller.getHost());
                wallPlanDatabase.deleteWalls(new ArrayList<>(Arrays.asList(w)), controller.getGridColumns());


                //разиджоинить все стены от w
                if (w.getJoinedWalls() != null && !w.getJoinedWalls().isEmpty()) {
                    // w is removed from every neighbour's join lists so that no wall keeps a
                    // reference to it.
                    for (ArrayList<WallSegment> arr : w.getJoinedWalls().values()) {
                        for (WallSegment seg : arr) {
                            if (seg.getUniqueId() != w.getUniqueId()
                                    && seg.getJoinedWalls() != null
                                    && !seg.getJoinedWalls().isEmpty()
                            ) {
                                for (ArrayList<WallSegment> arrs : seg.getJoinedWalls().values()) {
                                    arrs.removeIf(new ObstacleWallPredicate(w));
                                }
                            }
                        }
                    }
                }

                refreshWalls(new ArrayList<>(Arrays.asList(w)), null, false);

                result.removeIf(new ObstacleRackPredicate(w));
            }
        }

        for (WallSegment w : result) {

            if (w.getType() == RACK) continue;

            if (w.getJoinedWalls() == null) continue;

            //START
            if (w.getJoinedWalls().get(w.getStart()) != null) {

                // The ids are copied out first because removeIf below changes the very list they
                // come from. Iterating that list directly while removing would fail.
                List<Integer> connectedIds = w
                        .getJoinedWalls()
                        .get(w.getStart())
                        .stream()
                        .map(new ItemResultFunction())
                        .collect(Collectors.toList());

                for (Integer id : connectedIds) {

                    if (id == w.getUniqueId()) continue;

                    WallSegment support = getWallById(id);

                    // Racks and walls that start or end exactly at this point stay joined. Every
                    // other joined wall is removed from this point's list.
                    if (support.getType() == RACK) continue;
                    if (support.getStart().equals(w.getStart())) continue;
                    if (support.getEnd().equals(w.getStart())) continue;

                    w
                            .getJoinedWalls()
                            .get(w.getStart())
                            .removeIf(new ObstacleLinkPredicate(support));

                }

            }

            //END
            if (w.getJoinedWalls().get(w.getEnd()) != null) {
                List<Integer> connectedIds = w
                        .getJoinedWalls()
                        .get(w.getEnd())
                        .stream()
                        .map(new ItemResultFunction())
                        .collect(Collectors.toList());

                for (Integer id : connectedIds) {

                    if (id == w.getUniqueId()) continue;

                    WallSegment support = getWallById(id);

                    if (support.getType() == RACK) continue;
                    if (support.getStart().equals(w.getEnd())) continue;
                    if (support.getEnd().equals(w.getEnd())) continue;

                    w
                            .getJoinedWalls()
                            .get(w.getEnd())
                            .removeIf(new ObstacleFramePredicate(support));

                }

            }

        }

        for (WallSegment w : result) {

            // Pass 0 handles the start and pass 1 handles the end.
            for (int i = 0; i < 2; i++) {

                Point2D key;

                if (i == 0) {
                    key = w.getStart();
                } else {
                    key = w.getEnd();
                }

                ArrayList<WallSegment> connected = findWallsAtPoint(key);

                // A single wall at a point is a free end, so its joins are cleared and its
                // junction is rebuilt with only itself.
                if (connected.size() == 1) {

                    for (WallSegment support : connected) {

                        support.unjoinWall(key, null);

                        support.updateJunctions(connected, key);

                        support.buildShape(context);

                    }

                } else {


                    // With several walls, the junction is computed once through the first wall,
                    // and every wall's shape is then rebuilt.
                    boolean ok = false;

                    for (WallSegment support : connected) {
                        if (!ok) {
                            support.updateJunctions(null, key);
                            ok = true;
                        }

                        support.buildShape(context);
                    }
                }

            }

        }

        //markers
        for (WallSegment w : result) {

            WallSnapshot b = wallsByPlan.stream()
                    .filter(new ObstacleMarkerPredicate(w))
                    .findAny()
                    .orElse(null);

            boolean neipointStartWall = false;
            boolean neipointEndWall = false;

            if (b != null && b.type != RACK) {

                // The joined list at a point includes w itself, hence the +1. For example, 2
                // snapshot neighbours expect 3 entries, and any other count raises the marker
                // flag.
                neipointStartWall = b.startNeighborsKnown
                        && (w.getJoinedWalls().get(w.getStart()) == null
                        || w.getJoinedWalls().get(w.getStart()).size() != b.neighborsByPoint.get(b.startPoint).size() + 1);

                neipointEndWall = b.endNeighborsKnown
                        && (w.getJoinedWalls().get(w.getEnd()) == null
                        || w.getJoinedWalls().get(w.getEnd()).size() != b.neighborsByPoint.get(b.endPoint).size() + 1);

            }

            w.setPendingState(b);

            updateWallWithFlags(w, w.getStart(), false, MarkerType.FIRST, neipointStartWall, true);

            updateWallWithFlags(w, w.getEnd(), false, MarkerType.SECOND, neipointEndWall, true);

        }

        return result;
    }

    /**
     * With walls joined at the marker, the point moves as a shared point. Otherwise only this
     * wall's geometry changes. rotate is passed as autoWalls, so rotating skips the length and arc
     * checks.
     */
    private void moveWallPoint(WallView wall, WallSegment wallSegment, MarkerType markerType, Point2D previousPoint, Point2D newPoint, boolean internalButton, boolean rotate) {
        if (wall.hasWallsAt(markerType)) {
            moveEndpoint(wallSegment, previousPoint, newPoint, rotate);
        } else {
            applyWallGeometry(wallSegment, newPoint, markerType, internalButton, rotate, true);
        }
    }
}
