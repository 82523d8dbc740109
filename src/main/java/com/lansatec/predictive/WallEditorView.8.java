package com.lansatec.predictive;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import com.lansatec.predictive.WallPlanDatabase.WallSnapshot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Editor view whose WallView children each show one WallSegment. Most scans below skip children
 * that are GONE (visibility 8) or are not WallViews.
 */
public class WallEditorView extends ViewGroup implements PredictiveLoader.ModelListener {

    private enum EditMode {
        SHOW,
        EDITE,
        MARKER,
    }

    private Point2D anchorPointB;
    private final float marginPx;

    private Point downPoint;
    private Point2D lastPoint;

    private float centerX;
    private float centerY;

    private float endX;
    private float endX2;

    private EditMode mode;
    private float scale;

    private int editWallId;
    private Map attachPoints;

    private Context context;
    private Activity activity;
    private PredictiveLoader controller;
    private WallMaterials materials;
    private ArrayList removedWalls;
    private ArrayList pendingWalls;
    private WallView activeWallView;

    private boolean dirty2;

    private ArrayList joinedWalls;
    private ListHistory editHistory;

    /**
     * True when any marker of the wall other than markerType reports an active tap. Missing
     * markers count as not tapped, and an unknown markerType gives false.
     */
    private boolean isEndActiveTapped(WallView wallView, MarkerType markerType) {
        if (markerType == MarkerType.FIRST) {
            MarkerView middle = wallView.getMarker(MarkerType.MIDDLE);
            MarkerView second = wallView.getMarker(MarkerType.SECOND);
            if ((middle != null && middle.getIsActiveTap()) || (second != null && second.getIsActiveTap())) {
                return true;
            }
        } else if (markerType == MarkerType.MIDDLE) {
            MarkerView first = wallView.getMarker(MarkerType.FIRST);
            MarkerView second2 = wallView.getMarker(MarkerType.SECOND);
            if ((first != null && first.getIsActiveTap()) || (second2 != null && second2.getIsActiveTap())) {
                return true;
            }
        } else if (markerType == MarkerType.SECOND) {
            MarkerView middle2 = wallView.getMarker(MarkerType.MIDDLE);
            MarkerView first2 = wallView.getMarker(MarkerType.FIRST);
            if ((middle2 != null && middle2.getIsActiveTap()) || (first2 != null && first2.getIsActiveTap())) {
                return true;
            }
        }
        return false;
    }

    private float getDistanceBetweenWalls() {
        return AppUtils.dpToPx(getContext(), 5.0f);
    }

    private int getIdEditeWall() {
        return this.editWallId;
    }

    private float getShiftDownWalls() {
        return AppUtils.dpToPx(this.context, 5.0f);
    }

