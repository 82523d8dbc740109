package com.lansatec.predictive;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

// View group that holds the wall views and lets the user edit the walls
public class WallEditorView extends ViewGroup implements PredictiveLoader.ModelListener {

    /**
     * These three points are static, so every instance of this view shares the last cached first,
     * second and middle positions.
     */
    static Point2D cachedMiddlePoint = new Point2D();
    static Point2D cachedFirstPoint = new Point2D();
    static Point2D cachedSecondPoint = new Point2D();

    private PredictiveLoader controller;
    private Point downPoint;
    private Activity activity;
    private Context context;
    private WallView activeWallView;
    private EditMode mode;
    private float scale;
    private ArrayList captionRects;
    private float centerY;
    private boolean dirty;
    private Point2D lastPoint;
    private ListHistory editHistory;
    private ObstacleType dragMode;
    private enum EditMode {
        SHOW,
        EDITE,
        MARKER
    }

    private void handleInput(WallProperties properties) {
        // Input is ignored while the host is locked or while a wall is in EDITE mode.
        if (!this.controller.getHost().isLocked() && this.mode != EditMode.EDITE ) {
            WallView activeWallView = this.getWallViewActive();
            if (activeWallView != null)
                this.deactivateWallView(activeWallView);

            WallSegment wallSegment = this.getWallById(properties.wallIndex);
            WallView wallView = null;
            Point2D firstMarker = null;
            Point2D secondMarker = null;
            Point2D[] points = new Point2D[2];
            // A stored wall (non-zero db id) keeps its own endpoints when its length equals height
            // * scaleZonePx / 100 to six decimals and its curve angle is unchanged. For example,
            // height 250 with 40 px per zone unit gives 100 px.
            if(wallSegment.getDbId() != 0 && GeometryUtils.roundToFloat(wallSegment.getLength() , 6) == GeometryUtils.roundToFloat(properties.height * this.getScaleZonePx() / 100.0F,6) &&
                    wallSegment.getCurveAngle() == properties.angle) {
                firstMarker = wallSegment.getStart();
                secondMarker = wallSegment.getEnd();
                points[0] = firstMarker;
                points[1] = secondMarker;
            }else{
                WallProperties wp0 = new WallProperties();
                wp0.type = properties.type;
                this.fillWallMeasures(wp0);
                // True when the requested height equals the type's default height to one decimal.
                boolean xWidthChanged = GeometryUtils.roundToFloat(properties.height,1) == GeometryUtils.roundToFloat(wp0.height,1);
                // Switching to a different obstacle type while a drag type is set clears the
                // current editing state first.
                if(this.dragMode != ObstacleType.NONE && dragMode != properties.type){
                    this.clearEditing();
                    dragMode = properties.type;
                }else dragMode = properties.type;
                points = this.computeWallEndpoints(properties, xWidthChanged, true);
                // Returning here also skips the releaseEnd calls below.
                if(points.length != 2) return;
                firstMarker = points[0];
                secondMarker = points[1];
            }
            if (points.length == 2 && firstMarker != null && secondMarker != null && !firstMarker.equals(secondMarker) ) {
                MarkerType markerType = MarkerType.SECOND;
                boolean geometrySnap = false;
                if(wallSegment.isBlank()) {
                    // New walls get a label built from the type name, made unique among the
                    // existing ones.
                    properties.label = this.findUniqueName(properties.type.toString(), 0);
                    wallSegment = new WallSegment(firstMarker, secondMarker, properties, this.getScaleZonePx());
                    wallView = new WallView(this.context, wallSegment, false, this.controller);
                    this.updateWall(wallSegment, secondMarker, geometrySnap, markerType, false);
                    this.addWallView(wallView);
                } else {

                    if (properties.angle != 0) {
                        // The frame is in unscaled units, so the arc is checked against the view
                        // size divided by the scale.
                        RectF frame = new RectF(0, 0, this.getWidth() / this.getScale(), this.getHeight() / this.getScale());
                        if (!GeometryUtils.arcFitsWithin(frame, wallSegment.getStart(), wallSegment.getEnd(), Math.toRadians(properties.angle))) {
                            double proposedAngle = Math.toRadians(properties.angle);
                            double findArcAngle = GeometryUtils.findArcAngle(frame, wallSegment.getStart(), wallSegment.getEnd(), proposedAngle);
                            properties.angle = Math.toDegrees(findArcAngle);
                            // An angle shrunk to fit that rounds to 0.00 degrees, such as 0.004,
                            // makes the wall straight.
                            if (GeometryUtils.roundTo(properties.angle, 2) == 0)
                                properties.angle = 0;
                        }
                    }
                    // This is read from the end as it stands before applyDefinition takes the new
                    // properties.
                    geometrySnap = wallSegment.getJoinedWalls().containsKey(wallSegment.getEnd());
                    wallSegment.applyDefinition(properties);
                    boolean anyChange = true;

                    this.updateWall(wallSegment, secondMarker, geometrySnap, markerType, anyChange);
                    wallView = this.findWallViewById(wallSegment.getUniqueId());
                }
                this.controller.getCache().update(wallView);
                this.attachWall(wallSegment);
                this.mode = EditMode.MARKER;
                this.activeWallView = wallView;
                }
                // All three markers are released whenever the input passed the lock and mode
                // check, even when the endpoints were rejected just above.
                this.releaseEnd(wallSegment, MarkerType.FIRST);
                this.releaseEnd(wallSegment, MarkerType.SECOND);
                this.releaseEnd(wallSegment, MarkerType.MIDDLE);
        }
    }

