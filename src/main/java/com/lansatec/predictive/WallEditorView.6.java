package com.lansatec.predictive;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class WallEditorView extends ViewGroup implements PredictiveLoader.ModelListener {
    private final String mask;
    private float maxScale;
    private float scale;
    private Point2D lastPoint;
    private ArrayList<WallView> wallHistory;
    private ArrayList<WallView> pendingWalls;
    private Context context;

    private enum EditMode {
        SHOW,
        EDITE,
        MARKER
    }

    /**
     * Hit-test at a touch point. A marker of the active wall wins and is returned alone. Otherwise
     * the result holds walls under the point, nearest first. If no wall is hit directly, curved
     * walls whose region holds the point are tried.
     */
    private ArrayList<View> findViewsAt(float touchX, float touchY) {

        ArrayList<View> selectedView = new ArrayList<>();
        WallView selWVActive = getWallViewActive();
        if (selWVActive != null) {
            MarkerType markerEnum = getMarkerAt(selWVActive, touchX, touchY);
            if (markerEnum != MarkerType.NOMARKER) {
                for (int childIndex = 0; childIndex < getChildCount(); childIndex++) {
                    View markerView = getChildAt(childIndex);
                    if (markerView instanceof MarkerView) {
                        if (((MarkerView) markerView).getMarkerEnum() == markerEnum) {
                            selectedView.add(markerView);
                            return selectedView;
                        }
                    }
                }
            }
        }
        Map<Double, View> potentialViews = new HashMap<>();

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                if (child instanceof WallView) {
                    WallSegment wall = ((WallView) child).getWall();
                    if (wall == null) continue;
                    if (!isPointOnWall(wall, touchX, touchY)) continue;
                    GeometryUtils.ProjectionResult projection = GeometryUtils.projectPointOntoSegment(
                            touchX, touchY,
                            wall.getStart().getX(), wall.getStart().getY(),
                            wall.getEnd().getX(), wall.getEnd().getY());
                    // Results are keyed by distance, so two walls at exactly the same distance
                    // keep only the one that comes later in child order.
                    potentialViews.put(projection.getDistance(), child);
                }
            }
        }
        // Ningun muro recto bajo el punto: buscar muros curvos cuya region lo contenga
        if (potentialViews.isEmpty()) {
            // Double.MAX_VALUE means no curved wall was hit. It is checked again before the
            // connector lookup.
            GeometryUtils.ProjectionResult conectorVirtual = new GeometryUtils.ProjectionResult(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) continue;
                if (child instanceof WallView) {
                    WallSegment wall = ((WallView) child).getWall();
                    if (wall == null) continue;
                    if (wall.getCurveAngle() == 0) continue;
                    Path mergedArcPath = new Path();
                    for (ShapeInfo shapeInfo : wall.getArcs()) {
                        mergedArcPath.arcTo(shapeInfo.getBounds(), shapeInfo.getOuterSize(), shapeInfo.getInnerSize());
                    }
                    for (Point2D p : wall.getPoints()) {
                        // A locked point starts a new subpath; every other point extends the
                        // current one with a line.
                        if (p.isLocked())
                            mergedArcPath.moveTo(p.getFloatX(), p.getFloatY());
                        else
                            mergedArcPath.lineTo(p.getFloatX(), p.getFloatY());
                    }
                    mergedArcPath.close();
                    Region arcRegion = new Region();
                    RectF bounds = new RectF();
                    mergedArcPath.computeBounds(bounds, true);
                    Matrix transformMatrix = new Matrix();
                    mergedArcPath.transform(transformMatrix);
                    // The clip region comes from the path bounds cast to int, which truncates
                    // fractional edges.
                    arcRegion.setPath(mergedArcPath, new Region((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom));
                    // The region is built in wall-relative coordinates, so the touch is converted
                    // with toRelative before the containment test. The distance projection below
                    // still uses the raw touch point.
                    Point2D vPoint = wall.toRelative(new Point2D(touchX, touchY));
                    if (!arcRegion.contains((int) vPoint.getX(), (int) vPoint.getY())) continue;
                    GeometryUtils.ProjectionResult projection = GeometryUtils.projectPointOntoSegment(touchX, touchY,
                            wall.getStart().getX(), wall.getStart().getY(),
                            wall.getEnd().getX(), wall.getEnd().getY());


                    if (projection.getDistance() < conectorVirtual.getDistance()) {
                        // The side field carries the wall id so the closest curved wall can be
                        // looked up after the loop.
                        projection.setSide(wall.getUniqueId());
                        conectorVirtual = projection;
                    }
                }
            }

            if (conectorVirtual.getDistance() != Double.MAX_VALUE) {
                // For a curved wall the hit returns that wall's end connector, not the wall
                // itself. If the connector is null, nothing is added and the result is empty.
                WallView conector = getWallById(conectorVirtual.getSide()).getEndConnector();
                if (conector != null)
                    potentialViews.put(conectorVirtual.getDistance(), conector);
            }

        }
        // The TreeMap sorts by distance ascending, so the nearest wall comes first in the returned
        // list.
        TreeMap<Double, View> orderedViews = new TreeMap<>(potentialViews);
        for (View view : orderedViews.values()) {
            selectedView.add(view);
        }
        return selectedView;
    }

    /**
     * Drops every joint this wall keeps at points that are no longer its start or end. Neighbours
     * there are unlinked and rebuilt. Endpoint ids of ends left without a joint are then reset to
     * 0.
     */
    private void detachWall(WallSegment originalWall) {
        // These flags are read before the loop because the loop removes map entries.
        boolean hasTwoJoinedWalls = originalWall.getJoinedWalls() != null && originalWall.getJoinedWalls().size() == 2;
        boolean partialPairAtStart = originalWall.getJoinedWalls().get(originalWall.getStart()) != null;
        boolean partialPairAtEnd = originalWall.getJoinedWalls().get(originalWall.getEnd()) != null;
        boolean hadJoinedWallsBefore = !originalWall.getJoinedWalls().isEmpty();
        for (Iterator<Map.Entry<Point2D, ArrayList<WallSegment>>> it = originalWall.getJoinedWalls().entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Point2D, ArrayList<WallSegment>> entry = it.next();
            if (!entry.getKey().equals(originalWall.getEnd()) && !entry.getKey().equals(originalWall.getStart())) {

                for (WallSegment neighborWall : entry.getValue()) {
                    neighborWall.clearJunctionAt(entry.getKey());
                    if (neighborWall.getUniqueId() != originalWall.getUniqueId()) {
                        if (neighborWall.getJoinedWalls().get(entry.getKey()) != null) {
                            if (neighborWall.getJoinedWalls().get(entry.getKey()).contains(originalWall)) {
                                neighborWall.getJoinedWalls().get(entry.getKey()).remove(originalWall);
                                // A point with only one wall left is removed from the neighbour's
                                // map.
                                if (neighborWall.getJoinedWalls().get(entry.getKey()).size() == 1)
                                    neighborWall.getJoinedWalls().remove(entry.getKey());
                            }
                        }
                    }
                }
                WallSegment pointToBuildConector = null;
                for (WallSegment neighborWall : entry.getValue()) {
                    if (neighborWall.getUniqueId() != originalWall.getUniqueId()) {
                        neighborWall.unjoinWall(entry.getKey(), originalWall);
                        // Only the first neighbour at each point recomputes the junction there,
                        // but every neighbour is rebuilt.
                        if (pointToBuildConector == null) {
                            ArrayList<WallSegment> replaceList = null;
                            neighborWall.updateJunctions(replaceList, entry.getKey());
                            pointToBuildConector = neighborWall;
                        }
                        neighborWall.buildShape(context);
                    }
                }
                // Removal goes through the iterator because the same map is being iterated.
                it.remove();

            }
        }
        if (hasTwoJoinedWalls) {
            if (originalWall.getJoinedWalls().get(originalWall.getStart()) == null) {
                originalWall.setStartPointId(0L);
            }
            if (originalWall.getJoinedWalls().get(originalWall.getEnd()) == null) {
                originalWall.setEndPointId(0L);
            }
        } else if (hadJoinedWallsBefore && originalWall.getJoinedWalls().isEmpty()) {
            originalWall.setStartPointId(0L);
            originalWall.setEndPointId(0L);
        } else {
            if (partialPairAtStart) {
                if (originalWall.getJoinedWalls().get(originalWall.getStart()) == null) {
                    originalWall.setStartPointId(0L);
                }
            }

            if (partialPairAtEnd) {
                if (originalWall.getJoinedWalls().get(originalWall.getEnd()) == null) {
                    originalWall.setEndPointId(0L);
                }
            }
        }

    }

    /**
     * Looks for a straight wall, other than currentWall, whose geometry holds pointMV and which
     * does not end exactly at pointMV. pointMV is moved in place onto the nearest such wall, and
     * that wall is returned. Returns null, with pointMV unchanged, when nothing qualifies.
     */
    private WallSegment snapToNearestWall(WallSegment currentWall, Point2D pointMV) {

        if (currentWall == null || currentWall.isBlank()) return null;
        if (pointMV == null) return null;
        ArrayList<GeometryUtils.ProjectionResult> projections = new ArrayList<>();
        for (int j = 0; j < getChildCount(); j++) {
            View childw = getChildAt(j);
            if (childw.getVisibility() == GONE) continue;
            if (!(childw instanceof WallView)) continue;

            WallView wall2View = (WallView) childw;
            if (!isValidWallView(wall2View)) continue;
            if (wall2View.getWall().getCurveAngle() != 0) continue;
            if (wall2View.getWall().getUniqueId() == currentWall.getUniqueId()) continue;
            WallSegment wall2 = wall2View.getWall();
            if (wall2.getStart().equals(pointMV) || wall2.getEnd().equals(pointMV))
                continue;
            WallGeometry geometry = wall2.getGeometry();
            if (!containsPoint(geometry, pointMV.getX(), pointMV.getY())) continue;
            GeometryUtils.ProjectionResult projection = GeometryUtils.projectPointOntoSegment(pointMV.getX(), pointMV.getY(),
                    wall2.getStart().getX(), wall2.getStart().getY(), wall2.getEnd().getX(), wall2.getEnd().getY());
            double lengthA = GeometryUtils.distanceToPoint(wall2.getStart(), projection.getFootX(), projection.getFootY());
            double lengthB = GeometryUtils.distanceToPoint(wall2.getEnd(), projection.getFootX(), projection.getFootY());
            // Solo se engancha si la proyeccion no cae junto a un extremo del muro
            if (!GeometryUtils.isNearlyOne((float) lengthA, getScaleZonePx()) && !GeometryUtils.isNearlyOne((float) lengthB, getScaleZonePx())) {
                projections.add(projection);
                // The side field carries the wall id for getWallById below.
                projection.setSide(wall2.getUniqueId());
            }


        }
        if (!projections.isEmpty()) {

            GeometryUtils.ProjectionResult bestProjection = new GeometryUtils.ProjectionResult(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
            for (GeometryUtils.ProjectionResult projection : projections) {
                if (projection.getDistance() < bestProjection.getDistance()) {
                    bestProjection = projection;
                }
            }

            pointMV.setX(bestProjection.getFootX());
            pointMV.setY(bestProjection.getFootY());
            int id = bestProjection.getSide();
            WallSegment oldWall2 = getWallById(id);
            return oldWall2;
        }

        return null;
    }

    public static boolean hasOtherId(WallSegment currentWallD, WallSegment connectable) {
        return connectable.getUniqueId() != currentWallD.getUniqueId();
    }

    private void clearWallHistory() {
        pendingWalls.clear();
    }

    /**
     * Only curved walls are matched. The result is a straight, non-RACK wall not yet joined to
     * this one, whose start and end each match one of this wall's endpoints under equals(..., 2).
     */
    private WallSegment findConnectableWall(WallSegment currentWallD) {
        if (currentWallD.getCurveAngle() != 0) {
            for (int j = 0; j < getChildCount(); j++) {
                View childw = getChildAt(j);
                if (childw.getVisibility() == GONE) continue;
                if (!(childw instanceof WallView)) continue;
                WallView wall2View = (WallView) childw;
                if (wall2View.getWall() == null) continue;
                if (wall2View.getWall().getCurveAngle() != 0) continue;

                if (wall2View.getWall().getUniqueId() == currentWallD.getUniqueId()) continue;
                WallSegment wall2 = wall2View.getWall();
                if (wall2.getType() == ObstacleType.RACK) continue;
                if (currentWallD.getJoinedWalls().values().stream()
                        .flatMap(new WallFlattener())
                        .anyMatch(new ItemFilterE(wall2)) == true) continue;


                if ((wall2.getStart().equals(currentWallD.getStart(), 2) || wall2.getStart().equals(currentWallD.getEnd(), 2)) && (wall2.getEnd().equals(currentWallD.getStart(), 2) || wall2.getEnd().equals(currentWallD.getEnd(), 2))) {
                    return wall2View.getWall();
                }
            }
        }
        return null;
    }

    public static boolean matchesSnapshotId(WallSegment wv,
                                            WallPlanDatabase.WallSnapshot snapshot) {
        return snapshot.zoneId == wv.getUniqueId();
    }

    public static boolean matchesMaterial(WallSegment wv, WallMaterials.Material material) {
        return material.Id == wv.getMaterialId();
    }

    private WallView findWallViewById(int id) {

        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v != null && v instanceof WallView) {
                WallView wv = (WallView) v;
                if (wv.getWall().getUniqueId() == id) {
                    return wv;
                }
            }
        }
        return null;
    }

    /**
     * Moves one endpoint of a wall and rewires its joints. FIRST moves the start and SECOND moves
     * the end. MIDDLE resets both ends to the active wall's marker initial positions and leaves
     * point out of the geometry.
     */
    private void applyWallGeometry(WallSegment currentWallD,
                                   Point2D point,
                                   MarkerType markerType,
                                   boolean restoreWalls,
                                   boolean removePrevious,
                                   boolean updateNeighbors) {

        if (markerType == MarkerType.SECOND)
            currentWallD.setEndpointsXY(currentWallD.getStart().getX(), currentWallD.getStart().getY(), point.getX(), point.getY());
        else if (markerType == MarkerType.FIRST)
            currentWallD.setEndpointsXY(point.getX(), point.getY(), currentWallD.getEnd().getX(), currentWallD.getEnd().getY());
        else if (markerType == MarkerType.MIDDLE) {
            WallView selWVActive = getWallViewActive();
            if (selWVActive != null)
                currentWallD.setEndpointsXY(selWVActive.getMarker(MarkerType.FIRST).getInitialX(), selWVActive.getMarker(MarkerType.FIRST).getInitialY(), selWVActive.getMarker(MarkerType.SECOND).getInitialX(), selWVActive.getMarker(MarkerType.SECOND).getInitialY());
        }
        // A zero-length wall returns here, before any joint is touched.
        if (currentWallD.getStart().equals(currentWallD.getEnd()))
            return;
        ArrayList<WallSegment> restoredWalls;
        if (restoreWalls) {
            // The candidate neighbours near the point leave out the wall itself by id.
            restoredWalls = findWallsNearPoint(point, (currentWallD.getUniqueId()));
        } else {
            restoredWalls = new ArrayList<>();
        }
        // With removePrevious, the candidates are the neighbours saved in the pending snapshot for
        // the moved end. This only applies when that end is flagged as known; MIDDLE always yields
        // an empty list.
        if (removePrevious) {
            // Reconstruir los vecinos a partir del estado guardado
            restoredWalls.clear();

            if (markerType == MarkerType.FIRST) {
                if (currentWallD.getPendingState() != null && currentWallD.getPendingState().startNeighborsKnown) {
                    WallPlanDatabase.WallSnapshot snap = currentWallD.getPendingState();
                    ArrayList<WallPlanDatabase.WallSnapshot.NeighborInfo> neighbors = snap.neighborsByPoint.get(snap.startPoint);
                    if (neighbors != null) {
                        for (WallPlanDatabase.WallSnapshot.NeighborInfo ni : neighbors) {
                            WallSegment neighbor = getWallById(ni.wallIndex);
                            restoredWalls.add(neighbor);
                        }
                    }
                }
            } else if (markerType == MarkerType.SECOND) {
                if (currentWallD.getPendingState() != null && currentWallD.getPendingState().endNeighborsKnown) {
                    WallPlanDatabase.WallSnapshot snap = currentWallD.getPendingState();
                    ArrayList<WallPlanDatabase.WallSnapshot.NeighborInfo> neighbors = snap.neighborsByPoint.get(snap.endPoint);
                    if (neighbors != null) {
                        for (WallPlanDatabase.WallSnapshot.NeighborInfo ni : neighbors) {
                            WallSegment neighbor = getWallById(ni.wallIndex);
                            restoredWalls.add(neighbor);
                        }
                    }
                }


            }
        }

        if (!restoredWalls.isEmpty()) {

            // Old joints are detached before new ones form at point, so stale junctions are not
            // carried over.
            detachWall(currentWallD);

            WallSegment neighbor = restoredWalls.get(0);
            // The point is snapped onto the first neighbour only for live edits; snapshot
            // neighbours are joined at point as given.
            if (!removePrevious)
                snapPointToWall(currentWallD, neighbor, point);

            // RACK walls, and walls whose end connector marker moved, never join neighbours. Only
            // their own junction is recomputed.
            if (currentWallD.getType() == ObstacleType.RACK) {
                ArrayList<WallSegment> updatedList = new ArrayList<>();
                updatedList.add(currentWallD);
                currentWallD.updateJunctions(updatedList, point);
                currentWallD.buildShape(context);
            } else if (currentWallD.getEndConnector() != null && currentWallD.getEndConnector().getMarkerMoved()) {
                ArrayList<WallSegment> updatedList = new ArrayList<>();
                updatedList.add(currentWallD);
                currentWallD.updateJunctions(updatedList, point);
                currentWallD.buildShape(context);
            } else {

                // Joins are made both ways, and every pair of neighbours is joined too, so each
                // wall at point lists all the others.
                for (WallSegment neighbor1 : restoredWalls) {

                    currentWallD.joinWall(point, neighbor1);
                    neighbor1.joinWall(point, currentWallD);
                    for (WallSegment neighbor2 : restoredWalls) {
                        if (neighbor2.getUniqueId() == neighbor1.getUniqueId()) continue;

                        neighbor1.joinWall(point, neighbor2);

                    }
                }
                // The wall adds itself to its own list at point when that list size differs from
                // the number of walls found there.
                if (!restoredWalls.isEmpty() && currentWallD.getJoinedWalls().get(point) != null)
                    if (this.findWallsAtPoint(point).size() != currentWallD.getJoinedWalls().get(point).size() && !currentWallD.getJoinedWalls().get(point).contains(currentWallD))
                        currentWallD.joinWall(point, currentWallD);

                currentWallD.updateJunctions(this.findWallsAtPoint(point), point);
                // If no junction came out, the leftover junction is cleared on both the first
                // neighbour and this wall.
                if (!(currentWallD.getJunctionAt(point) != null)) {
                    neighbor.clearJunctionAt(point);
                    currentWallD.clearJunctionAt(point);
                }
                // Every wall meeting at point is rebuilt, since its shape depends on the new
                // junction.
                for (WallSegment wall : this.findWallsAtPoint(point)) {
                    wall.buildShape(context);
                }
            }


        } else {
            // No neighbour at the new position. The walls joined at the moved end's old position
            // are remembered before detaching, so they can be rejoined to each other afterwards.
            ArrayList<WallSegment> restoredWallsEnd = new ArrayList<>();
            Point2D oldPoint = null;
            if (markerType == MarkerType.FIRST) {
                for (Map.Entry<Point2D, ArrayList<WallSegment>> entry : currentWallD.getJoinedWalls().entrySet()) {
                    if (entry.getKey().equals(currentWallD.getEnd()))
                        continue;
                    if (entry.getValue().isEmpty())
                        continue;
                    oldPoint = entry.getKey();
                    restoredWallsEnd.addAll(entry.getValue().stream()
                            .filter(new FirstEndFilter(currentWallD))
                            .collect(Collectors.toList()));
                    // Only the first non-empty entry that is not the other endpoint is used.
                    break;

                }
            } else if (markerType == MarkerType.SECOND) {
                for (Map.Entry<Point2D, ArrayList<WallSegment>> entry : currentWallD.getJoinedWalls().entrySet()) {
                    if (entry.getKey().equals(currentWallD.getStart()))
                        continue;
                    if (entry.getValue().isEmpty())
                        continue;
                    oldPoint = entry.getKey();
                    restoredWallsEnd.addAll(entry.getValue().stream()
                            .filter(new SecondEndFilter(currentWallD))
                            .collect(Collectors.toList()));
                    break;
                }
            }
            detachWall(currentWallD);
            currentWallD.clearJunctionAt(point);
            if (restoreWalls) {
                Point2D pPoint1 = new Point2D();

                Point2D pPoint2 = new Point2D();
                if (findWallAtPoint(currentWallD, pPoint1, pPoint2, markerType) != null) {
                    // A zero coordinate from findWallAtPoint counts as unset, so a real position
                    // at exactly 0 is never applied.
                    if ((pPoint1.getX() != 0L && pPoint1.getY() != 0L && markerType == MarkerType.FIRST) || (pPoint2.getX() != 0L && pPoint2.getY() != 0L && markerType == MarkerType.SECOND)) {
                        currentWallD.setEndpointsXY(pPoint1.getX() != 0L ? pPoint1.getX() : currentWallD.getStart().getX(), pPoint1.getY() != 0L ? pPoint1.getY() : currentWallD.getStart().getY(), pPoint2.getX() != 0L ? pPoint2.getX() : currentWallD.getEnd().getX(), pPoint2.getY() != 0L ? pPoint2.getY() : currentWallD.getEnd().getY());

                    }
                }
            }
            // The walls left at the old point are rejoined through shared endpoints. Their
            // junction is recomputed once via the first of them, then all are rebuilt.
            if (!restoredWallsEnd.isEmpty()) {
                // Volver a unir entre si los muros que quedaron en el punto anterior
                for (WallSegment wallD : restoredWallsEnd)
                    for (WallSegment wallD2 : restoredWallsEnd) {
                        if (wallD2.getUniqueId() == wallD.getUniqueId()) continue;
                        if (wallD.getStart().equals(wallD2.getStart()) || wallD.getStart().equals(wallD2.getEnd())) {
                            wallD.joinWall(wallD.getStart(), wallD2);

                        } else if (wallD.getEnd().equals(wallD2.getStart()) || wallD.getEnd().equals(wallD2.getEnd())) {
                            wallD.joinWall(wallD.getEnd(), wallD2);
                        }
                    }
                restoredWallsEnd.get(0).updateJunctions(null, oldPoint);
                for (WallSegment wall : restoredWallsEnd) {
                    wall.buildShape(context);
                }
            }
        }
        // The opposite endpoint is refreshed as well, since moving one end changes the shape at
        // the other.
        if (updateNeighbors) {
            Point2D neighborPoint;
            if (currentWallD.getStart().equals(point)) neighborPoint = currentWallD.getEnd();
            else neighborPoint = currentWallD.getStart();
            if (currentWallD.getType() != ObstacleType.RACK && currentWallD.getJoinedWalls() != null && currentWallD.getJoinedWalls().get(neighborPoint) != null && currentWallD.getJoinedWalls().get(neighborPoint).size() > 1) {
                // A copy is iterated because joinWall may add to the list stored at neighborPoint.
                ArrayList<WallSegment> unjoinedWallspair = new ArrayList<>(currentWallD.getJoinedWalls().get(neighborPoint));
                for (WallSegment wall : unjoinedWallspair) {
                    wall.clearJunctionAt(neighborPoint);
                    if (currentWallD.getUniqueId() != wall.getUniqueId()) {
                        currentWallD.joinWall(neighborPoint, wall);
                        wall.joinWall(neighborPoint, currentWallD);
                    }
                }
                // With more than one wall at the far end, the junction uses the full list;
                // otherwise this wall is handled alone.
                currentWallD.updateJunctions(unjoinedWallspair, neighborPoint);
                for (WallSegment wallD : unjoinedWallspair) {

                    wallD.buildShape(context);
                }

            } else {
                ArrayList<WallSegment> updatedList = new ArrayList<>();
                updatedList.add(currentWallD);
                currentWallD.updateJunctions(updatedList, neighborPoint);
                currentWallD.buildShape(context);
            }

            // Each other wall now meeting at point gets its far-end junction recomputed, and all
            // walls at that far end are rebuilt.
            ArrayList<WallSegment> restoredWallsEnd = new ArrayList<>();
            if (restoreWalls) {
                restoredWallsEnd = this.findWallsAtPoint(point);


            }


            if (!restoredWallsEnd.isEmpty()) {

                for (WallSegment wall : restoredWallsEnd) {
                    if (wall.getUniqueId() == currentWallD.getUniqueId())
                        continue;
                    Point2D oldPoint;
                    if (wall.getStart().equals(point)) oldPoint = wall.getEnd();
                    else oldPoint = wall.getStart();
                    wall.updateJunctions(null, oldPoint);
                    ArrayList<WallSegment> restoredWallsEnd1 = findWallsAtPoint(oldPoint);
                    for (WallSegment wall2 : restoredWallsEnd1) {
                        wall2.buildShape(context);
                    }


                }


            }

        }

    }
}
