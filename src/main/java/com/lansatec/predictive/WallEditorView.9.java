package com.lansatec.predictive;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class WallEditorView extends ViewGroup implements FileLoader.ModelListener {

    static Point2D ORIGIN = new Point2D();
    private Context context;
    private FileLoader controller;
    private ListHistory editHistory;
    private Point2D lastPoint;
    private Map attachPoints;
    private Paint strokePaint;
    private float scale;
    private float maxScale;
    private WallSegment selectedWall;
    private boolean hasPendingTap = false;
    private Point downPoint;
    private ArrayList captionRects;
    private Path lastPath;
    private EditMode mode;
    private WallView activeWallView;
    private boolean dirty;
    private float centerX;
    private float centerY;
    private float endX;
    private float endX2;

    private enum EditMode {
        SHOW, EDITE, MARKER
    }
    /**
     * Layout parameters of a child: offset, margin and optional anchor.
     */
    public static class WallLayoutParams extends LayoutParams {
        private float computedLeft;
        private float computedTop;
        private float computedRight;
        private float computedBottom;
        public float marginX = 0;
        public float marginY = 0;
        public Float anchorX = null;
        public Float anchorY = null;
        public float offsetX = 0;
        public float offsetY = 0;

        public WallLayoutParams(int width, int height, float offsetX, float offsetY) {
            super(width, height);
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }

        public WallLayoutParams(LayoutParams source) {
            super(source);
        }
    }
    /**
     * Find another curved wall (not a rack) whose both endpoints lie on the
     * endpoints of the given curved wall.
     * <p>
     * Only visible children that are {@link WallView}s are checked.
     *
     * @param wall wall of reference
     * @return adjacent wall or null
     */
    private WallSegment findAdjacentWall(WallSegment wall) {
        WallSegment adjacentWall = null;
        if (wall.getCurveAngle() != 0 && wall.getJoinedWalls() != null &&
                (wall.getJoinedWalls().get(wall.getStart()) != null
                        || wall.getJoinedWalls().get(wall.getEnd()) != null)) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                if (child instanceof WallView) {
                    WallView wallView = (WallView) child;
                    if (wallView.getWall() != null &&
                            wallView.getWall().getCurveAngle() != 0 &&
                            wallView.getWall().getUniqueId() != wall.getUniqueId()) {
                        WallSegment w = wallView.getWall();
                        if (w.getType() == ObstacleType.RACK) {
                            continue;
                        }
                        if (w.getCurveAngle() != wall.getCurveAngle()) {
                            if (w.getStart().equalsAtPrecision(wall.getStart(), 2)
                                    || w.getStart().equalsAtPrecision(wall.getEnd(), 2)) {
                                if (w.getEnd().equalsAtPrecision(wall.getStart(), 2)
                                        || w.getEnd().equalsAtPrecision(wall.getEnd(), 2)) {
                                    adjacentWall = wallView.getWall();
                                    break;
                                }
                            }
                        } else {
                            // same curve: the arcs must be joined end to start
                            if (w.getStart().equalsAtPrecision(wall.getEnd(), 2) &&
                                    w.getEnd().equalsAtPrecision(wall.getStart(), 2)) {
                                adjacentWall = wallView.getWall();
                                break;
                            }
                        }
                    }
                }
            }
        }
        return adjacentWall;
    }
    /**
     * Remove the "junction" attached to the specified point for each wall in
     * `walls` and then recompute junctions for the group.
     * <p>
     * This performs:
     * - clear existing junctions for each wall
     * - recompute junctions by calling updateJunctions on one of the walls
     * - rebuild display geometry (buildShape) for affected walls
     *
     * @param walls list of walls involved
     * @param pos   reference point for junction calculation
     */
    private void relayoutWalls(List walls, Point2D pos) {
        for (WallSegment w1 : (List<WallSegment>) walls) {
            if (w1 != null) {
                w1.clearJunctionAt(pos);
            }
        }
        for (WallSegment w1 : (List<WallSegment>) walls) {
            if (w1 != null) {
                w1.updateJunctions((ArrayList) walls, pos);
                break;
            }
        }
        for (WallSegment w1 : (List<WallSegment>) walls) {
            if (w1 != null) {
                w1.buildShape(context);
            }
        }
    }
    public static boolean sameGroup(WallSegment w, WallSegment element) {
        return (element.getUniqueId() == (w.getUniqueId()));
    }
    /**
     * Find a wall that can be joined to the provided straight wall.
     * Only valid when {@code wall} has no curve (curveAngle == 0).
     * The found wall must be curved, not a rack, not already joined to
     * {@code wall} and share endpoints (within tolerance).
     *
     * @param wall straight wall
     * @return candidate wall or null
     */
    private WallSegment findWallToJoin(WallSegment wall) {
        WallSegment affterWall = null;
        if (wall.getCurveAngle() != 0) {
            return affterWall;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            if (child instanceof WallView) {
                WallView wallView = (WallView) child;
                if (wallView.getWall() != null && wallView.getWall().getCurveAngle() != 0 &&
                        wallView.getWall().getUniqueId() != wall.getUniqueId()) {
                    WallSegment w = wallView.getWall();
                    if (w.getType() == ObstacleType.RACK) continue;
                    if (wall.getJoinedWalls().values().stream().flatMap(
                            new WallFlattener()).anyMatch(new ContainsWallPredicate(w))) {
                        continue;
                    }
                    if (w.getStart().equalsAtPrecision(wall.getStart(), 2)
                            || w.getStart().equalsAtPrecision(wall.getEnd(), 2)) {
                        if (w.getEnd().equalsAtPrecision(wall.getStart(), 2)
                                || w.getEnd().equalsAtPrecision(wall.getEnd(), 2)) {
                            affterWall = wallView.getWall();
                            break;
                        }
                    }
                }
            }
        }
        return affterWall;

    }
    /**
     * Deactivate a wall view (remove editing state).
     * <p>
     * Sends a touch outside any marker so the view is deactivated.
     *
     * @param previousActive view to deactivate
     */
    private void deactivateWallView(WallView previousActive) {
        isTouchOnWall(previousActive, -10000000, -10000000);
    }
    public static boolean sameGroupCheck(WallSegment w, WallSegment element) {
        return (element.getUniqueId() == (w.getUniqueId()));
    }
    /**
     * Fill the rotation angle(s) of the wall. For straight wall fills a single angle,
     * for curve fills two angles.
     *
     * @param w          wall to fill angles for
     * @param angleWalls array to populate with angle(s)
     * @return measured length or 0 if invalid
     */
    private double fillWallAngles(WallSegment w, double[] angleWalls) {
        double measure = 0;
        if (angleWalls.length == 2) {
            WallView wallView = findWallViewById(w.getUniqueId());
            if (w.getCurveAngle() == 0) {
                angleWalls[0] = wallView.getMarkerLine(MarkerType.MIDDLE).getRadiansRotationWallLine();
                measure = w.getLength();
            } else {
                double[] reAngle = wallView.getMarkerLine(
                        MarkerType.MIDDLE).getRadiansRotationWallArc();
                angleWalls[0] = reAngle[0];
                angleWalls[1] = reAngle[1];
                measure = wallView.getMarkerLine(MarkerType.MIDDLE).getOriginalLen();
            }
        }
        return measure;
    }
    /**
     * Deactivates the active wall view when the touch lies outside its markers.
     *
     * @param wv wallview
     * @param x  horizontal coordinate
     * @param y  vertical coordinate
     * @return true if markers marked outside
     */
    private boolean isTouchOnWall(WallView wv, float x, float y) {
        if (wv != null && wv.isActive() && wv.getMarkerPoints() != null) {
            if (wv.getMarkerPoints().getMarkerAt(x, y) == MarkerType.NOMARKER) {
                wv.setActive(false);
                controller.getCache().deselect(wv);
                wv.setStatusView(WallView.TouchStatus.WAIT_LONG_TAP);
                return true;
            }
        }
        return false;
    }
    /**
     * Saves the router with the given area through a new database helper and returns its result.
     */
    public boolean hitTestWall(RouterInfo ap, long odArea) {
        WallPlanDatabase db = new WallPlanDatabase(controller.getHost());
        return db.saveRouter(ap, odArea);
    }
    /**
     * Height is the smaller of the vertical and horizontal zone limits. When computeWallEndpoints
     * gives two points, height is also capped by their distance, converted as dist /
     * getScaleZonePx() * 100 and rounded to 4 places. It never goes below 5. Example: a 300 px
     * distance with a scale zone of 150 px gives 200. An UNKNOWN orientation takes the axis with
     * the smaller limit.
     */
    public WallProperties fillWallMeasures(WallProperties materialWall) {
        // default support material is WALL
        if (materialWall == null) {
            materialWall = new WallProperties();
            materialWall.type = ObstacleType.WALL;
        }
        materialWall.angle = 0;
        materialWall.offsetEnd = 0;// offset end wall
        // Default thickness times 100, the same ×100 factor this class applies to scale-zone
        // conversions.
        materialWall.offsetStart = WallSegment.getDefaultThickness(materialWall.type) * 100f;
        float zoneWall = computeZoneLimit(materialWall.type, WallProperties.Orientation.VERTICAL);
        float zoneWallHorizontal = computeZoneLimit(materialWall.type, WallProperties.Orientation.HORIZONTAL);
        if (zoneWall < zoneWallHorizontal) {
            materialWall.height = zoneWall;
            if (materialWall.orientation == WallProperties.Orientation.UNKNOWN) {
                materialWall.orientation = WallProperties.Orientation.VERTICAL;
            }
        } else {
            materialWall.height = zoneWallHorizontal;
            if (materialWall.orientation == WallProperties.Orientation.UNKNOWN) {
                materialWall.orientation = WallProperties.Orientation.HORIZONTAL;
            }
        }
        Point2D[] points = computeWallEndpoints(materialWall, true, false);
        if (points != null && points.length == 2 && points[0] != null && points[1] != null) {
            double dist = GeometryUtils.distanceBetween(points[0], points[1]);
            double measuredWall = ((dist / getScaleZonePx()) * 100f);
            measuredWall = GeometryUtils.roundTo(measuredWall, 4);
            if (measuredWall < materialWall.height) {
                materialWall.height = (float) measuredWall;
            }
        }
        if (materialWall.height < 5f) {
            materialWall.height = 5f;
        }
        return materialWall;
    }
    /**
     * Save a list of walls to the database.
     *
     * @param dataSet walls to save/update
     */
    public boolean applyWallSelection(ArrayList dataSet) {
        WallPlanDatabase db = new WallPlanDatabase(controller.getHost());
        return db.saveWalls(dataSet, controller.getGridColumns(), getScaleZonePx());
    }

    public View addWallView(View child, float x, float y, Float marginX, Float marginY) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        WallLayoutParams wLp;
        if (lp != null) {
            wLp = generateLayoutParams(lp);
        } else {
            wLp = generateDefaultLayoutParams();
        }
        wLp.offsetX = x;
        wLp.offsetY = y;
        wLp.anchorX = marginX;
        wLp.anchorY = marginY;
        return addViewWithParams(child, wLp);
    }
    /**
     * Read wall properties from the WallSegment with the given id.
     */
    public WallProperties getWallInfo(int wallIndex) {
        if (controller == null) {
            return new WallProperties();
        }
        WallSegment wall = findWallById(wallIndex, false);
        // The wall returned for the id is assumed non-null; a blank wall gives default properties.
        if (wall.isBlank()) {
            return new WallProperties();
        }
        WallProperties wallInfo = new WallProperties();
        wallInfo.wallIndex = wall.getUniqueId();
        // Curve angle is given in degrees; offsetEnd holds the wall's rotation angle.
        wallInfo.angle = Math.toDegrees(wall.getCurveAngle());
        wallInfo.type = wall.getType();
        wallInfo.offsetEnd = wall.getAngle();
        // Length is divided by the scale zone over 100. Example: a scale zone of 150 gives 1.5, so
        // a length of 300 becomes 200.
        float areaCm = getScaleZonePx() / 100f;
        float rounded = GeometryUtils.roundToFloat(areaCm, 6);
        rounded = GeometryUtils.roundToFloat(wall.getLength() / rounded, 4);
        wallInfo.height = rounded;
        rounded = GeometryUtils.roundToFloat((
                wall.getWidth() / getScaleZonePx()) * 100f, 4);
        wallInfo.offsetStart = rounded;
        wallInfo.layer = wall.getOpenDirection();
        if (!getMaterialWall().isEmpty()) {
            Optional<WallMaterials.Material> match = getMaterialWall().stream().
                    filter(new WallMaterialPredicate(wall)).findAny();
            // Stays null when no material matches the wall.
            wallInfo.material = match.orElse(null);
        }
        WallProperties.Orientation orientation = WallProperties.Orientation.fromAngle(
                wall.getAngle());
        wallInfo.orientation = orientation;
        return wallInfo;
    }
    public void updateWallFromInfo(WallProperties properties) {
        // Ignored while in EDITE mode. Otherwise any active wall view is deactivated before the
        // input is applied.
        if (mode == EditMode.EDITE) {
            return;
        }
        WallView wallView = getWallViewActive();
        if (wallView != null) {
            deactivateWallView(wallView);
        }
        handleInput(properties);
    }

    public View addFloorViewAt(View child, float x, float y, Float centerX, Float centerY) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        WallLayoutParams wLp;
        if (lp != null) {
            wLp = generateLayoutParams(lp);
        } else {
            wLp = generateDefaultLayoutParams();
        }
        wLp.offsetX = x;
        wLp.offsetY = y;
        wLp.anchorX = centerX;
        wLp.anchorY = centerY;
        return addViewWithParams(child, wLp);
    }
    /**
     * Set the opening direction of a door, rebuild it and save it.
     */
    public void setDoorOpening(WallSegment wall, int layer) {
        if (wall == null) {
            return;
        }
        if (wall.getType() == ObstacleType.DOOR) {
            wall.setOpenDirection(layer);
            wall.buildShape(getContext());
            requestLayout();
            attachWall(wall);
        }
    }
    public void attachWall(WallSegment wall) {
        ArrayList pool = new ArrayList(0);
        joinWallWith(wall, pool);
    }

    /**
     * With requestLayout false, only the value changes and no new layout pass is queued.
     */
    public void setScaleZonePx(float scaleZone, boolean requestLayout) {
        if (!requestLayout) {
            scale = scaleZone;
            return;
        }
        scale = scaleZone;
        requestLayout();
    }
    /**
     * Save the wall together with the given walls, without a marker.
     *
     * @param wallOfReference main edited wall
     * @param pool            eventualli list of wall already joined
     */
    public void joinWallWith(WallSegment wallOfReference, ArrayList pool) {
        joinWalls(wallOfReference, pool, MarkerType.NOMARKER);
    }
    /**
     * Save the wall together with the given walls and notify the selection
     * when the database changed.
     * <p>
     * The wall itself is left out when one of the given walls matches it.
     *
     * @param wallOfReference main edited wall
     * @param pool            eventualli list of wall already joined with main wall
     * @param marker          which endpoint of the wall to join (START or END)
     */
    public void joinWalls(WallSegment wallOfReference, ArrayList pool,
                          MarkerType marker) {
        if (wallOfReference == null || wallOfReference.isBlank()) {
            return;
        }
        ArrayList walls;
        // When any pooled wall matches the reference wall under ObstacleOpenPredicate, the
        // reference wall is left out and only the pool is saved. An empty pool saves just the
        // reference wall. The host is refreshed even when the save reports no change.
        if (!pool.isEmpty() && pool.stream().anyMatch(new ObstacleOpenPredicate(wallOfReference))) {
            walls = new ArrayList();
        } else {
            walls = new ArrayList(Arrays.asList(wallOfReference));
        }
        if (!pool.isEmpty()) {
            walls.addAll(pool);
        }
        boolean confirm = applyWallSelection(walls);
        if (confirm) {
            notifySelection(new WallPlanDatabase.WallSnapshot(wallOfReference, false));
        }
        getModel().getHost().refresh();
    }

    public View addWallView(View child) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        WallLayoutParams wLp;
        if (lp != null) {
            wLp = generateLayoutParams(lp);
        } else {
            wLp = generateDefaultLayoutParams();
        }
        // A WallView is placed by its own wall coordinates. Other views keep zero margins.
        if (child instanceof WallView) {
            WallView wV = (WallView) child;
            wLp.marginX = wV.getWallX();
            wLp.marginY = wV.getWallY();
        }
        return addViewWithParams(child, wLp);
    }
    /**
     * Add a view with the given params, detaching it from its current parent first.
     * @param child to add
     * @param props parameters
     * @return the added view
     */
    public View addViewWithParams(View child, WallLayoutParams props) {
        if (child == null) {
            return null;
        }
        // Android's addView throws when a child already has a parent, so the child is removed from
        // its current ViewGroup first. A null child returns null without adding anything.
        ViewParent originalParent = child.getParent();
        if (originalParent != null) {
            if (originalParent instanceof ViewGroup) {
                ((ViewGroup) originalParent).removeView(child);
            } else {
                throw new IllegalStateException(
                        "custom error: View already has a parent that is not a ViewGroup: " +
                                originalParent);
            }
        }
        addView(child, props);
        return child;
    }
    /**
     * Undo one step in the edit history.
     * Restores walls view; the marker mode is restored if it was active.
     */
    public boolean undo() {
        try {
            boolean isMarker = (mode == EditMode.MARKER);
            if (!editHistory.canUndo()) return false;
            // The current centre is kept in endX2 and endX before the history changes.
            endX2 = centerX;
            endX = centerY;
            WallView old = null;
            if (mode == EditMode.MARKER) {
                old = getWallViewActive();
                deactivateWallView(old);
            }
            ArrayList<WallSegment> walls = editHistory.undo();
            Set<WallSegment> relayoutSet = collectWalls(
                    walls, true);
            boolean dataChanged = false;
            if (!relayoutSet.isEmpty()) {
                dataChanged = applyWallSelection(new ArrayList<>(relayoutSet));
            }
            if (isMarker && old != null && old.getVisibility() == VISIBLE) {
                mode = EditMode.MARKER;
                controller.getCache().select(old);
            }
            requestLayout();
            return dataChanged;
        } catch (Exception error) {
            Log.e("Error undo()", error.getMessage(), error);
        }
        return false;
    }
    /**
     * Detach the wall from the walls joined at the marker's endpoint, or at both
     * endpoints for any other marker, then save the wall with the detached walls.
     */
    public void unjoinWall(WallSegment source, MarkerType marker) {
        try {
            WallView wallView = getWallViewActive();
            ArrayList collect = new ArrayList();
            if (source == null || wallView == null || marker == null) {
                return;
            }
            Point2D correctionPrec = new Point2D(9.999999747378752E-5, 9.999999747378752E-5);
            if (marker == MarkerType.FIRST) {
                Point2D attachPt = new Point2D(source.getStart().getX(), source.getStart().getY());
                if (source.getJoinedWalls().get(source.getStart()) != null) {
                    ArrayList mergeKey = new ArrayList((Collection) source.getJoinedWalls().get(attachPt));
                    collect.addAll((Collection) mergeKey.stream().filter(
                            new SegmentCoversPredicate(source)).collect(Collectors.toList()));
                    alignWallsTo(mergeKey, attachPt);
                }
            } else if (marker == MarkerType.SECOND) {
                Point2D attachPtEnd = new Point2D(source.getEnd().getX(), source.getEnd().getY());
                if (source.getJoinedWalls().get(source.getEnd()) != null) {
                    ArrayList mergeKey = new ArrayList((Collection) source.getJoinedWalls().get(attachPtEnd));
                    collect.addAll((Collection) mergeKey.stream().filter(
                            new SegmentOverlapPredicate(source)).collect(Collectors.toList()));
                    alignWallsTo(mergeKey, attachPtEnd);
                }
            } else {
                // marker middle
                Point2D refStartDirtyWall = null;
                Point2D refEndDirtyWall = null;
                ArrayList res = new ArrayList();
                ArrayList rse = new ArrayList();
                wallView.setHasWalls(false, MarkerType.FIRST);
                // remove joined wall on start point
                if (source.getJoinedWalls().get(source.getStart()) != null) {
                    // The join is removed from the source before its start point moves, and each
                    // collected wall drops its link to the source at the old start.
                    source.setStartPointId(0L);
                    ArrayList<WallSegment> mergeWalls = (ArrayList) source.getJoinedWalls().get(source.getStart());
                    res.addAll((Collection) mergeWalls.stream().
                            filter(new WallEqualsPredicate(source)).collect(Collectors.toList()));
                    List list = mergeWalls.stream().
                            filter(new WallOverlapPredicate(source)).collect(Collectors.toList());
                    collect.addAll(new ArrayList(list));
                    refStartDirtyWall = new Point2D(source.getStart().getX(), source.getStart().getY());
                }
                source.removeJoin(source.getStart());
                int collectSize = collect.size();
                // The bound is taken before the loop, so it covers exactly the walls collected at
                // the start.
                for (int i = 0; i < collectSize; i++) {
                    WallSegment wa = (WallSegment) collect.get(i);
                    if (wa.getUniqueId() == source.getUniqueId()) {
                        continue;
                    }
                    wa.unjoinWall(source.getStart(), source);
                }
                // The start is shifted by correctionPrec on both axes before updateWall runs on
                // it.
                Point2D start = source.getStart().add(correctionPrec);
                Point2D end = source.getEnd();
                source.setEndpoints(start, end);
                updateWall(source, source.getStart(), false, MarkerType.FIRST, false);

                wallView.setHasWalls(false, MarkerType.SECOND);
                // remove JointedWall on end point
                if (source.getJoinedWalls().get(source.getEnd()) != null) {
                    source.setEndPointId(0L);
                    ArrayList<WallSegment> mergeWalls = (ArrayList) source.getJoinedWalls().get(source.getEnd());
                    List<WallSegment> list = mergeWalls.stream().filter(
                            new TargetComparePredicate(source)).collect(Collectors.toList());

                    rse.addAll(list);
                    list = mergeWalls.stream().filter(new WallPredicate(source)).collect(Collectors.toList());
                    collect.addAll(new ArrayList(list));
                    refEndDirtyWall = new Point2D(source.getEnd().getX(), source.getEnd().getY());
                }
                source.removeJoin(source.getEnd());
                // By now collect also holds the walls taken at the start, so this loop calls
                // unjoinWall at the end point on those walls too.
                collectSize = collect.size();
                for (int i = 0; i < collectSize; i++) {
                    WallSegment wa = (WallSegment) collect.get(i);
                    if (wa.getUniqueId() == source.getUniqueId()) {
                        continue;
                    }
                    wa.unjoinWall(source.getEnd(), source);
                }
                start = source.getStart();
                end = source.getEnd().add(correctionPrec);
                source.setEndpoints(start, end);
                updateWall(source, source.getEnd(), false, MarkerType.SECOND, false);
                // Final cleanup and rebuild geometry for all affected walls
                Set walls = new HashSet(collect);
                ArrayList uniqueWalls = new ArrayList(walls);
                if (!uniqueWalls.isEmpty()) {
                    // Relink the walls left at the detached points
                    if (!res.isEmpty() && refStartDirtyWall != null) {
                        WallSegment partWall = (WallSegment) res.get(0);
                        partWall.updateJunctions(null, refStartDirtyWall);
                    }
                    if (!rse.isEmpty() && refEndDirtyWall != null) {
                        WallSegment partWall = (WallSegment) rse.get(0);
                        partWall.updateJunctions(null, refEndDirtyWall);
                    }
                    for (WallSegment w : (ArrayList<WallSegment>) uniqueWalls) {
                        w.buildShape(getContext());
                    }
                }
            }
            // Cleanup visual state: clearing active backgrounds on all child views
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != null && child instanceof WallView) {
                    WallView wV = (WallView) child;
                    wV.setActiveColorBackground(false);
                }
            }
            joinWalls(source, collect, marker);
        } catch (Exception error) {
            Log.e("Error unjoin ", error.getMessage(), error);
        }
    }
    /**
     * Compute the end points of a wall centred at (m, p), moved back inside the
     * bounds when an end point lies outside them.
     * <p>
     * The method returns an array of 3 Point2D:
     * - index 0: first end point
     * - index 1: second end point
     * - index 2: corrected centre point, or null when no end point was moved
     *
     */
    public Point2D[] computeWallArcPoints(double m, double p, double w, double scale,
                                           double wAngle,  double[] angles) {
        Point2D[] points = new Point2D[3];
        double start1X;
        double start1Y;
        double start2X;
        double start2Y;
        if (wAngle == 0) {
            start1X = (float) ((m / scale) - Math.cos(angles[0]) * (w / 2));
            start1Y = (float) ((p / scale) - Math.sin(angles[0]) * (w / 2));
            start2X = (float) ((m / scale) + Math.cos(angles[0]) * (w / 2));
            start2Y = (float) ((p / scale) + Math.sin(angles[0]) * (w / 2));
        } else {
            start1X = (float) ((m / scale) - Math.cos(angles[0]) * w);
            start1Y = (float) ((p / scale) - Math.sin(angles[0]) * w);
            start2X = (float) ((m / scale) + Math.cos(angles[1]) * w);
            start2Y = (float) ((p / scale) + Math.sin(angles[1]) * w);
        }
        // Bounds are checked in view units, so the point is multiplied back by scale before
        // isOutOfBounds and clampPoint.
        double x1 = start1X * scale;
        double y1 = start1Y * scale;
        // When the first point is clamped, the centre is rebuilt from the clamped point and the
        // second point from that centre. The whole wall shifts and keeps its reach instead of
        // shrinking. Example: with the first point clamped from x=-10 to x=0 in view units, every
        // x moves right by 10.
        if (isOutOfBounds(x1, y1)) {
            if (points[2] == null) points[2] = new Point2D();
            double[] point = clampPoint(x1, y1);
            start1X = point[0] / scale;
            start1Y = point[1] / scale;
            if (wAngle == 0) {
                points[2].setX((start1X + Math.cos(angles[0]) * (w / 2)) * scale);
                points[2].setY((start1Y + Math.sin(angles[0]) * (w / 2)) * scale);
                start2X = (points[2].getX() / scale) + Math.cos(angles[0]) * (w / 2);
                start2Y = (points[2].getY() / scale) + Math.sin(angles[0]) * (w / 2);
            } else {
                points[2].setX((start1X + Math.cos(angles[0]) * w) * scale);
                points[2].setY((start1Y + Math.sin(angles[0]) * w) * scale);
                start2X = (points[2].getX() / scale) + Math.cos(angles[1]) * w;
                start2Y = (points[2].getY() / scale) + Math.sin(angles[1]) * w;
            }
        }
        double x2 = start2X * scale;
        double y2 = start2Y * scale;
        // This check runs after any shift of the first point. When it clamps the second point, the
        // first point is rebuilt from it, so this correction overrides the earlier one.
        if (isOutOfBounds(x2, y2)) {
            if (points[2] == null) {
                points[2] = new Point2D();
            }
            double[] point = clampPoint(x2, y2);
            start2X = point[0] / scale;
            start2Y = point[1] / scale;
            if (wAngle == 0) {
                points[2].setX((start2X - Math.cos(angles[0]) * (w / 2)) * scale);
                points[2].setY((start2Y - Math.sin(angles[0]) * (w / 2)) * scale);
                start1X = (points[2].getX() / scale) - Math.cos(angles[0]) * (w / 2);
                start1Y = (points[2].getY() / scale) - Math.sin(angles[0]) * (w / 2);
            } else {
                points[2].setX((start2X - Math.cos(angles[1]) * w) * scale);
                points[2].setY((start2Y - Math.sin(angles[1]) * w) * scale);
                start1X = (points[2].getX() / scale) - Math.cos(angles[0]) * w;
                start1Y = (points[2].getY() / scale) - Math.sin(angles[0]) * w;
            }
        }

        points[0] = new Point2D(start1X, start1Y);
        points[1] = new Point2D(start2X, start2Y);
        // The centre is computed in view units, so it is divided by scale here to match points 0
        // and 1.
        if (points[2] != null) {
            points[2].setX((points[2].getX() / scale));
            points[2].setY((points[2].getY() / scale));
        }
        return points;
    }

}