    /**
     * Stores the point in the cache for its marker type and returns true only when it moved more
     * than 0.0001 from the cached value. NOMARKER always returns false.
     */
    private boolean cacheChangedPoint(Point2D point2D, MarkerType markerType) {
        boolean isChange = false;
        if(markerType == MarkerType.MIDDLE){
            if (!WallEditorView.cachedMiddlePoint.isWithin(point2D, 0.0001f)) {
                WallEditorView.cachedMiddlePoint.setX(point2D.getX());
                WallEditorView.cachedMiddlePoint.setY(point2D.getY());
                isChange = true;
            }
        }else if(markerType == MarkerType.FIRST){
            if (!WallEditorView.cachedFirstPoint.isWithin(point2D, 0.0001f)) {
                WallEditorView.cachedFirstPoint.setX(point2D.getX());
                WallEditorView.cachedFirstPoint.setY(point2D.getY());
                isChange = true;
            }
        }else if(markerType == MarkerType.SECOND){
            if (!WallEditorView.cachedSecondPoint.isWithin(point2D, 0.0001f)) {
                WallEditorView.cachedSecondPoint.setX(point2D.getX());
                WallEditorView.cachedSecondPoint.setY(point2D.getY());
                isChange = true;
            }
        }
        return isChange;
    }

    private boolean snapPointToWall(WallSegment wall, WallSegment snappedWall, Point2D point2D){
        boolean snapped = false;
        // The tolerance is sixteen dp adjusted by the current scale, so it follows the zoom.
        float tol = MarkerView.getScaledSixteenDp(this.context, scale);
        // The snapped wall's start is tried before its end. The point is compared with this wall's
        // start to decide which end moves, and point2D itself is moved too.
        if(snappedWall.getStart().isWithin(point2D, tol)){
            if(point2D.equals(wall.getStart()))
                wall.setEndpointsXY(snappedWall.getStart().getX(), snappedWall.getStart().getY(), wall.getEnd().getX(),wall.getEnd().getY());
            else wall.setEndpointsXY(wall.getStart().getX(), wall.getStart().getY(), snappedWall.getStart().getX(),snappedWall.getStart().getY());
            point2D.setX(snappedWall.getStart().getX());
            point2D.setY(snappedWall.getStart().getY());
            snapped = true;
        }else if(snappedWall.getEnd().isWithin(point2D, tol)){
            if(point2D.equals(wall.getStart()))
                wall.setEndpointsXY(snappedWall.getEnd().getX(), snappedWall.getEnd().getY(), wall.getEnd().getX(), wall.getEnd().getY());
            else wall.setEndpointsXY(wall.getStart().getX(), wall.getStart().getY(), snappedWall.getEnd().getX(),snappedWall.getEnd().getY());
            point2D.setX(snappedWall.getEnd().getX());
            point2D.setY(snappedWall.getEnd().getY());
            snapped = true;
        }
        return snapped;
    }

