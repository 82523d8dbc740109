package com.lansatec.predictive;

import android.app.Activity;
import android.content.Context;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class WallEditorView extends ViewGroup implements PredictiveLoader.ModelListener {

    private Context context;
    private Activity activity;
    private PredictiveLoader controller; 
    private ArrayList removedWalls;
    private boolean dirty2; 
    private int editWallId;

    private float maxScale;
    private float scale;

    /**
     * Static, so shared by every instance of this view.
     */
    static Point2D cachedMiddlePoint = new Point2D();
    private boolean dragging; 

    private ArrayList captionRects; 
    private Point2D lastPoint;

    private enum EditMode { SHOW, EDITE, MARKER };

    /**
     * Applies a drag of point to one marker of wall, optionally snapping to nearby walls. It then
     * updates the rhombus markers, the join menu and the layout. point may be modified in place.
     * The wall is left untouched when isNearlyOne holds for the distance between the dragged end
     * and the opposite end, measured against getScaleZonePx().
     */
    private void applyWallUpdate(WallSegment wall, Point2D point, boolean canSnap, 
                                   MarkerType mType, boolean allowRhombus, boolean ignoreSnap, 
                                   boolean remove) {
        boolean findPointOfIntersection = canSnap;
        // Position actually applied to the wall; replaced by a copy when the move is rejected
        Point2D target = point;

        if (!ignoreSnap) {
            if (mType == MarkerType.FIRST &&
                GeometryUtils.isNearlyOne((float)GeometryUtils.distance(point.getX(), point.getY(), 
                                    wall.getEnd().getX(), wall.getEnd().getY()), 
                            getScaleZonePx()))
                return;
            else if (mType == MarkerType.SECOND && 
                     GeometryUtils.isNearlyOne((float)GeometryUtils.distance(wall.getStart().getX(), wall.getStart().getY(), 
                                         point.getX(), point.getY()), 
                                 getScaleZonePx()))
                return;
        }
        // Copies taken before any snapping or movement. start and end are used to translate the
        // ends of a middle drag and to restore both ends when a curved wall no longer fits. end0
        // keeps the requested point before snapping.
        Point2D start = new Point2D(wall.getStart().getX(), wall.getStart().getY());
        Point2D end = new Point2D(wall.getEnd().getX(), wall.getEnd().getY());    
        Point2D end0 = new Point2D(point.getX(), point.getY());
        wall.setMarkerType(mType);

        MarkerType mType2 = MarkerType.NOMARKER;
        Point2D[] other = new Point2D[2];

        WallView wallViewOnEndPoint;        
        if (!ignoreSnap) {
            wallViewOnEndPoint = wall.getEndConnector();
            boolean isEndPoint = false;
            // Both markers of the end connector must be actively tapped at once. Only then is
            // snapping suppressed for this move.
            if (wallViewOnEndPoint != null && 
                wallViewOnEndPoint.getMarker(MarkerType.FIRST) != null && 
                wallViewOnEndPoint.getMarker(MarkerType.SECOND) != null) {
                isEndPoint = wallViewOnEndPoint.getMarker(MarkerType.FIRST).getIsActiveTap() &&
                    wallViewOnEndPoint.getMarker(MarkerType.SECOND).getIsActiveTap();
            }
            Point2D saveOffset = new Point2D(point.getX(), point.getY());
            if (mType != MarkerType.NOMARKER && !isEndPoint && allowRhombus) {
                snapToWall(wall, point, mType);         
            }
            if (!saveOffset.equals(point)) {
                saveOffset.setX(point.getX());
                saveOffset.setY(point.getY());
            }
            
            if (allowRhombus) {
                // Taken after snapToWall but before snapEndpoint. The comparison below therefore
                // only detects a move made by snapEndpoint, and a rejected move falls back to this
                // position rather than to the raw drag point.
                Point2D saveEnd = new Point2D(point.getX(), point.getY()); 
                if (!isEndPoint) {
                    mType2 = snapEndpoint(wall, point, mType, other); 
                }
                // Reject the snapped position if the curved wall would leave the visible area
                boolean isValid = true;
                // Visible area in unscaled wall coordinates. For example, a width of 1080 px at
                // scale 2 gives 540 units.
                RectF rect = new RectF(0, 0, getWidth()/getScale(), getHeight()/getScale());
                // A straight wall, or one not moved by snapEndpoint, skips the fit test.
                if (wall.getCurveAngle() != 0.0D && !saveEnd.equals(point)) {
                    if (mType == MarkerType.FIRST)
                        isValid = GeometryUtils.arcFitsWithin(rect, point, wall.getEnd(), wall.getCurveAngle());
                    else if (mType == MarkerType.SECOND) {
                       isValid = GeometryUtils.arcFitsWithin(rect, wall.getStart(), point, wall.getCurveAngle());
                    } else if (mType == MarkerType.MIDDLE && other[0] != null && other[1] != null) {
                        isValid = GeometryUtils.arcFitsWithin(rect, other[0], other[1], wall.getCurveAngle());
                    }
                }
                if (!isValid) {
                    target = new Point2D(saveEnd.getX(), saveEnd.getY());
                }
            } else if (wall.getType() == ObstacleType.RACK) {
                mType2 = snapEndpoint(wall, point, mType, other);
            }
        }

        if (canSnap) { // SNAP TO NEAREST
            if (mType != MarkerType.NOMARKER) {
                Point2D end2 = null;
                
                if (mType == MarkerType.FIRST) end2 = wall.getStart();
                else if (mType == MarkerType.SECOND) end2 = wall.getEnd();                

                if (canSnap) {
                    boolean followRequest = false;
                    // Snap an end marker to a nearby end of another wall that is not already joined
                    if (mType == MarkerType.FIRST || mType == MarkerType.SECOND) {
                        float mPixOffset = MarkerView.getScaledSixteenDp(context, scale);
                        ArrayList walls = findWallsNearPoint(target, wall.getUniqueId());
                        ArrayList joined = (ArrayList) wall.getJoinedWalls().get(mType == 
                                                           MarkerType.FIRST ? 
                                                            wall.getStart() : 
                                                                wall.getEnd());
                        // The first matching wall wins. Its end is tried before its start, so the
                        // snap may not be to the closest point.
                        for (int x = 0, size = walls.size(); x < size; x++) {
                            WallSegment wall2 = (WallSegment)walls.get(x);
                            if (wall2.getUniqueId() != wall.getUniqueId() && 
                                (joined == null || !joined.contains(wall2))) {
                                if (wall2.getEnd().isWithin(target, mPixOffset)) {
                                    target.setX(wall2.getEnd().getX());
                                    target.setY(wall2.getEnd().getY());
                                    followRequest = true;
                                    break;
                                } else if (wall2.getStart().isWithin(target, mPixOffset)) {
                                    target.setX(wall2.getStart().getX());
                                    target.setY(wall2.getStart().getY());
                                    followRequest = true;
                                    break;
                                }
                            }                    
                        }
                    }
                    
                    if (!followRequest) {
                        Point2D[] intersections = { new Point2D(), new Point2D() };
                        if (findMatchingWall(wall, intersections[0], intersections[1], mType, target) != null) {
                            // A coordinate of exactly 0 on either axis counts as "no intersection
                            // found". A genuine intersection lying on the x or y axis is therefore
                            // ignored.
                            if (intersections[0].getX() != 0D && 
                                intersections[0].getY() != 0D && 
                                mType == MarkerType.FIRST) {
                                target.setX(intersections[0].getX());
                                target.setY(intersections[0].getY());
                            } else if (intersections[1].getX() != 0D && 
                                       intersections[1].getY() != 0D && 
                                       mType == MarkerType.SECOND) {
                                target.setX(intersections[1].getX());
                                target.setY(intersections[1].getY());
                            }                        
                        }                       
                    }
                }
                // A middle drag translates both ends, starting from the marker positions at drag
                // start or from the snapped ends in other.
                if (mType == MarkerType.MIDDLE) {
                    WallView vw = getWallViewActive();
                    MarkerType mType0 = MarkerType.FIRST;
                    MarkerType mType1 = MarkerType.SECOND;
                    double x0 = vw.getMarker(mType0).getInitialX(),
                           y0 = vw.getMarker(mType0).getInitialY(),
                           x1 = vw.getMarker(mType1).getInitialX(),
                           y1 = vw.getMarker(mType1).getInitialY();

                    Point2D end0a = new Point2D(x0, y0), end1a = new Point2D(x1, y1);
                    if (other[0] != null)
                        end0a = new Point2D(other[0].getX(), other[0].getY());
                    if (other[1] != null)
                        end1a = new Point2D(other[1].getX(), other[1].getY());
                    float length0 = wall.getLength();
                    moveWallPoint(vw, wall, mType, start, end0a, allowRhombus, ignoreSnap);
                    moveWallPoint(vw, wall, mType, end, end1a, allowRhombus, ignoreSnap);
                    float length1 = wall.getLength();
                    // Rounding to two decimals keeps float noise from counting as a length change.
                    // For example, 120.004 and 119.996 both become 120.0, so no corrective move is
                    // made.
                    length0 = GeometryUtils.roundToFloat(length0, 2);
                    length1 = GeometryUtils.roundToFloat(length1, 2);
                    if (length1 != length0) {
                        // The length changed: move both ends once more in the opposite direction
                        moveWallPoint(vw, wall, mType, end0a, start, allowRhombus, ignoreSnap);
                        moveWallPoint(vw, wall, mType, end1a, end, allowRhombus, ignoreSnap);
                    }
                    // The unsnapped request is recorded as the join point only when snapEndpoint
                    // reported that an end landed on a start.
                    if (mType2 == mType1 || mType2 == mType0) {
                        vw.setPointOfJoin(end0);
                    } else {
                        vw.setPointOfJoin(null);
                    }
                } else {
                    findPointOfIntersection = moveEndpoint(wall, end2, target, ignoreSnap);
                }            
            }
        }
        
        // Reached when canSnap is false, or when moveEndpoint returned false. A true result means
        // the geometry was already handled there.
        if (!findPointOfIntersection) {

            if (mType == MarkerType.NOMARKER) {
                wall.getEnd().setX(target.getX()); 
                wall.getEnd().setY(target.getY());
            }
            applyWallGeometry(wall, target, mType, allowRhombus, ignoreSnap, remove);

            if (wall.getCurveAngle() != 0.0D) {
                boolean valid = GeometryUtils.arcFitsWithin(new RectF(0, 0, getWidth()/getScale(), 
                                                        getHeight()/getScale()), 
                                                  wall.getStart(), wall.getEnd(), 
                                                  wall.getCurveAngle());
                // Curved wall no longer fits on screen: move both ends back
                if (!valid) {
                    // Both ends are restored to the copies taken on entry. Rhombus drawing is
                    // disabled for these restoring moves.
                    WallView vw  = findWallViewById(wall.getUniqueId());
                    if (vw != null) {
                        moveWallPoint(vw, wall, MarkerType.FIRST, wall.getStart(), start, false, 
                                      ignoreSnap);
                        moveWallPoint(vw, wall, MarkerType.SECOND, wall.getEnd(), end, false, 
                                      ignoreSnap);
                    }
                }
            }
        }
        
        // Racks never get rhombus markers or the join menu.
        if (wall.getType() != ObstacleType.RACK) { // check if one end of a non rack is joined to another

            WallView vw;
            if (!ignoreSnap) {
                Point2D[] pts = { new Point2D(), new Point2D() };
                List joinableWalls = new ArrayList();
                boolean isAdjoined0 = false,
                        isAdjoined1 = false;
                if (mType == MarkerType.MIDDLE) {
                    WallSegment wall2 = findWallAtPoint(wall, pts[0], pts[1], MarkerType.FIRST),
                                wall3 = findWallAtPoint(wall, pts[0], pts[1], MarkerType.SECOND);

                    if (wall2 != null && 
                        GeometryUtils.distanceBetween(wall.getStart(), pts[0]) <= 0.001f){
                        joinableWalls.add(wall2);
                        isAdjoined0 = true;
                    } else if (mType2 == MarkerType.FIRST) {
                        // A curved wall within the scaled sixteen-dp radius of this start counts
                        // as adjoined for the rhombus only. It is not added to joinableWalls.
                        float offset = MarkerView.getScaledSixteenDp(context, scale);
                        for (WallView vw2 : getVisibilityWallViews()) {
                            if (vw2.getWall().getCurveAngle() != 0.0D && 
                               (vw2.getWall().getStart().isWithin(wall.getStart(), offset) || 
                                vw2.getWall().getEnd().isWithin(wall.getStart(), offset))) {
                                isAdjoined0 = true;
                                break;
                            }
                        }
                    }
                    if (wall3 != null && 
                        (GeometryUtils.distanceBetween(wall.getEnd(), pts[1]) <= 0.001f)) {
                        joinableWalls.add(wall3);
                        isAdjoined1 = true;
                    } else if (mType2 == MarkerType.SECOND) {
                        float offset = MarkerView.getScaledSixteenDp(context, scale);
                        for (WallView vw2 : getVisibilityWallViews()) {
                            if (vw2.getWall().getCurveAngle() != 0.0D && 
                               (vw2.getWall().getStart().isWithin(wall.getEnd(), offset) || 
                                vw2.getWall().getEnd().isWithin(wall.getEnd(), offset))) {
                                isAdjoined1 = true;
                                break;
                            }
                        }                    
                    }            
                } else {
                    WallSegment joined = findWallAtPoint(wall, pts[0], pts[1], mType);
                    if (joined != null) {
                        if (mType == MarkerType.FIRST) isAdjoined0 = true; else isAdjoined1 = true;
                        joinableWalls.add(joined);
                    }
                }
            
                vw = findWallViewById(wall.getUniqueId());
                if (vw != null) {
                    if (mType == MarkerType.MIDDLE) {
                        vw.setDrawStartRhombus(isAdjoined0 && allowRhombus);
                        vw.setDrawEndRhombus(isAdjoined1 && allowRhombus);
                    } else if (mType == MarkerType.FIRST) {
                        vw.setDrawStartRhombus(isAdjoined0 && allowRhombus);
                    } else if (mType == MarkerType.SECOND) {
                        vw.setDrawEndRhombus(isAdjoined1 && allowRhombus);
                    }
                }
                
                // A straight wall moved by its middle marker may also join a perpendicular wall it touches
                Point2D mpt = null; 
                if (wall.getCurveAngle() == 0.0D && wall.getType() != 
                                                     ObstacleType.RACK && 
                                                     mType == 
                                                     MarkerType.MIDDLE) {
                    // The index stored through setIndex(getSide()) is used here as a wall id. Both
                    // indices being 0 means neither end is tied to another wall. When only
                    // other[0] is 0, other[1] supplies the id.
                    mpt = other[0] != null ? other[0] : other[1];

                    if (other[0] != null && other[1] != null) {
                        if (other[0].getIndex() != 0 || other[1].getIndex() != 0) {
                            if (other[0].getIndex() == 0) mpt = other[1];
                            WallSegment join = getWallById(mpt.getIndex());
                            boolean collinear0 = join.getType() != ObstacleType.RACK && 
                                                 GeometryUtils.isOnSegment(new LineSegment(wall.getStart(), wall.getEnd()), join.getStart()),
                                    collinear1 = GeometryUtils.isOnSegment(new LineSegment(wall.getStart(), wall.getEnd()), join.getEnd());

                            if (collinear0 || collinear1) {
                                // Despite the names, these hold degrees, rounded by roundTo(...,
                                // 1). Taking abs of the bearing ignores direction. The walls count
                                // as perpendicular only when the difference is exactly 90, e.g.
                                // 0.0 against 90.0. A difference of 89.9 after rounding does not
                                // qualify.
                                float radians1 = (float)GeometryUtils.roundTo(Math.toDegrees(Math.abs(GeometryUtils.bearing(join.getStart(), join.getEnd()))), 1);
                                float radians0 = (float)GeometryUtils.roundTo(Math.toDegrees(Math.abs(GeometryUtils.bearing(wall.getStart(), wall.getEnd()))), 1);
                                if (Math.abs(Math.abs(radians1) - Math.abs(radians0)) == 90.0f) {
                                    joinableWalls.add(join);
                                }
                            }
                        }
                    }
                }

                // Called even when joinableWalls is empty.
                showWallMenu(wall, joinableWalls, mType);
            } else {
                vw = findWallViewById(wall.getUniqueId());
                if (vw != null) {
                    vw.setDrawStartRhombus(false);
                    vw.setDrawEndRhombus(false);
                }
            }
        }

        // dirty2 is consumed here: one new WallView at most per update, and the flag is always
        // cleared. requestLayout then repositions the children.
        if (dirty2) {
            addWallView(new WallView(context, wall, true, controller));
        }
        dirty2 = false;
        requestLayout(); 
    }

    // Moves the dragged point onto the nearest snap position; for the middle marker both ends
    // are tried and the resulting end points are returned in other
    private MarkerType snapEndpoint(WallSegment wall, Point2D dragEnd, MarkerType mType, Point2D[] other) {
        MarkerType markerType = MarkerType.NOMARKER;

        if (getWallsAtDisplay().isEmpty()) {
            return markerType;
        }
 
        float mPixOffset = MarkerView.getScaledSixteenDp(getContext(), scale),
              halfOffset = mPixOffset / 2;
        
        GeometryUtils.ProjectionResult result = null; 
        double x0 = wall.getStart().getX(), 
               y0 = wall.getStart().getY(),
               x1 = wall.getEnd().getX(),
               y1 = wall.getEnd().getY();

        WallView vw = getWallViewActive();
       
        // While this wall's connector is the active view, the ends are measured from where the
        // markers stood when the drag began, not from the current geometry.
        if (wall.getEndConnector() != null) {
            if (wall.getEndConnector() == vw) {
                MarkerType mType0 = MarkerType.FIRST, 
                           mType1 = MarkerType.SECOND;
                x0 = vw.getMarker(mType0).getInitialX();
                y0 = vw.getMarker(mType0).getInitialY();
                x1 = vw.getMarker(mType1).getInitialX();
                y1 = vw.getMarker(mType1).getInitialY();            
            }
        }

        if (mType != MarkerType.MIDDLE) {
            // The search radius is half of the scaled sixteen-dp offset.
            result = computeSnapProjection(wall, dragEnd, halfOffset);    
        } else {
            result = computeSnapProjection(wall, new Point2D(x0, y0), halfOffset);  
            GeometryUtils.ProjectionResult resultM = computeSnapProjection(wall, new Point2D(x1, y1), halfOffset); 
            double[] angles = new double[2];
            double middleAngle = fillWallAngles(wall, angles);
            
            // A distance of Double.MAX_VALUE marks a projection that found nothing.
            if (result.getDistance() == Double.MAX_VALUE || 
                resultM.getDistance() == Double.MAX_VALUE) {
                if (result.getDistance() == Double.MAX_VALUE) {
                    if (resultM.getDistance() != Double.MAX_VALUE) {
                        other[0] = computeEndPoint(MarkerType.SECOND, resultM.getFootX(), resultM.getFootY(), middleAngle, wall.getCurveAngle(), angles);           
                        other[1] = new Point2D(resultM.getFootX(), resultM.getFootY());
                        other[1].setIndex(resultM.getSide());
                        result = resultM;
                        if (resultM.isStart()) markerType = MarkerType.SECOND;
                    } else {
                        result = null;
                    }
                } else {
                    other[1] = computeEndPoint(MarkerType.FIRST, result.getFootX(), result.getFootY(), middleAngle, wall.getCurveAngle(), angles);           
                    other[0] = new Point2D(result.getFootX(), result.getFootY());
                    other[0].setIndex(result.getSide());
                    if (result.isStart()) markerType = MarkerType.FIRST;
                }                
            } else {
                double length = GeometryUtils.distanceBetween(wall.getStart(), wall.getEnd());
                double newLength = GeometryUtils.distance(result.getFootX(), result.getFootY(), resultM.getFootX(), resultM.getFootY());
                
                // Both ends fit with the wall's length unchanged
                if (result.getIndex() == 0 && resultM.getIndex() == 0 && 
                    GeometryUtils.roundTo(length, 2) == GeometryUtils.roundTo(newLength, 2)) {
                    other[0] = new Point2D(result.getFootX(), result.getFootY());
                    other[1] = new Point2D(resultM.getFootX(), resultM.getFootY());
                    other[0].setIndex(result.getSide());
                    other[1].setIndex(resultM.getSide());
                    return markerType;
                } else if (result.isStart() || (result.getDistance() < resultM.getDistance() && !resultM.isStart())) {
                    other[1] = computeEndPoint(MarkerType.FIRST, result.getFootX(), result.getFootY(), middleAngle, wall.getCurveAngle(), angles);           
                    other[0] = new Point2D(result.getFootX(), result.getFootY());
                    other[0].setIndex(result.getSide());
                    if (result.isStart()) markerType = MarkerType.FIRST;
                } else {
                    other[0] = computeEndPoint(MarkerType.SECOND, resultM.getFootX(), resultM.getFootY(), middleAngle, wall.getCurveAngle(), angles);           
                    other[1] = new Point2D(resultM.getFootX(), resultM.getFootY());
                    other[1].setIndex(resultM.getSide());
                    result = resultM;
                    if (resultM.isStart()) markerType = MarkerType.SECOND;
                }
            }
        }
        
        // Clearing other tells the caller that no snap happened. dragEnd is moved only when a
        // projection was found.
        if (result == null || result.getDistance() == Double.MAX_VALUE) {
            other[0] = null;
            other[1] = null;
            return markerType;
        }
        dragEnd.setX(result.getFootX()); 
        dragEnd.setY(result.getFootY());
        return markerType;
    }
    
    /**
     * Starts from a Double.MAX_VALUE sentinel, so callers see no candidate when no end of a nearby
     * wall lies within the scaled sixteen-dp radius. Walls already joined at either end are
     * skipped.
     */
    private GeometryUtils.ProjectionResult findNearestPoint(WallSegment wall, Point2D end) {
        GeometryUtils.ProjectionResult result0 = new GeometryUtils.ProjectionResult(Double.MAX_VALUE, 
                                                    Double.MAX_VALUE, 
                                                    Double.MAX_VALUE);
        float mPixOffset = MarkerView.getScaledSixteenDp(context, scale);
        ArrayList walls = findWallsNearPoint(end, wall.getUniqueId());
        for (int x = 0, size = walls.size(); x < size; x++) {
            WallSegment wall2 = (WallSegment)walls.get(x);
            // Skip walls already joined to either end
            if ((wall.getJoinedWalls().get(wall.getStart()) != null && 
                 ((ArrayList) wall.getJoinedWalls().get(wall.getStart())).contains(wall2)) || 
                (wall.getJoinedWalls().get(wall.getEnd()) != null && 
                 ((ArrayList) wall.getJoinedWalls().get(wall.getEnd())).contains(wall2)))
                continue;
            for (int y = 0; y < 2; y++) {
                Point2D seg = y == 0 ? wall2.getStart() : wall2.getEnd();
                double distance = GeometryUtils.distanceBetween(seg, end);
                if (distance <= mPixOffset) {
                    // An end coinciding with one of this wall's own ends is recorded with distance
                    // 0. This beats any other candidate found later.
                    if (seg.equals(wall.getStart()) || seg.equals(wall.getEnd())) {
                        result0 = new GeometryUtils.ProjectionResult(0, seg.getX(), seg.getY());
                        // The side carries the id of the wall whose end was found.
                        result0.setSide(wall2.getUniqueId()); result0.setIndex(0);
                    } else if (distance < result0.getDistance()) { 
                        result0 = new GeometryUtils.ProjectionResult(distance, seg.getX(), seg.getY()); 
                        result0.setSide(wall2.getUniqueId()); result0.setIndex(0);
                    }
                }
            }
        }
        return result0;
    }
    
    /**
     * Tries the edges in the order 0-1, 0-3, 2-3, 2-1, so edges must hold at least four points.
     * The first hit is returned, or null when none is found. An intersection exactly at the origin
     * is indistinguishable from a miss.
     */
    private Point2D intersectSegments(Point2D[] edges, Point2D start, Point2D end) {
        Point2D ip, newStart = new Point2D(start.getX(), start.getY()), 
                   newEnd = new Point2D(end.getX(), end.getY());
                 
        ip = GeometryUtils.segmentIntersection(edges[0], edges[1], newStart, newEnd);
                 
        if (ip.isOrigin()) {
            ip = GeometryUtils.segmentIntersection(edges[0], edges[3], newStart, newEnd);
            if (ip.isOrigin()) {
                ip = GeometryUtils.segmentIntersection(edges[2], edges[3], newStart, newEnd);
                if (ip.isOrigin()) {
                    ip = GeometryUtils.segmentIntersection(edges[2], edges[1], newStart, newEnd);
                    if (ip.isOrigin()) return null;
                }
            }
        }
        return ip;    
    }

    /**
     * Returns the first wall that is not GONE and not a rack, with the same curve angle, whose
     * both ends match ends of this wall at precision 3 and which already has joins. Otherwise
     * returns null. INVISIBLE children are still examined.
     */
    private WallSegment findJoinableWall(WallSegment wall) {
        for (int x = 0; x < getChildCount(); x++) {
            View child = getChildAt(x);
            View vw = child;
            if (vw.getVisibility() != View.GONE && vw instanceof WallView) {
                if (((WallView)vw).getWall() != null && 
                    ((WallView)vw).getWall().getUniqueId() != wall.getUniqueId()) {
                    WallSegment endWall = ((WallView)vw).getWall();
                    if (endWall.getType() != ObstacleType.RACK && 
                        wall.getCurveAngle() == endWall.getCurveAngle() &&
                      (endWall.getStart().equalsAtPrecision(wall.getStart(), 3) || 
                       endWall.getStart().equalsAtPrecision(wall.getEnd(), 3)) && 
                      (endWall.getEnd().equalsAtPrecision(wall.getStart(), 3) || 
                       endWall.getEnd().equalsAtPrecision(wall.getEnd(), 3)) &&
                      !endWall.getJoinedWalls().isEmpty()) 
                        return endWall; 
                }
            }
        }
        return null;
    }
}
