package com.lansatec.predictive;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class WallEditorView extends ViewGroup implements PredictiveLoader.ModelListener {

    private enum EditMode {SHOW, EDITE, MARKER}

    public static interface WallTapListener {void onWallTap(View view, float x, float y);}

    static Point3 firstScratchPoint = new Point3();
    static Point3 secondScratchPoint = new Point3();
    static Point3 thirdScratchPoint = new Point3();
    private Path lastPath;
    private boolean dragging;
    private WallSegment selectedWall;
    private WallView activeWallView;
    private WallTapListener wallTapListener;
    private WallStore wallStore;
    private final String mask;
    private float scale;
    private float marginPx;
    private float distance;
    private Point3 lastPoint;
    private Point3 anchorPoint;
    private WallMaterials materials;
    private boolean dirty;
    private int editWallId;
    private ArrayList pendingWalls;
    private ArrayList removedWalls;
    private ArrayList joinedWalls;
    private final float unsetValue;
    private float centerX;
    private float centerY;
    private float previousX;
    private float previousY;
    private ObstacleType currentTool;
    private Paint strokePaint;
    private EditMode mode;
    private Point screenPoint;
    private boolean hasPendingTap;
    private ArrayList entries;
    private Map attachPoints;
    private boolean modified;
    private Context context;
    private Activity activity;
    private PredictiveLoader controller;

    public WallEditorView(Context context, PredictiveLoader controller, Activity activity) {
        super(context);
        mask = "***";
        scale = 1.0F;
        marginPx = 40.0F;
        distance = -1.0F;
        lastPoint = null;
        anchorPoint = null;
        materials = null;
        dirty = false;
        editWallId = -1;
        pendingWalls = new ArrayList<>();
        removedWalls = new ArrayList<>();
        joinedWalls = new ArrayList<>();
        // -1E07F marks the center and previous positions as not yet set.
        unsetValue = -1E07F;
        centerX = -1E07F;
        centerY = -1E07F;
        previousX = -1E07F;
        previousY = -1E07F;
        currentTool = ObstacleType.NONE;
        strokePaint = new Paint();
        EditMode initialMode = mode = EditMode.SHOW;
        screenPoint = new Point();
        hasPendingTap = false;
        entries = new ArrayList<>();
        attachPoints = new HashMap<>();
        modified = false;
        // Without a controller and an activity, only the defaults above apply, and no listener or
        // paint setup is done.
        if (controller != null && activity != null) {
            this.context = context;
            this.activity = activity;
            setClipChildren(false);
            this.controller = controller;
            controller.addModelListener(this);
            setWallTapListener(this.controller.getWallTapListener());
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(-12303292);
            setScale(scale, false);
            // The mode is set back to SHOW after setup, so the view always starts in SHOW whatever
            // the calls above did.
            mode = initialMode;
        }
    }

    /**
     * Walls are compared by unique id, not by reference. A null argument throws.
     */
    public static boolean isDifferentWall(WallSegment first, WallSegment second) {
        return second.getUniqueId() != first.getUniqueId();
    }

    // Text after the last space, or the whole string when there is none.
    private String lastWord(String text) {
        int lastIndexOf = text.lastIndexOf(32);
        if (lastIndexOf != -1) {
            lastIndexOf++;
            text = text.substring(lastIndexOf);
        }
        return text;
    }

    /**
     * The walls are refreshed before highlighting, and the layout is requested after the status
     * change so the long-tap state is shown.
     */
    private void startWaitingLongTap(WallView wallView) {
        refreshWalls(wallStore.getWalls(), false);
        highlightWallView(wallView, true);
        wallView.setStatusView(WallView.Status.WAIT_LONG_TAP);
        requestLayout();
    }

    public static boolean isSameWall(WallSegment first, WallSegment second) {
        return second.getUniqueId() == first.getUniqueId();
    }

    // Text before the last space, or the whole string when there is none.
    private String withoutLastWord(String text) {
        int lastIndexOf = text.lastIndexOf(32);
        return lastIndexOf != -1 ? text.substring(0, lastIndexOf) : text;
    }

    // Gathers end points of other walls that lie in the visible area (or are joined to this wall)
    // and hands them to the wall as snap candidates; the list is built once and reused.
    private void collectSnapPoints(WallSegment wallSegment, MarkerType markerType) {
        // The list is only filled while empty, so later calls return the earlier candidates even
        // for another wall or marker until something else empties it.
        if (joinedWalls.isEmpty()) {
            // The visible area is the smaller of screen and view, in model units. For example,
            // with a 1080 screen, a 1200 view and scale 2, the width is 540, so the zone spans
            // centerX/2 ± 270.
            double visibleWidth = (getScreenWidth() > getWidth() ? getWidth() : getScreenWidth()) / scale;
            float visibleHeightPx = getScreenHeight() > getHeight() ? getHeight() : getScreenHeight();
            double halfWidth = visibleWidth / 2.0;
            double zoneLeft = centerX / scale - halfWidth;
            double halfHeight = visibleHeightPx / scale / 2.0;
            double zoneTop = centerY / scale - halfHeight;
            double zoneRight = centerX / scale + halfWidth;
            double zoneBottom = centerY / scale + halfHeight;
            Point3 leftPoint;
            Point3 rightPoint;
            if (markerType == MarkerType.FIRST) {
                leftPoint = wallSegment.getStart();
                rightPoint = wallSegment.getStart();
            } else {
                leftPoint = wallSegment.getEnd();
                rightPoint = wallSegment.getEnd();
            }
            // MIDDLE overrides the choice above and excludes both ends. FIRST excludes only the
            // start, and any other marker excludes only the end.
            if (markerType == MarkerType.MIDDLE) {
                leftPoint = wallSegment.getStart();
                rightPoint = wallSegment.getEnd();
            }
            // These are the walls joined to this one. Their ends count as candidates even outside
            // the visible zone.
            List walls = (List) wallSegment.getJoinedWalls().values().stream()
                    .flatMap(new WallFlattener())
                    .map(new ItemResultFunction())
                    .collect(Collectors.toList());
            for (int i = 0; i < getChildCount(); i++) {
                View view = getChildAt(i);
                if (view.getVisibility() != View.GONE && view instanceof WallView) {
                    WallSegment candidate = ((WallView) view).getWall();
                    if (candidate != null) {
                        // A wall never snaps to itself.
                        if (candidate.getUniqueId() == wallSegment.getUniqueId()) continue;
                        boolean inZone = (zoneLeft <= candidate.getStart().getX())
                                && (zoneRight >= candidate.getStart().getX())
                                && (zoneTop <= candidate.getStart().getY())
                                && (zoneBottom >= candidate.getStart().getY());
                        if (!inZone) {
                            inZone = walls.contains(candidate.getUniqueId());
                        }
                        // This skips the moved wall's own marker points and any point already
                        // collected, so each end point appears once.
                        if (inZone
                                && !candidate.getStart().equals(leftPoint)
                                && !candidate.getStart().equals(rightPoint)
                                && !joinedWalls.contains(candidate.getStart())) {
                            joinedWalls.add(candidate.getStart());
                        }

                        inZone = (zoneLeft <= candidate.getEnd().getX())
                                && (zoneRight >= candidate.getEnd().getX())
                                && (zoneTop <= candidate.getEnd().getY())
                                && (zoneBottom >= candidate.getEnd().getY());
                        if (!inZone) {
                            inZone = walls.contains(candidate.getUniqueId());
                        }
                        if (inZone
                                && !candidate.getEnd().equals(leftPoint)
                                && !candidate.getEnd().equals(rightPoint)
                                && !joinedWalls.contains(candidate.getEnd())) {
                            joinedWalls.add(candidate.getEnd());
                        }
                    }
                }
            }
        }
        // This runs even when the list was reused, so the wall always gets the current cached
        // candidates.
        wallSegment.setNeighbors(joinedWalls);
    }

    /**
     * NONE uses the full zone, WALL uses 70% and other obstacles 30%. An orientation other than
     * VERTICAL or HORIZONTAL gives 0.
     */
    private float computeZoneLimit(ObstacleType obstacleType, WallProperties.Orientation orientation) {
        float zoneRatio;
        if (obstacleType == ObstacleType.NONE) {
            zoneRatio = 1.0F;
        } else if (obstacleType == ObstacleType.WALL) {
            zoneRatio = 0.7F;
        } else {
            zoneRatio = 0.3F;
        }
        float zonePx;
        float dimension;
        float divisor;
        if (orientation == WallProperties.Orientation.VERTICAL) {
            zonePx = controller.getScaleZoneRatio() * getScaleZonePx() * scale;
            dimension = getPredictiveHeight();
            // For example, with getScaleZonePx() = 200, scale 2, dimension 1000 and zonePx 1500,
            // the divisor is 2.0, so a WALL gets 1000 / 2 * 0.7 / 2 = 175.
            divisor = GeometryUtils.roundToFloat(getScaleZonePx() / 100.0F, 6);
        } else if (orientation == WallProperties.Orientation.HORIZONTAL) {
            zonePx = controller.getScaleZonePx() * getScaleZonePx() * scale;
            dimension = getPredictiveWidth();
            divisor = GeometryUtils.roundToFloat(getScaleZonePx() / 100.0F, 6);
        } else {
            return 0.0F;
        }
        // the zone is limited to the available view dimension
        if (zonePx > dimension) {
            return dimension / scale * zoneRatio / divisor;
        }
        return zonePx / scale * zoneRatio / divisor;
    }
}