    private WallSegment findPerpendicularWall(WallSegment draggedWall) {
        // Only straight walls that are not racks are searched, and rack neighbours are skipped as
        // well.
        if (draggedWall.getCurveAngle() == 0 && draggedWall.getType() != ObstacleType.RACK) {
            for (int i = 0; i < this.getChildCount(); i++) {
                View v = this.getChildAt(i);
                if (v.getVisibility() == View.GONE || !(v instanceof WallView)) {
                    continue;
                }
                WallView wcv = (WallView) v;
                if (wcv.getWall() == null || wcv.getWall().getUniqueId() == draggedWall.getUniqueId()) {
                    continue;
                }
                WallSegment neighbor = wcv.getWall();
                if (neighbor.getType() == ObstacleType.RACK)
                    continue;

                // A neighbour qualifies when one of its ends lies on the dragged wall but is not
                // shared with it, which is a T joint rather than a corner.
                if(GeometryUtils.isOnSegment(new LineSegment(draggedWall.getStart(), draggedWall.getEnd()), neighbor.getStart()) ||
                        GeometryUtils.isOnSegment(new LineSegment(draggedWall.getStart(), draggedWall.getEnd()), neighbor.getEnd())){
                    if(draggedWall.getStart().equals(neighbor.getStart()) || draggedWall.getStart().equals(neighbor.getEnd()) ||
                            draggedWall.getEnd().equals(neighbor.getStart()) || draggedWall.getEnd().equals(neighbor.getEnd())) {
                        continue;
                    }
                    // Bearings are taken as absolute degrees rounded to one decimal. For example,
                    // 90.0 against 0.0 gives a difference of 90 and counts as perpendicular.
                    float bearing1 = (float) GeometryUtils.roundTo(Math.toDegrees(Math.abs(GeometryUtils.bearing(neighbor.getStart(), neighbor.getEnd()))), 1);
                    float bearing2 = (float) GeometryUtils.roundTo(Math.toDegrees(Math.abs(GeometryUtils.bearing(draggedWall.getStart(), draggedWall.getEnd()))), 1);
                    if (GeometryUtils.roundToFloat(Math.abs(Math.abs(bearing1) - Math.abs(bearing2)), 1) == 90) {
                        return neighbor;
                    }
                }
            }
        }
        return null;
    }