    /**
     * Collects the walls of every WallView child that is not GONE, in child order.
     */
    private ArrayList<WallSegment> getWallsAtDisplay() {
        ArrayList<WallSegment> walls = new ArrayList<>();
        float displayWidth = getScreenWidth() > getWidth() ? getWidth() : getScreenWidth();
        float displayHeight = getScreenHeight() > getHeight() ? getHeight() : getScreenHeight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!(child == null || child.getVisibility() == 8 || !(child instanceof WallView))) {
                walls.add(((WallView) child).getWall());
            }
        }
        return walls;
    }

    /**
     * Id predicate shaped for stream filters. The many like it below compare getUniqueId the same
     * way, with == or !=.
     */
    public static boolean isDifferentWall(WallSegment wall, final WallSegment model) {
        return model.getUniqueId() != wall.getUniqueId();
    }

    public static boolean isSameWall(WallSegment wall, final WallSegment model) {
        return model.getUniqueId() == wall.getUniqueId();
    }

    /**
     * Only acts in MARKER mode with an active wall. The database delete runs first; joints are
     * unhooked, the view is hidden and mode returns to SHOW only when it succeeds. On failure only
     * activeWallView has changed.
     */
    private void commitMarkerWall(boolean recordEdit) {
        WallView wallViewActive = getWallViewActive();
        // activeWallView is refreshed even when nothing gets deleted.
        this.activeWallView = wallViewActive;
        if (wallViewActive != null && this.mode == EditMode.MARKER && wallViewActive.getWall() != null) {
            WallSegment wall = wallViewActive.getWall();
            ArrayList deletedWalls = new ArrayList(Arrays.asList(new WallSegment[]{wall}));
            // Mutable one-element list, so deleteWalls and refreshWalls receive the same
            // collection.
            if (new WallPlanDatabase(this.controller.getHost()).deleteWalls(deletedWalls, this.controller.getGridColumns())) {
                refreshWalls(deletedWalls, null, recordEdit);
                deactivateWallView(wallViewActive);
                wallViewActive.setVisibility(View.GONE);
                this.mode = EditMode.SHOW;
                this.endX2 = this.centerX;
                this.endX = this.centerY;
                requestLayout();
            }
        }
    }

    // True when the wall no longer matches the stored snapshot (geometry, material or joints).
    private boolean isWallChanged(WallSegment wall, WallSnapshot snapshot, boolean useExactMatch) {
        // Loose mode tolerates up to 1.5 px per axis on each endpoint, so a start moved by 1.2 px
        // still counts as unchanged. Exact mode compares to 6 digits.
        if (!useExactMatch) {
            if (Math.abs(snapshot.startPoint.getX() - wall.getStart().getX()) > 1.5d || Math.abs(snapshot.startPoint.getY() - wall.getStart().getY()) > 1.5d) {
                return true;
            }
            double endDx = Math.abs(snapshot.endPoint.getX() - wall.getEnd().getX());
            if (endDx > 1.5d || Math.abs(snapshot.endPoint.getY() - wall.getEnd().getY()) > 1.5d) {
                return true;
            }
        } else if (!snapshot.startPoint.equalsAtPrecision(wall.getStart(), 6) || !snapshot.endPoint.equalsAtPrecision(wall.getEnd(), 6)) {
            return true;
        }
        // Snapshot thickness is multiplied by getScaleZonePx to match getWidth, and both are
        // rounded to 2 decimals, so differences below about 0.005 are ignored.
        if (GeometryUtils.roundToFloat(wall.getWidth(), 2) != GeometryUtils.roundToFloat(snapshot.thickness * getScaleZonePx(), 2)) {
            return true;
        }
        if (wall.getCurveAngle() != snapshot.curveAngle) {
            return true;
        }
        if (snapshot.materialIndex != wall.getMaterialId()) {
            return true;
        }
        if (snapshot.material.Absorption != wall.getAbsorption() || snapshot.material.Reflection != wall.getReflection()) {
            return true;
        }
        if (snapshot.openDirection != wall.getOpenDirection()) {
            return true;
        }
        if (wall.getJoinedWalls() != null) {
            // Joined now but the snapshot knew no neighbours here: only a tighter 0.5 px per-axis
            // tolerance, or an exact match, decides.
            if (wall.getJoinedWalls().get(wall.getStart()) != null && !snapshot.startNeighborsKnown) {
                if (!useExactMatch) {
                    if (Math.abs(snapshot.startPoint.getX() - wall.getStart().getX()) > 0.5d || Math.abs(snapshot.startPoint.getY() - wall.getStart().getY()) > 0.5d) {
                        return true;
                    }
                } else if (!snapshot.startPoint.equalsAtPrecision(wall.getStart(), 6)) {
                    return true;
                }
            }
            // The snapshot recorded neighbours at the start but the wall has none there now.
            if (wall.getJoinedWalls().get(wall.getStart()) == null && snapshot.startNeighborsKnown) {
                return true;
            }
            if (wall.getJoinedWalls().get(wall.getStart()) != null && snapshot.startNeighborsKnown) {
                // The wall's own entry is dropped from the joint list. Then the neighbour counts
                // must match and every snapshot neighbour id must be found among the joined walls.
                ArrayList<WallSegment> joined = new ArrayList<>();
                Iterator it = ((ArrayList) wall.getJoinedWalls().get(wall.getStart())).iterator();
                while (it.hasNext()) {
                    WallSegment other = (WallSegment) it.next();
                    if (other.getUniqueId() != wall.getUniqueId()) {
                        joined.add(other);
                    }
                }
                if (((ArrayList) snapshot.neighborsByPoint.get(snapshot.startPoint)).size() != joined.size()) {
                    return true;
                }
                Iterator it2 = ((ArrayList) snapshot.neighborsByPoint.get(snapshot.startPoint)).iterator();
                while (it2.hasNext()) {
                    final WallSnapshot.NeighborInfo neighbor = (WallSnapshot.NeighborInfo) it2.next();
                    if (((WallSegment) joined.stream().filter(candidate -> matchesSnapshotWall(neighbor, candidate)).findAny().orElse(null)) == null) {
                        return true;
                    }
                }
            }
            if (wall.getJoinedWalls().get(wall.getEnd()) != null && !snapshot.endNeighborsKnown) {
                if (!useExactMatch) {
                    if (Math.abs(snapshot.endPoint.getX() - wall.getEnd().getX()) > 0.5d || Math.abs(snapshot.endPoint.getY() - wall.getEnd().getY()) > 0.5d) {
                        return true;
                    }
                } else if (!snapshot.endPoint.equalsAtPrecision(wall.getEnd(), 6)) {
                    return true;
                }
            }
            if (wall.getJoinedWalls().get(wall.getEnd()) == null && snapshot.endNeighborsKnown) {
                return true;
            }
            if (wall.getJoinedWalls().get(wall.getEnd()) != null && snapshot.endNeighborsKnown) {
                ArrayList<WallSegment> joinedEnd = new ArrayList<>();
                Iterator it3 = ((ArrayList) wall.getJoinedWalls().get(wall.getEnd())).iterator();
                while (it3.hasNext()) {
                    WallSegment other2 = (WallSegment) it3.next();
                    if (other2.getUniqueId() != wall.getUniqueId()) {
                        joinedEnd.add(other2);
                    }
                }
                if (((ArrayList) snapshot.neighborsByPoint.get(snapshot.endPoint)).size() != joinedEnd.size()) {
                    return true;
                }
                Iterator it4 = ((ArrayList) snapshot.neighborsByPoint.get(snapshot.endPoint)).iterator();
                while (it4.hasNext()) {
                    final WallSnapshot.NeighborInfo neighbor2 = (WallSnapshot.NeighborInfo) it4.next();
                    if (((WallSegment) joinedEnd.stream().filter(candidate -> isSnapshotWall(neighbor2, candidate)).findAny().orElse(null)) == null) {
                        return true;
                    }
                }
            }
        } else if (snapshot.startNeighborsKnown || snapshot.endNeighborsKnown) {
            return true;
        }
        return false;
    }

    public static boolean isSnapshotOf(WallSegment wall, WallSnapshot snapshot) {
        return snapshot.zoneId == wall.getUniqueId();
    }

    /**
     * Detaches every wall, or only the one whose id equals snapshot.zoneId, from its neighbours at
     * both ends. Each time a wall matches, the database and point ids of every wall in targetWalls
     * are reset to 0.
     */
    private void refreshWalls(ArrayList targetWalls, WallSnapshot snapshot, boolean recordEdit) {
        Iterator it = targetWalls.iterator();
        while (it.hasNext()) {
            WallSegment w = (WallSegment) it.next();
            if (snapshot == null || snapshot.zoneId == w.getUniqueId()) {
                Iterator it2 = targetWalls.iterator();
                while (it2.hasNext()) {
                    WallSegment target = (WallSegment) it2.next();
                    target.setDbId(0L);
                    target.setEndPointId(0L);
                    target.setStartPointId(0L);
                }
                // Neighbours near the end are laid out again, excluding w, before w is unjoined
                // from each wall at that point. The end point gets the same two steps.
                relayoutWalls(findWallsNearPoint(w.getStart(), w.getUniqueId()), w.getStart());
                Iterator it3 = findWallsAtPoint(w.getStart()).iterator();
                while (it3.hasNext()) {
                    WallSegment joinedWall = (WallSegment) it3.next();
                    joinedWall.unjoinWall(w.getStart(), w);
                }
                relayoutWalls(findWallsNearPoint(w.getEnd(), w.getUniqueId()), w.getEnd());
                Iterator it4 = findWallsAtPoint(w.getEnd()).iterator();
                while (it4.hasNext()) {
                    WallSegment joinedWall2 = (WallSegment) it4.next();
                    joinedWall2.unjoinWall(w.getEnd(), w);
                }
                // A change is reported only with recordEdit and no snapshot. It is a modified
                // snapshot taken after unjoining.
                if (recordEdit && snapshot == null) {
                    WallSnapshot wallState = new WallSnapshot(w, false);
                    wallState.modified = true;
                    notifySelection(wallState);
                }
            }
        }
    }

    /**
     * Applies only when history holds a snapshot for the wall and the dragged end, FIRST or
     * SECOND, had no known neighbours there. MIDDLE never enters. If that end has no joint now,
     * the snapped point is stored as its attach point and false is returned. If it has a joint,
     * the result is true when the point lies strictly closer than the scaled 16 dp to the stored
     * attach point.
     */
    private boolean isEndSnapped(WallSegment wall, MarkerType markerType, Point2D snappedPoint) {
        Point2D anchor;
        WallSnapshot snapshot = this.editHistory.findItemById(wall.getUniqueId());
        if (!(snapshot == null || ((snapshot.startNeighborsKnown || markerType != MarkerType.FIRST) && (snapshot.endNeighborsKnown || markerType != MarkerType.SECOND)))) {
            if (markerType == MarkerType.FIRST) {
                anchor = wall.getStart();
            } else if (markerType != MarkerType.SECOND) {
                anchor = null;
            } else {
                anchor = wall.getEnd();
            }
            if (wall.getJoinedWalls() == null || anchor == null || wall.getJoinedWalls().get(anchor) == null || ((ArrayList) wall.getJoinedWalls().get(anchor)).size() <= 0) {
                this.attachPoints.put(markerType, new Point2D(snappedPoint.getX(), snappedPoint.getY()));
            } else if (this.attachPoints.containsKey(markerType) && MarkerView.getScaledSixteenDp(this.context, this.scale) > GeometryUtils.distanceBetween((Point2D) this.attachPoints.get(markerType), snappedPoint)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasSameId(WallSegment wall, final WallSegment model) {
        return model.getUniqueId() == wall.getUniqueId();
    }

    /**
     * Null views, views without a wall, and RACK walls are rejected.
     */
    private boolean isValidWallView(WallView wallView) {
        return (wallView == null || wallView.getWall() == null || wallView.getWall().getType() == ObstacleType.RACK) ? false : true;
    }

    public static boolean matchesWallId(WallSegment wall, final WallSegment model) {
        return model.getUniqueId() == wall.getUniqueId();
    }

    public static boolean isOtherWall(WallSegment wall, final WallSegment model) {
        return model.getUniqueId() != wall.getUniqueId();
    }

    /**
     * Moves each wall's end at sharedEndpoint off the shared point, unjoins it there and clears
     * that end's point id. Only after that are all shapes rebuilt, and then updateWall runs for
     * each moved end.
     */
    private void alignWallsTo(ArrayList wallsToCommit, Point2D sharedEndpoint) {
        HashMap updatedMarkers = new HashMap();
        Point2D jitter = null;
        Iterator it = wallsToCommit.iterator();
        while (it.hasNext()) {
            WallSegment wall = (WallSegment) it.next();
            // Offsets grow per wall, so no two moved ends coincide again. The first wall moves by
            // (1e-4, 1e-4), the second by (2e-4, 2e-4), and so on. The double literal is 1e-4f
            // widened, matching the float step.
            if (jitter == null) {
                jitter = new Point2D(9.999999747378752E-5d, 9.999999747378752E-5d);
            } else {
                jitter.offset(1.0E-4f, 1.0E-4f);
            }
            WallView v = findWallViewById(wall.getUniqueId());
            if (v != null) {
                MarkerType selectedMarker = MarkerType.FIRST;
                // Any wall whose start is not exactly sharedEndpoint is treated as joined there by
                // its end.
                if (!wall.getStart().equals(sharedEndpoint)) {
                    selectedMarker = MarkerType.SECOND;
                }
                v.setHasWalls(false, selectedMarker);
                if (selectedMarker == MarkerType.FIRST) {
                    wall.setEndpoints(wall.getStart().add(jitter), wall.getEnd());
                    wall.unjoinWall(wall.getStart(), null);
                    wall.setStartPointId(0L);
                } else {
                    wall.setEndpoints(wall.getStart(), wall.getEnd().add(jitter));
                    wall.unjoinWall(wall.getEnd(), null);
                    wall.setEndPointId(0L);
                }
                updatedMarkers.put(wall.getUniqueId(), selectedMarker);
            }
        }
        Iterator it2 = wallsToCommit.iterator();
        while (it2.hasNext()) {
            ((WallSegment) it2.next()).buildShape(this.context);
        }
        Iterator it3 = wallsToCommit.iterator();
        while (it3.hasNext()) {
            WallSegment wall2 = (WallSegment) it3.next();
            MarkerType markerType2 = (MarkerType) updatedMarkers.get(wall2.getUniqueId());
            updateWall(wall2, MarkerType.FIRST == markerType2 ? wall2.getStart() : wall2.getEnd(), false, markerType2, false);
        }
    }

    public static boolean hasDifferentId(WallSegment wall, final WallSegment model) {
        return model.getUniqueId() != wall.getUniqueId();
    }

    public static boolean matchesSnapshotWall(WallSnapshot.NeighborInfo neighborInfo, WallSegment wall) {
        return wall.getUniqueId() == neighborInfo.wallIndex;
    }

    /**
     * Places the three markers at the wall's start, end and midpoint. Every getMarker result is
     * used without a null check, so all three markers must exist.
     */
    private void setWallViewSelected(WallView wallView, boolean isSelected) {
        if (wallView != null) {
            WallSegment wall = wallView.getWall();
            if (wall != null) {
                wallView.getMarker(MarkerType.FIRST).setInitialX(wall.getStart().getFloatX());
                wallView.getMarker(MarkerType.FIRST).setInitialY(wall.getStart().getFloatY());
                wallView.getMarker(MarkerType.FIRST).setScale(getScale());
                wallView.getMarker(MarkerType.SECOND).setInitialX(wall.getEnd().getFloatX());
                wallView.getMarker(MarkerType.SECOND).setInitialY(wall.getEnd().getFloatY());
                wallView.getMarker(MarkerType.SECOND).setScale(getScale());
                wallView.getMarker(MarkerType.MIDDLE).setInitialX(wall.getMidpoint().getFloatX());
                wallView.getMarker(MarkerType.MIDDLE).setInitialY(wall.getMidpoint().getFloatY());
                wallView.getMarker(MarkerType.SECOND).setScale(getScale());
                if (isSelected) {
                    // When selected, the joint map must be non-null. Each end marker shows whether
                    // that end currently has at least one joined wall.
                    ArrayList<WallSegment> itWalls = (ArrayList<WallSegment>) wall.getJoinedWalls().get(wall.getStart());
                    wallView.setHasWalls(itWalls != null && itWalls.size() > 0, MarkerType.FIRST);
                    ArrayList<WallSegment> itWalls2 = (ArrayList<WallSegment>) wallView.getWall().getJoinedWalls().get(wall.getEnd());
                    wallView.setHasWalls(itWalls2 != null && itWalls2.size() > 0, MarkerType.SECOND);
                }
            }
        }
    }

    public static boolean isSameWallId(WallSegment wall, final WallSegment model) {
        return model.getUniqueId() == wall.getUniqueId();
    }

    /**
     * Collects other curved, non-RACK walls that share targetWall's curve angle exactly and span
     * the same two endpoints, in either direction.
     */
    private ArrayList collectRackWalls(WallSegment targetWall) {
        ArrayList<WallSegment> rackNeighbors = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);
            if (childView.getVisibility() != 8 && (childView instanceof WallView)) {
                WallView n = (WallView) childView;
                if (isValidWallView(n) && n.getWall().getCurveAngle() != 0.0d) {
                    WallSegment neighbor = n.getWall();
                    if (neighbor.getUniqueId() != targetWall.getUniqueId() && ((neighbor.getStart().equals(targetWall.getStart()) || neighbor.getStart().equals(targetWall.getEnd())) && (neighbor.getEnd().equals(targetWall.getStart()) || neighbor.getEnd().equals(targetWall.getEnd())) && neighbor.getCurveAngle() == targetWall.getCurveAngle())) {
                        rackNeighbors.add(neighbor);
                    }
                }
            }
        }
        return rackNeighbors;
    }

    /**
     * Turns off the highlight of every overlay view on this end, then clears the overlay. A null
     * overlay only gets cleared.
     */
    private void releaseEnd(WallSegment wall, MarkerType marker) {
        List<WallView> overlays = wall.getOverlay(marker);
        if (overlays != null) {
            for (WallView overlayWall : overlays) {
                overlayWall.setActiveColorBackground(false);
            }
        }
        wall.putOverlay(marker, null);
    }

    public static boolean idEquals(WallSegment wall, final WallSegment model) {
        return model.getUniqueId() == wall.getUniqueId();
    }

    /**
     * Collects straight, non-RACK walls whose two endpoints both lie inside wall's geometry and
     * whose rounded angle to it is 0 or ±180. For example, 179.6 rounds to 180 and counts; -0.4
     * rounds to 0 and counts.
     */
    private ArrayList collectWallsAtEnds(WallSegment wall) {
        WallSegment neighborWall;
        ArrayList<WallSegment> pWallsStabbed = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);
            if (childView.getVisibility() != 8 && (childView instanceof WallView)) {
                WallView n = (WallView) childView;
                if (isValidWallView(n) && n.getWall().getCurveAngle() == 0.0d && (neighborWall = n.getWall()).getUniqueId() != wall.getUniqueId() && containsPoint(wall.getGeometry(), neighborWall.getStart().getX(), neighborWall.getStart().getY()) && containsPoint(wall.getGeometry(), neighborWall.getEnd().getX(), neighborWall.getEnd().getY())) {
                    double angle = wall.angleBetween(neighborWall);
                    if (Math.round(angle) == 0 || Math.abs(Math.round(angle)) == 180) {
                        pWallsStabbed.add(neighborWall);
                    }
                }
            }
        }
        return pWallsStabbed;
    }

    public static boolean isDifferentWall2(WallSegment wall, final WallSegment model) {
        return model.getUniqueId() != wall.getUniqueId();
    }

    /**
     * Finds non-RACK walls that share no endpoint with wall, meet it at a rounded ±90 degrees, and
     * have exactly one endpoint on it.
     */
    private List findCrossingWalls(WallSegment wall) {
        List<WallSegment> pWallsStabbed = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);
            if (childView.getVisibility() != 8 && (childView instanceof WallView)) {
                WallView n = (WallView) childView;
                if (!(n.getWall() == null || n.getWall().getUniqueId() == wall.getUniqueId() || n.getWall().getType() == ObstacleType.RACK)) {
                    WallSegment neighbor = n.getWall();
                    if (!neighbor.getStart().equals(wall.getStart()) && !neighbor.getStart().equals(wall.getEnd()) && !neighbor.getEnd().equals(wall.getStart()) && !neighbor.getEnd().equals(wall.getEnd())) {
                        boolean itemStarted = wall.isPointOnWall(neighbor.getStart().getX(), neighbor.getStart().getY());
                        boolean itemEnded = wall.isPointOnWall(neighbor.getEnd().getX(), neighbor.getEnd().getY());
                        if ((!itemStarted || !itemEnded) && Math.abs(GeometryUtils.roundTo(GeometryUtils.angleBetween(wall.getStart().getX(), wall.getStart().getY(), wall.getEnd().getX(), wall.getEnd().getY(), neighbor.getStart().getX(), neighbor.getStart().getY(), neighbor.getEnd().getX(), neighbor.getEnd().getY()), 1)) == 90.0d && (itemStarted || itemEnded)) {
                            pWallsStabbed.add(neighbor);
                        }
                    }
                }
            }
        }
        return pWallsStabbed;
    }

    public static boolean isOtherWallId(WallSegment wall, final WallSegment model) {
        return model.getUniqueId() != wall.getUniqueId();
    }

    private void setIdEditeWall(int newId) {
        this.editWallId = newId;
    }

    public static boolean isSameWallById(WallSegment wall, final WallSegment model) {
        return model.getUniqueId() == wall.getUniqueId();
    }

    public static boolean isSnapshotWall(WallSnapshot.NeighborInfo neighborInfo, WallSegment wall) {
        return wall.getUniqueId() == neighborInfo.wallIndex;
    }

    // Finds the first "<baseName> <n>" not used by a visible wall; gives up after 100000.
    private String findUniqueName(String baseName, int suffixNumber) {
        // With suffixNumber 0, a name that merely starts with the candidate blocks it, so "X 1" is
        // rejected while "X 10" exists. Otherwise only an exact match blocks.
        boolean allowPrefixMatch = suffixNumber == 0;
        // The search starts one above the current suffix: suffix 3 tries "<base> 4" first.
        int copySuffix = suffixNumber + 1;
        while (true) {
            String candidateName = baseName + " " + copySuffix;
            boolean inUse = false;
            int i = 0;
            while (true) {
                if (i >= getChildCount()) {
                    break;
                }
                View child = getChildAt(i);
                if (child instanceof WallView) {
                    WallView wallView = (WallView) child;
                    WallSegment headwall = wallView.getWall();
                    // Only VISIBLE (0) walls block a name. GONE or INVISIBLE walls do not.
                    if (wallView.getVisibility() == 0 && headwall != null && ((allowPrefixMatch && headwall.getName().startsWith(candidateName)) || (!allowPrefixMatch && headwall.getName().equals(candidateName)))) {
                        inUse = true;
                        break;
                    }
                }
                i++;
            }
            if (!inUse) {
                return candidateName;
            }
            // After 100000 the base name is returned unchanged, whether or not it is in use.
            if (copySuffix >= 100000) {
                return baseName;
            }
            copySuffix++;
        }
    }

    public static boolean hasOtherWallId(WallSegment wall, final WallSegment model) {
        return model.getUniqueId() != wall.getUniqueId();
    }

    /**
     * Later copies just append " 2". For a first copy, a name whose suffix does not parse as an
     * int is kept unchanged; otherwise the next free number after that suffix is looked up.
     */
    private String makeCopyName(WallSegment wall, boolean isFirstCopy) {
        if (!isFirstCopy) {
            return wall.getName() + " 2";
        }
        int suffixNumber;
        try {
            suffixNumber = Integer.parseInt(extractNumberSuffix(wall.getName()));
        } catch (Exception e) {
            return wall.getName();
        }
        return findUniqueName(extractBaseName(wall.getName()), suffixNumber);
    }

    public static boolean differsInId(WallSegment wall, final WallSegment model) {
        return model.getUniqueId() != wall.getUniqueId();
    }

    /**
     * Only for curved walls: finds another curved, non-RACK wall over the same endpoints, compared
     * to 2 digits. With a different curve angle, either orientation matches. With the same curve
     * angle, only the reversed one (its start at wall's end) counts. Straight walls always get
     * null.
     */
    private WallSegment findConnectedWall(WallSegment wall) {
        if (wall.getCurveAngle() != 0.0d) {
            for (int i = 0; i < getChildCount(); i++) {
                View childView = getChildAt(i);
                if (childView.getVisibility() != 8 && (childView instanceof WallView)) {
                    WallView n = (WallView) childView;
                    if (n.getWall() != null && n.getWall().getCurveAngle() != 0.0d && n.getWall().getUniqueId() != wall.getUniqueId()) {
                        WallSegment neighborWall = n.getWall();
                        if (neighborWall.getType() != ObstacleType.RACK) {
                            if (neighborWall.getCurveAngle() != wall.getCurveAngle()) {
                                if ((neighborWall.getStart().equalsAtPrecision(wall.getStart(), 2) || neighborWall.getStart().equalsAtPrecision(wall.getEnd(), 2)) && (neighborWall.getEnd().equalsAtPrecision(wall.getStart(), 2) || neighborWall.getEnd().equalsAtPrecision(wall.getEnd(), 2))) {
                                    return n.getWall();
                                }
                            } else if (neighborWall.getStart().equalsAtPrecision(wall.getEnd(), 2) && neighborWall.getEnd().equalsAtPrecision(wall.getStart(), 2)) {
                                return n.getWall();
                            }
                        }
                    }
                }
            }
            return null;
        }
        return null;
    }

    public static boolean sameIdAs(WallSegment wall, final WallSegment model) {
        return model.getUniqueId() == wall.getUniqueId();
    }
}