    //deletes the walls found at this wall's position and returns their outside neighbours
    private ArrayList collectConnectedWalls(WallSegment wall) {
        ArrayList delete = new ArrayList();
        ArrayList zones = null;
        if (wall.getCurveAngle() != 0) {
            zones = this.collectRackWalls(wall);
        }else zones = this.collectWallsAtEnds(wall);
        // An empty set returns an empty list without touching the database.
        if (zones.isEmpty()) return delete;
        WallPlanDatabase mdh = new WallPlanDatabase(this.controller.getHost());
        //delete the walls from the database first
        if(mdh.deleteWalls(zones,this.controller.getGridColumns())) {
            for (int i = 0; i < zones.size(); i++) {
                WallSegment wall_ = (WallSegment) zones.get(i);
                if (wall_.getJoinedWalls() == null)
                    continue;
                ArrayList sharePoints = new ArrayList(wall_.getJoinedWalls().keySet());
                for (int j = 0; j < sharePoints.size(); j++) {
                    ArrayList wallSegments = (ArrayList) wall_.getJoinedWalls().get(sharePoints.get(j));
                    for (int k = 0; k < wallSegments.size(); k++) {
                        WallSegment neighbour = (WallSegment) wallSegments.get(k);
                        if(zones.contains(neighbour)){//skip walls that are deleted too
                            continue;
                        }
                        delete.add(neighbour);
                    }
                }
            }
            this.refreshWalls(zones, null,false);
            for(int i=0;i<zones.size();i++){
                WallSegment wall_ = (WallSegment) zones.get(i);
                WallView wallView = this.findWallViewById(wall_.getUniqueId());
                // Views are hidden rather than removed. The searches in this class skip GONE
                // children, so hidden walls drop out of snapping.
                wallView.setVisibility(View.GONE);// hide wall
            }
        }
        return delete;
    }

    //pushes a snapshot of the visible walls to the edit history
    private void notifySelection(WallPlanDatabase.WallSnapshot wallSnapshot) {
        // An empty snapshot pushes nothing. When the snapshot is marked modified, the wall with
        // its zoneId is left out of the pushed list.
        if (this.editHistory != null && !wallSnapshot.isEmpty()) {
            ArrayList snapshort = new ArrayList();
            for(WallSegment w_ : this.getVisibleWalls()){
                if(wallSnapshot.modified && w_.getUniqueId() == wallSnapshot.zoneId)
                    continue;
                snapshort.add(new WallPlanDatabase.WallSnapshot(w_,false));
            }
            this.editHistory.pushSnapshot(snapshort);
        }
    }

    private ArrayList findWallsNearPoint(Point2D point2D) {
        ArrayList walls = new ArrayList();
        for (int i = 0; i < this.getChildCount(); i++) {
            View v = this.getChildAt(i);
            if (v instanceof WallView) {
                WallView wcv = (WallView) v;
                if (this.isValidWallView(wcv) && wcv.getVisibility() != View.GONE
                        && (wcv.getWall().getEnd().isNear(point2D, 10) || wcv.getWall().getStart().isNear(point2D, 10))) {
                    walls.add(wcv.getWall());
                }
            }
        }
        return walls;
    }

    //visible walls with an end within the marker tolerance of the point, except the excluded and the edited wall
    private ArrayList findSnapCandidates(Point2D point2D, long excludedId) {
        ArrayList walls = new ArrayList();
        float tol = MarkerView.getScaledSixteenDp(this.context, scale);
        for (int i = 0; i < this.getChildCount(); i++) {
            View v = this.getChildAt(i);
            if (v.getVisibility() == View.GONE || !(v instanceof WallView)) {
                continue;
            }
            WallView wcv = (WallView) v;
            // Both the excluded wall and the wall being edited are left out.
            if (this.isValidWallView(wcv) && wcv.getWall().getUniqueId() != excludedId && wcv.getWall().getUniqueId() != this.getIdEditeWall()) {
                // The else branch keeps each wall to a single entry even when both of its ends are
                // in range.
                if (wcv.getWall().getEnd().isWithin(point2D, tol)) {
                    walls.add(wcv.getWall());
                } else if (wcv.getWall().getStart().isWithin(point2D, tol)) {
                    walls.add(wcv.getWall());
                }
            }
        }
        return walls;
    }

    private ArrayList findWallsNearPointWithin(Point2D point2D, int distance) {
        ArrayList walls = new ArrayList();
        for (int i = 0; i < this.getChildCount(); i++) {
            View v = this.getChildAt(i);
            if (v instanceof WallView) {
                WallView wcv = (WallView) v;
                if (this.isValidWallView(wcv) && wcv.getVisibility() != View.GONE
                        && (wcv.getWall().getEnd().isNear(point2D, distance) || wcv.getWall().getStart().isNear(point2D, distance))) {
                    walls.add(wcv.getWall());
                }
            }
        }
        return walls;
    }

    private void attachWallToPoint(WallSegment wallSegment, Point2D movedPoint, boolean force) {
        boolean inPlaceSnap = false;
        this.updateWall(wallSegment, movedPoint, inPlaceSnap, MarkerType.NOMARKER, force);
    }

    private WallSegment findWallAtPoint(WallSegment exclude, Point2D firstPoint, Point2D lastPoint, MarkerType markerType) {
        return this.findMatchingWall(exclude,firstPoint,lastPoint,markerType, null);
    }

    //finds a wall that the moved end(s) of midleWall snap onto; tempPoint replaces the moved end
    private WallSegment findMatchingWall(WallSegment midleWall, Point2D firstPoint, Point2D lastPoint, MarkerType markerType, Point2D tempPoint) {
        if (midleWall == null)
            return null;
        double firstPointX = midleWall.getStart().getX();
        double firstPointY = midleWall.getStart().getY();
        double secondPointX = midleWall.getEnd().getX();
        double secondPointY = midleWall.getEnd().getY();

        // tempPoint only replaces an end for FIRST or SECOND. The MIDDLE branch works from the
        // wall's stored ends.
        if (markerType == MarkerType.FIRST && tempPoint != null) {
            firstPointX = tempPoint.getX();
            firstPointY = tempPoint.getY();
        }else if (markerType == MarkerType.SECOND && tempPoint != null) {
            secondPointX = tempPoint.getX();
            secondPointY = tempPoint.getY();
        }
        // For a middle drag, each end is searched on its own. findSnapWall writes projection feet
        // into firstPoint and lastPoint, so the equality tests check whether a wall's end is
        // exactly where a moved end lands. When the first end finds a wall, a result comes back
        // only if the second end finds that same wall and neither touches those points.
        if (markerType == MarkerType.MIDDLE) {
            WallSegment wall1 = this.findWallAtPoint(midleWall, firstPoint, lastPoint, MarkerType.FIRST);
            if(wall1 == null){
                WallSegment wall2 = this.findWallAtPoint(midleWall, firstPoint, lastPoint, MarkerType.SECOND);
                return wall2;
            }else{
                if(wall1.getStart().equals(firstPoint) || wall1.getEnd().equals(firstPoint) || wall1.getStart().equals(lastPoint) || wall1.getEnd().equals(lastPoint))
                    wall1 = null;
                WallSegment wall2 = this.findWallAtPoint(midleWall,firstPoint,lastPoint,MarkerType.SECOND);
                if(wall2 != null && (wall2.getStart().equals(firstPoint) || wall2.getEnd().equals(firstPoint) || wall2.getStart().equals(lastPoint) || wall2.getEnd().equals(lastPoint)))
                    wall2 = null;
                if(wall2 == null || wall1 == wall2)
                    return wall2;
            }
        } else {
            return findSnapWall(new Point2D(firstPointX, firstPointY), new Point2D(secondPointX, secondPointY), midleWall.getUniqueId(), firstPoint, lastPoint, markerType);
        }
        return null;
    }

    private void updateWall(WallSegment wall, Point2D draggedPoint, boolean detectMarkedPoint, MarkerType markerType, boolean anyChange) {
        // The last two arguments are fixed as false and true here, while updateWallWithFlags
        // passes its own values in those slots.
        this.applyWallUpdate(wall, draggedPoint, detectMarkedPoint, markerType, anyChange, false, true);
    }

    private void updateWallWithFlags(WallSegment wallSegment, Point2D draggedPoint, boolean connecteds, MarkerType markerType, boolean detectMarkedPoint, boolean anyChange) {
        this.applyWallUpdate(wallSegment, draggedPoint, connecteds, markerType, detectMarkedPoint, anyChange, true);
    }

    private WallSegment findSnapWall(Point2D midleWall0, Point2D midleWall1, int currentId, Point2D firstPoint, Point2D lastPoint, MarkerType markerType) {
        WallSegment currentSegment = this.getWallById(currentId);
        if(currentSegment == null) return null;
        ArrayList joined = new ArrayList();

        Point2D point2D = null;
        if(markerType == MarkerType.FIRST){
            point2D = currentSegment.getStart();
        }else if(markerType == MarkerType.SECOND){
            point2D = currentSegment.getEnd();
        }
        // Walls already joined at the moved end are skipped so an end cannot snap onto a wall it
        // is attached to. NOMARKER leaves point2D null, so fs and ss stay false and the method
        // returns null.
        if(point2D != null && currentSegment.getJoinedWalls().get(point2D) != null){
            ArrayList wallSegments = (ArrayList) currentSegment.getJoinedWalls().get(point2D);
            for(Object w : wallSegments){
                joined.add((WallSegment) w);
            }
        }
        for (int i = 0; i < this.getChildCount(); i++) {
            View v = this.getChildAt(i);
            if (v.getVisibility() == View.GONE || !(v instanceof WallView)) {
                continue;
            }
            WallView wcv = (WallView) v;
            if (!this.isValidWallView(wcv)) {
                continue;
            }
            // Curved walls are never snap targets.
            if (wcv.getWall().getCurveAngle() != 0){
                continue;
            }
            WallSegment wall = wcv.getWall();
            if (wall.getUniqueId() == currentSegment.getUniqueId() || joined.contains(wall))
                continue;

            boolean fs = (markerType == MarkerType.FIRST || markerType == MarkerType.MIDDLE) && containsPoint(wall.getGeometry(),  midleWall0.getX(), midleWall0.getY());
            boolean ss = (markerType == MarkerType.SECOND || markerType == MarkerType.MIDDLE) && containsPoint(wall.getGeometry(),  midleWall1.getX(), midleWall1.getY());
            if(fs || ss){
                if(fs){
                    // The feet are written into the caller's points even when this candidate is
                    // skipped below, so a later match overwrites them.
                    GeometryUtils.ProjectionResult projectionResult = GeometryUtils.projectPointOntoSegment(midleWall0.getX(), midleWall0.getY(), wall.getStart().getX(), wall.getStart().getY(), wall.getEnd().getX(), wall.getEnd().getY());
                    firstPoint.setX(projectionResult.getFootX());
                    firstPoint.setY(projectionResult.getFootY());
                }
                if(ss){
                    GeometryUtils.ProjectionResult projectionResult = GeometryUtils.projectPointOntoSegment(midleWall1.getX(), midleWall1.getY(), wall.getStart().getX(), wall.getStart().getY(), wall.getEnd().getX(), wall.getEnd().getY());
                    lastPoint.setX(projectionResult.getFootX());
                    lastPoint.setY(projectionResult.getFootY());
                }
                // When both ends fall inside a candidate shorter than the current wall, the search
                // goes on. For example, a 3 px candidate is passed over for a 5 px wall.
                if(!fs || !ss || !(wcv.getWall().getLength() < currentSegment.getLength())) {
                    return wall;
                }
            }
        }
        return null;
    }

    private com.lansatec.predictive.GeometryUtils.ProjectionResult computeSnapProjection(WallSegment wall, Point2D startPoint, float xUpdate) {

        com.lansatec.predictive.GeometryUtils.ProjectionResult pr = this.findNearestPoint(wall, startPoint);
        // A distance of Double.MAX_VALUE means findNearestPoint found nothing, so the nearer end
        // is tried against other walls.
        if (pr.getDistance() == Double.MAX_VALUE) {
            Point2D firstPoint = new Point2D();
            Point2D lastPoint = new Point2D();
            MarkerType markerType = GeometryUtils.distanceBetween(startPoint, wall.getStart()) < GeometryUtils.distanceBetween(startPoint, wall.getEnd()) ? MarkerType.FIRST : MarkerType.SECOND;
            WallSegment snappedWall = this.findSnapWall(markerType == MarkerType.FIRST ? startPoint : wall.getStart(), markerType == MarkerType.SECOND ? startPoint : wall.getEnd(), wall.getUniqueId(), firstPoint, lastPoint, markerType);
            if (snappedWall != null) {
                // A foot with x or y exactly zero is not used. Index 1 marks a wall projection,
                // and side holds that wall's id.
                if (firstPoint.getX() != 0 && firstPoint.getY() != 0) {
                    pr = new com.lansatec.predictive.GeometryUtils.ProjectionResult(0, firstPoint.getX(), firstPoint.getY());
                    pr.setSide(snappedWall.getUniqueId());
                    pr.setIndex(1);
                } else if (lastPoint.getX() != 0 && lastPoint.getY() != 0) {
                    pr = new com.lansatec.predictive.GeometryUtils.ProjectionResult(0, lastPoint.getX(), lastPoint.getY());
                    pr.setSide(snappedWall.getUniqueId());
                    pr.setIndex(1);
                }
            } else {
                ArrayList nList = wall.getNeighbors();
                boolean horizontal = false;
                boolean vertical = false;
                for (Object o : nList) {
                    Point2D pt = (Point2D) o;
                    if (pt.equals(wall.getStart()) || pt.equals(wall.getEnd()))
                        continue;
                    // Index 2 marks alignment with a neighbour point, and side holds that point's
                    // index. An x alignment and a y alignment from two different neighbours
                    // combine into one foot. For example, start (10,20) with xUpdate 2: neighbour
                    // (11,50) gives foot (11,20), then (30,21), being nearer, gives foot (11,21)
                    // at distance about 19.03.
                    if (Math.abs(pt.getFloatX() - startPoint.getFloatX()) <= xUpdate &&
                            GeometryUtils.distanceBetween(startPoint, pt) < pr.getDistance()){
                        if (vertical && pr.getDistance() != Double.MAX_VALUE)
                            pr = new com.lansatec.predictive.GeometryUtils.ProjectionResult(GeometryUtils.distanceBetween(new Point2D(startPoint.getX(), pr.getFootY()), pt), pt.getX(), pr.getFootY());
                        else
                            pr = new com.lansatec.predictive.GeometryUtils.ProjectionResult(GeometryUtils.distanceBetween(startPoint, pt), pt.getX(), startPoint.getY());
                        pr.setIndex(2);
                        pr.setSide(pt.getIndex());
                        horizontal = true;
                    }
                    if (Math.abs(pt.getFloatY() - startPoint.getFloatY()) <= xUpdate &&
                            GeometryUtils.distanceBetween(startPoint, pt) < pr.getDistance()) {
                        if (horizontal && pr.getDistance() != Double.MAX_VALUE)
                            pr = new com.lansatec.predictive.GeometryUtils.ProjectionResult(GeometryUtils.distanceBetween(new Point2D(pr.getFootX(), startPoint.getY()), pt), pr.getFootX(), pt.getY());
                        else
                            pr = new com.lansatec.predictive.GeometryUtils.ProjectionResult(GeometryUtils.distanceBetween(startPoint, pt), startPoint.getX(),pt.getY());
                        pr.setIndex(2);
                        pr.setSide(pt.getIndex());
                        vertical = true;
                    }
                }
            }
        }
        // A wall projection is checked once more with findNearestPoint, and that result replaces
        // it when one is found.
        if(pr.getDistance() != Double.MAX_VALUE && pr.getIndex() == 1){
            Point2D projectionPoint = new Point2D(pr.getFootX(), pr.getFootY());
            com.lansatec.predictive.GeometryUtils.ProjectionResult overlay = this.findNearestPoint(wall, projectionPoint);
            if(overlay.getDistance() != Double.MAX_VALUE)
                pr = overlay;
        }
        return pr;
    }

}
