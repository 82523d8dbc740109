/*
 * Hosts a floor plan editor as a ViewGroup whose children are WallView, MarkerView and
 * RouterDiagramView objects, sized in onMeasure from wall geometry times scale and placed in
 * onLayout. Marker drags arrive through handleWallEndTouch: each move snaps the dragged end and
 * rewrites the wall through updateWall and applyWallUpdate. On release, collectConnectedWalls
 * splits, merges and relinks touching walls, and joinWallWith saves them with WallPlanDatabase and
 * pushes a snapshot to the ListHistory. undo and redo2 rebuild the plan from those snapshots
 * through collectWalls. Per-wall join lists, the static cached marker points and the placement
 * cursor fields are state these paths share.
 */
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

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.Toast;

import com.lansatec.predictive.WallPlanDatabase.WallSnapshot;
import com.lansatec.predictive.WallProperties.Orientation;
import static com.lansatec.predictive.MaterialKinds.RACK;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

/**
 * Registers itself with the PredictiveLoader as a ModelListener, but onModelLoaded is empty. Model
 * coordinates are multiplied by scale to get pixels, and touch handlers divide by scale before any
 * geometry runs.
 */
public class WallEditorView extends ViewGroup implements PredictiveLoader.ModelListener {

    /**
     * SHOW means no wall has markers, MARKER means an active wall shows its markers. handleInput,
     * updateWallFromInfo and onSingleTap all return early in EDITE.
     */
    private enum EditMode {SHOW, EDITE, MARKER}

    /**
     * selectWallAt calls this with the first WallView under a tap, in model coordinates; the
     * constructor installs the controller's cache as the listener.
     */
    public static interface WallTapListener {void onWallTap(View view, float x, float y);}

    static Point3 firstScratchPoint = new Point3();
    static Point3 secondScratchPoint = new Point3();
    static Point3 thirdScratchPoint = new Point3();
    /**
     * Outline of the last wall that isPointInWallPath reported as hit.
     */
    private Path lastPath;
    /**
     * True between the first move and the release of a marker drag; getIsMarkerMoved exposes it.
     */
    private boolean dragging;
    /**
     * Template wall for createWallFromCopy; tryShiftWall swaps in a copy for the duration of its
     * call and restores the previous value afterwards.
     */
    private WallSegment selectedWall;
    /**
     * Wall view that dispatchDraw paints after all other children, set when markers are shown or a
     * tap selects a wall.
     */
    private WallView activeWallView;
    private WallTapListener wallTapListener;
    private final String mask;
    /**
     * Model-to-pixel factor; onMeasure multiplies footprint coordinates by it and the touch entry
     * points divide by it.
     */
    private float scale;
    private float maxScale;
    /**
     * -1 means the zone scale has not been read yet; getScaleZonePx queries the database until a
     * row is found and then caches the value.
     */
    private float scaleZonePx;
    private Point3 lastPoint;
    private Point3 anchorPoint;
    private WallMaterials materials;
    /**
     * When true, the next applyWallUpdate adds a fresh WallView for the updated wall before it
     * clears the flag.
     */
    private boolean dirty;
    /**
     * findSnapCandidates skips the wall with this id; it starts at -1.
     */
    private int editWallId;
    private ArrayList pendingWalls;
    private ArrayList removedWalls;
    /**
     * Despite the name this holds Point3 snap candidates (other walls' end points), built by
     * collectSnapPoints on the first move of a drag and emptied by clearWallHistory on release.
     */
    private ArrayList joinedWalls;
    private final float unsetValue;
    /**
     * View centre in pixels, set by setCenter (model value times scale) and shifted by setCenterX
     * and setCenterY.
     */
    private float centerX;
    private float centerY;
    /**
     * endX2 and endX form the placement cursor for the next new wall: computeWallEndpoints reads
     * the point (endX2, endX), so endX2 is the x and endX the y. clearEditing copies centerX and
     * centerY into them, and -1E07F marks them unset.
     */
    private float endX2;

    private float endX;
    /**
     * Material kind of the last wall placed through handleInput; switching to another kind resets
     * the placement cursor first.
     */
    private MaterialKinds dragMode;
    private Paint strokePaint;
    private EditMode mode;
    /**
     * Position of a secondary pointer minus the parent's scroll, written by onInterceptTouchEvent
     * during multi-touch.
     */
    private Point downPoint;
    /**
     * Set when a marker is released while another marker of the same wall is still actively
     * tapped; the next release then processes the wall as a MIDDLE move, and isLocked reports it.
     */
    private boolean hasPendingTap;
    /**
     * Guarded by synchronized(this) in the caption accessors.
     */
    private ArrayList captionRects;
    /**
     * Maps a MarkerType to the touch point at which that dragged end last had no joined walls;
     * isEndSnapped holds the end still while the finger stays within 16dp of it.
     */
    private Map attachPoints;
    private boolean modified;
    private Context context;
    private Activity activity;
    private PredictiveLoader controller;

    /**
     * Null until setWallItems runs; canStep and hasWallSet check for that, while the drag, undo
     * and redo paths dereference it directly.
     */
    private ListHistory editHistory;


    /**
     * Last accepted position of each marker, used by cacheChangedPoint to drop repeated move
     * events. Being static, all instances share them.
     */
    static Point3 cachedMiddlePoint = new Point3();
    static Point3 cachedFirstPoint = new Point3();
    static Point3 cachedSecondPoint = new Point3();

    private float scaledSpacingDp;
    private ArrayList<WallView> wallHistory;
    private float distanceTo;
    private Point3 lPoint;

    private Point3 anchorPointB;


    static Point3 ORIGIN = new Point3();
    private boolean lineMode;

    /**
     * All fields get defaults first. Only when both controller and activity are non-null are
     * context, activity and controller stored, the listener registered and the paint set up;
     * otherwise those fields stay null.
     */
    public WallEditorView(Context context, PredictiveLoader controller, Activity activity) {
        super(context);
        mask = "***";
        scale = 1.0F;
        maxScale = 40.0F;
        scaleZonePx = -1.0F;
        lastPoint = null;
        anchorPoint = null;
        materials = null;
        dirty = false;
        editWallId = -1;
        pendingWalls = new ArrayList<>();
        removedWalls = new ArrayList<>();
        joinedWalls = new ArrayList<>();
        unsetValue = -1E07F;
        centerX = -1E07F;
        centerY = -1E07F;
        endX2 = -1E07F;
        endX = -1E07F;
        dragMode = MaterialKinds.NONE;
        strokePaint = new Paint();
        EditMode initialMode = mode = EditMode.SHOW;
        downPoint = new Point();
        hasPendingTap = false;
        captionRects = new ArrayList<>();
        attachPoints = new HashMap<>();
        modified = false;
        if (controller != null && activity != null) {
            this.context = context;
            this.activity = activity;
            setClipChildren(false);
            this.controller = controller;
            // From here on the loader can call onModelLoaded on this view.
            controller.addListener(this);
            setWallTapListener(this.controller.getCache());
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(-12303292);
            // setScaleZonePx writes scale, not scaleZonePx; with false no layout is requested, so
            // scale simply stays 1.0.
            setScaleZonePx(scale, false);
            mode = initialMode;
        }
    }

    /**
     * Walls count as the same when getUniqueId matches, not by object identity; all the static id
     * helpers in this class use that rule.
     */
    public static boolean isDifferentWall(WallSegment first, WallSegment second) {
        return second.getUniqueId() != first.getUniqueId();
    }

    // Text after the last space, or the whole string when there is none.
    private String lastWord(String text) {
        // 32 is the space character. "Wall 3" gives "3", and "Wall" with no space comes back
        // unchanged.
        int lastIndexOf = text.lastIndexOf(32);
        if (lastIndexOf != -1) {
            lastIndexOf++;
            text = text.substring(lastIndexOf);
        }
        return text;
    }

    /**
     * collectWalls with the current history list hides every wall and reshows and restores only
     * those in the snapshot, so any unsaved geometry reverts. The wall's markers then get fresh
     * initial positions and join flags, and the view waits for a long tap.
     */
    private void startWaitingLongTap(WallView wallView) {
        collectWalls(editHistory.currentList(), false);
        setWallViewSelected(wallView, true);
        wallView.setStatusView(WallView.TouchStatus.WAIT_LONG_TAP);
        requestLayout();
    }

    public static boolean isSameWall(WallSegment first, WallSegment second) {
        return second.getUniqueId() == first.getUniqueId();
    }

    // Text before the last space, or the whole string when there is none.
    private String withoutLastWord(String text) {
        // "Inner Wall 12" gives "Inner Wall"; a name without a space is returned whole.
        int lastIndexOf = text.lastIndexOf(32);
        return lastIndexOf != -1 ? text.substring(0, lastIndexOf) : text;
    }

    // Gathers end points of other walls that lie in the visible area (or are joined to this wall)
    // and hands them to the wall as snap candidates; the list is built once and reused.
    private void collectSnapPoints(WallSegment wallSegment, MarkerType markerType) {
        // The visible zone is min(screen, view) size divided by scale, centred on centerX/scale
        // and centerY/scale. Example: screen width 1080, view width 2000, scale 2, centerX 1000
        // gives width 540, zoneLeft 230 and zoneRight 770.
        if (joinedWalls.isEmpty()) {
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
            // Points excluded from the candidates: for FIRST the start, for SECOND or NOMARKER the
            // end, for MIDDLE both ends.
            if (markerType == MarkerType.FIRST) {
                leftPoint = wallSegment.getStart();
                rightPoint = wallSegment.getStart();
            } else {
                leftPoint = wallSegment.getEnd();
                rightPoint = wallSegment.getEnd();
            }
            if (markerType == MarkerType.MIDDLE) {
                leftPoint = wallSegment.getStart();
                rightPoint = wallSegment.getEnd();
            }
            // Ids of every wall joined to this one at any point; their end points are kept even
            // when they lie outside the visible zone.
            List walls = (List) wallSegment.getJoinedWalls().values().stream()
                    .flatMap(new WallFlattener())
                    .map(new ItemResultFunction())
                    .collect(Collectors.toList());
            for (int i = 0; i < getChildCount(); i++) {
                View view = getChildAt(i);
                if (view.getVisibility() != View.GONE && view instanceof WallView) {
                    WallSegment candidate = ((WallView) view).getWall();
                    if (candidate != null) {
                        // The dragged wall never snaps to its own ends.
                        if (candidate.getUniqueId() == wallSegment.getUniqueId()) continue;
                        boolean inZone = (zoneLeft <= candidate.getStart().getX())
                                && (zoneRight >= candidate.getStart().getX())
                                && (zoneTop <= candidate.getStart().getY())
                                && (zoneBottom >= candidate.getStart().getY());
                        if (!inZone) {
                            inZone = walls.contains(candidate.getUniqueId());
                        }
                        // A start point is added once, and only when it is not one of the dragged
                        // wall's own excluded ends.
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
        // Runs on every call, so a drag keeps handing the same cached list to the wall.
        wallSegment.setNeighbors(joinedWalls);
    }

    /**
     * Returns the default wall length, in the units of WallProperties.height, that fits the zone
     * for an orientation. The ratio is 1 for NONE, 0.7 for WALL and 0.3 for any other kind, and
     * any orientation other than VERTICAL or HORIZONTAL gives 0.
     */
    private float computeZoneLimit(MaterialKinds obstacleType, WallProperties.Orientation orientation) {
        float zoneRatio;
        if (obstacleType == MaterialKinds.NONE) {
            zoneRatio = 1.0F;
        } else if (obstacleType == MaterialKinds.WALL) {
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
            // Dividing by scaleZonePx/100 turns pixels into height units. With scaleZonePx 200 the
            // divisor is 2, so 800 px of available dimension at scale 1 for a WALL gives 800*0.7/2
            // = 280.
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

    /**
     * Settles the dragged wall against the plan after a release. classifyWallJoin yields a code 0
     * to 11, and each branch below splits, stretches, merges or rejoins walls for that case,
     * recursing into walls the change reaches. The returned walls are the ones the caller saves
     * with the dragged wall; any exception is logged and gives an empty list.
     */
    private ArrayList<WallSegment> collectConnectedWalls(WallSegment ws, MarkerType nowType){
    ArrayList<WallSegment> points = new ArrayList<>(2);
    try {
        // Codes: 0 nothing found, 1 whole wall inside another, 2 or 3 start or end inside another
        // wall, 4 shared ends or overlap, 5 duplicate wall, 6 perpendicular walls ending on it, 7,
        // 8, 10 and 11 curved/straight overlaps, 9 a perpendicular wall ending on it.
        int wallTopologySituation = classifyWallJoin(ws, nowType);

        if (wallTopologySituation == 0 && ws.getJoinedWalls() != null){
            // When the history snapshot says the dragged end had known neighbours, the wall is
            // re-applied at its end and classified again.
            if(nowType == MarkerType.FIRST || nowType == MarkerType.SECOND){
                WallPlanDatabase.WallSnapshot wallInEditor = editHistory.findItemById(ws.getUniqueId());
                if(wallInEditor != null && ((wallInEditor.startNeighborsKnown && nowType == MarkerType.FIRST) || (nowType == MarkerType.SECOND && wallInEditor.endNeighborsKnown))) {
                    attachWallToPoint(ws, ws.getEnd(), true);
                    wallTopologySituation = classifyWallJoin(ws, nowType);
                }
            }else if(nowType == MarkerType.MIDDLE){
                updateWall(ws, ws.getMidpoint(), true, nowType, true);
                if (ws.getJoinedWalls() != null && ws.getJoinedWalls().get(ws.getEnd()) != null) {
                    for (Integer id : (List<Integer>) ((ArrayList) ws.getJoinedWalls().get(ws.getEnd())).stream().filter(new TargetComparePredicate(ws)).map(new ItemResultFunction()).collect(Collectors.toList())) {
                        WallSegment wallWithSamePoint = getWallById(id);
                        if(classifyWallJoin(wallWithSamePoint, MarkerType.SECOND) == 4) {
                            points.addAll(collectConnectedWalls(wallWithSamePoint, MarkerType.SECOND));
                        }
                    }
                    if (ws.getJoinedWalls().get(ws.getStart()) != null)
                    for (Integer id : (List<Integer>) ((ArrayList) ws.getJoinedWalls().get(ws.getStart())).stream().filter(new TargetComparePredicate(ws)).map(new ItemResultFunction()).collect(Collectors.toList())) {
                        WallSegment wallWithSamePoint = getWallById(id);
                        if(classifyWallJoin(wallWithSamePoint, MarkerType.FIRST) == 4) {
                            points.addAll(collectConnectedWalls(wallWithSamePoint, MarkerType.FIRST));
                        }
                    }
                }
            }
        }
        WallSegment wallWithNearPoint = null;
        // Code 1: the dragged wall lies inside a longer wall, which is cut in two around it.
        // Example: other wall (0,0)-(100,0), dragged (40,0)-(60,0). The start distance 40 is not
        // above the end distance 60, so the else branch shortens the other wall to (0,0)-(40,0)
        // and adds a piece (60,0)-(100,0).
        if(wallTopologySituation == 1){
            WallSegment newWallSegment = findWallAtPoint(ws, new Point3(), new Point3(), nowType);
            WallSegment oldWallSegment = ws;

            Point3 curWallPointStart = null;
            Point3 curWallPointEnd = null;
            Point3 wallPointStart = oldWallSegment.getStart();
            Point3 wallPointEnd = oldWallSegment.getEnd();
            // Picks which end of the dragged wall the shortened wall now ends at: the one nearer
            // to its start.
            if(GeometryUtils.distanceBetween(newWallSegment.getStart(), wallPointStart) > GeometryUtils.distanceBetween(newWallSegment.getStart(), wallPointEnd)){
                curWallPointStart = new Point3(newWallSegment.getEnd().getX(), newWallSegment.getEnd().getY());
                Point3 intersectionPoint = wallPointEnd;
                curWallPointEnd = new Point3(curWallPointStart.getX(), curWallPointStart.getY());
                WallSegment wall = oldWallSegment;

                // Returns without changes when isNearlyOne holds for either distance, which this
                // class treats as points that coincide.
                if(GeometryUtils.isNearlyOne((float)GeometryUtils.distanceBetween(wallPointStart, curWallPointEnd), getScaleZonePx()) || GeometryUtils.isNearlyOne((float)GeometryUtils.distanceBetween(newWallSegment.getStart(), intersectionPoint), getScaleZonePx())){
                    return points;
                }

                // The shortened wall and the dragged wall are joined both ways at the shared
                // point, and the shortened wall takes that point's id so the database sees one
                // node.
                newWallSegment.setEndpointsXY(newWallSegment.getStart().getX(), newWallSegment.getStart().getY(), intersectionPoint.getX(), intersectionPoint.getY());
                newWallSegment.joinWall(intersectionPoint, wall);
                newWallSegment.setEndPointId(wall.getEndPointId());
                wall.joinWall(intersectionPoint, newWallSegment);
            }else{
                curWallPointStart = new Point3(newWallSegment.getEnd().getX(), newWallSegment.getEnd().getY());
                curWallPointEnd = new Point3(curWallPointStart.getX(), curWallPointStart.getY());
                if(GeometryUtils.isNearlyOne((float)GeometryUtils.distanceBetween(wallPointEnd, curWallPointEnd), getScaleZonePx()) || GeometryUtils.isNearlyOne((float)GeometryUtils.distanceBetween(newWallSegment.getStart(), wallPointStart), getScaleZonePx())){
                    return points;
                }

                newWallSegment.setEndpointsXY(newWallSegment.getStart().getX(), newWallSegment.getStart().getY(), wallPointStart.getX(), wallPointStart.getY());
                newWallSegment.joinWall(wallPointStart, oldWallSegment);
                newWallSegment.setEndPointId(oldWallSegment.getStartPointId());
                oldWallSegment.joinWall(wallPointStart, newWallSegment);
                // After this the new piece runs from the dragged wall's far end to the old end of
                // the cut wall.
                wallPointStart = wallPointEnd;
            }
            // makeCopyName with false appends " 2" to the cut wall's name.
            newWallSegment.setDisplayName(makeCopyName(newWallSegment, false));
            attachWallToPoint(newWallSegment, newWallSegment.getEnd(), true);

            points.add(newWallSegment);

            WallProperties wallProperties = new WallProperties();
            wallProperties.type = newWallSegment.getType();
            if(newWallSegment.getMaterial() instanceof WallMaterials.CustomMaterial){
                wallProperties.material = WallMaterials.toCustomMaterial(newWallSegment.getMaterial());
            }else{
                wallProperties.material = newWallSegment.getMaterial();
            }
            // Thickness in the same hundredths of scaleZonePx that computeWallEndpoints reads from
            // offsetStart.
            wallProperties.offsetStart = newWallSegment.getWidth()/getScaleZonePx()*100f;
            WallSegment addcurrentWallSegment = new WallSegment(wallPointStart, curWallPointEnd, wallProperties, getScaleZonePx());
            // makeCopyName with true picks the next free numbered name after the original's
            // number.
            addcurrentWallSegment.setDisplayName(makeCopyName(newWallSegment, true));
            addWallView(new WallView(context, addcurrentWallSegment, false, controller));

            // The new piece is joined to the dragged wall at whichever end they share, and copies
            // that end's point id.
            if(oldWallSegment.getStart().equals(addcurrentWallSegment.getStart()) || oldWallSegment.getStart().equals(addcurrentWallSegment.getEnd())){
                addcurrentWallSegment.joinWall(oldWallSegment.getStart() , oldWallSegment);
                if(oldWallSegment.getStart().equals(addcurrentWallSegment.getStart())){
                    addcurrentWallSegment.setStartPointId(oldWallSegment.getStartPointId());
                }else{
                    addcurrentWallSegment.setEndPointId(oldWallSegment.getStartPointId());
                }
                oldWallSegment.joinWall(oldWallSegment.getStart(), addcurrentWallSegment);
            }else {
                if (oldWallSegment.getEnd().equals(addcurrentWallSegment.getStart()) || oldWallSegment.getEnd().equals(addcurrentWallSegment.getEnd())) {
                    addcurrentWallSegment.joinWall(oldWallSegment.getEnd(), oldWallSegment);
                    if (oldWallSegment.getEnd().equals(addcurrentWallSegment.getStart())) {
                        addcurrentWallSegment.setStartPointId(oldWallSegment.getEndPointId());
                    }else {
                        addcurrentWallSegment.setEndPointId(oldWallSegment.getEndPointId());
                    }

                    oldWallSegment.joinWall(oldWallSegment.getEnd(), addcurrentWallSegment);
                }
            }

            // NOMARKER moves only the piece's end and refreshes its joins and shape.
            updateWall(addcurrentWallSegment, curWallPointEnd, false, MarkerType.NOMARKER, true);
            points.add(addcurrentWallSegment);

            // Walls joined at the piece's ends drop stale references to the cut wall, unless that
            // point is still one of its ends.
            removeWallFromNeighbors(addcurrentWallSegment, newWallSegment);
        }
        // Code 2: the start lies inside another straight wall. snapToNearestWall moves the copied
        // start onto it and returns that wall.
        if(wallTopologySituation == 2){
            WallSegment nearestWallSegment = snapToNearestWall(ws, new Point3(ws.getStart().getX(), ws.getStart().getY()));
            wallWithNearPoint = nearestWallSegment;
            if(nearestWallSegment != null){
                WallSegment oldWallSegment = ws;
                WallSegment newWallSegment = nearestWallSegment;

                Point3 curWallPointEnd = new Point3(newWallSegment.getEnd().getX(), newWallSegment.getEnd().getY());
                long wallPointEndId = newWallSegment.getEndPointId();
                boolean isConnectedNew = newWallSegment.getJoinedWalls() != null && newWallSegment.getJoinedWalls().get(newWallSegment.getEnd()) != null;
                // If that wall already ends at the dragged start, only its end is re-applied
                // there.
                if(!oldWallSegment.getStart().equals(curWallPointEnd)){

                    // Collinear case: the other wall already touches the dragged wall's end, so it
                    // is re-anchored at the dragged start and its join moves from the dragged end
                    // to the dragged start.
                    if(newWallSegment.getAngle() == oldWallSegment.getAngle() && (newWallSegment.getStart().equals(oldWallSegment.getEnd()) || newWallSegment.getEnd().equals(oldWallSegment.getEnd()))){
                        Point3 wallPointStart = new Point3(oldWallSegment.getStart().getX(), oldWallSegment.getStart().getY());
                        if(newWallSegment.getStart().equals(oldWallSegment.getEnd())) {
                            curWallPointEnd = new Point3(newWallSegment.getStart().getX(), newWallSegment.getStart().getY());
                            newWallSegment.setEndpointsXY(wallPointStart.getX(), wallPointStart.getY(), newWallSegment.getEnd().getX(), newWallSegment.getEnd().getY());
                            newWallSegment.setStartPointId(oldWallSegment.getStartPointId());
                        } else{
                            curWallPointEnd = new Point3(newWallSegment.getEnd().getX(), newWallSegment.getEnd().getY());
                            newWallSegment.setEndpointsXY(newWallSegment.getStart().getX(), newWallSegment.getStart().getY(), wallPointStart.getX(), wallPointStart.getY());
                            newWallSegment.setEndPointId(oldWallSegment.getStartPointId());
                        }
                        newWallSegment.unjoinWall(curWallPointEnd, oldWallSegment);
                        oldWallSegment.unjoinWall(curWallPointEnd, newWallSegment);

                        newWallSegment.joinWall(wallPointStart, oldWallSegment);
                        oldWallSegment.joinWall(wallPointStart, newWallSegment);

                        attachWallToPoint(newWallSegment, newWallSegment.getEnd(), true);
                        points.add(newWallSegment);
                    }else{
                        // Otherwise the other wall is shortened to end at the dragged start, and a
                        // new piece later covers the rest of its old length.
                        newWallSegment.setEndpointsXY(newWallSegment.getStart().getX(), newWallSegment.getStart().getY(), oldWallSegment.getStart().getX(), oldWallSegment.getStart().getY());
                        newWallSegment.joinWall(oldWallSegment.getStart(), oldWallSegment);
                        newWallSegment.setEndPointId(oldWallSegment.getStartPointId());
                        oldWallSegment.joinWall(oldWallSegment.getStart(), newWallSegment);

                        oldWallSegment.removeDanglingJoins();
                        newWallSegment.removeDanglingJoins();

                        attachWallToPoint(newWallSegment, newWallSegment.getEnd(), true);
                        newWallSegment.setDisplayName(makeCopyName(newWallSegment, false));
                        points.add(newWallSegment);

                        WallProperties wallProperties = new WallProperties();
                        wallProperties.type = newWallSegment.getType();
                        if(newWallSegment.getMaterial() instanceof WallMaterials.CustomMaterial){
                            wallProperties.material = WallMaterials.toCustomMaterial(newWallSegment.getMaterial());
                        }else{
                            wallProperties.material = newWallSegment.getMaterial();
                        }
                        wallProperties.offsetStart = newWallSegment.getWidth()/getScaleZonePx()*100f;
                        if(!oldWallSegment.getStart().equals(curWallPointEnd)) {
                            // The piece is skipped when the dragged start already equals the other
                            // wall's old end, and it is not added when isNearlyOne flags its
                            // length.
                            WallSegment addNewWallSegment = new WallSegment(oldWallSegment.getStart(), curWallPointEnd, wallProperties, getScaleZonePx());
                            addNewWallSegment.setDisplayName(makeCopyName(newWallSegment, true));
                            if(!GeometryUtils.isNearlyOne((float)GeometryUtils.distanceBetween(addNewWallSegment.getStart(), addNewWallSegment.getEnd()), getScaleZonePx())){
                                addWallView(new WallView(context, addNewWallSegment, false, controller));
                                if(addNewWallSegment.getStart().equals(oldWallSegment.getStart())){
                                    addNewWallSegment.joinWall(addNewWallSegment.getStart(), oldWallSegment);
                                    oldWallSegment.joinWall(oldWallSegment.getStart(), addNewWallSegment);
                                    // The join list is copied because removeDanglingJoins may
                                    // change the list being read.
                                    ArrayList connectedWalls = new ArrayList<>((Collection) oldWallSegment.getJoinedWalls().get(oldWallSegment.getStart()));
                                    for(Object addItem : connectedWalls){
                                        ((WallSegment)addItem).removeDanglingJoins();
                                    }
                                    addNewWallSegment.setStartPointId(oldWallSegment.getStartPointId());
                                    // The piece inherits the dragged start's id at its start and
                                    // the cut wall's old end id at its end, keeping both database
                                    // nodes.
                                    addNewWallSegment.setEndPointId(wallPointEndId);
                                }

                                // Every wall at the dragged start, except the dragged wall as
                                // partner, is joined to every other wall there so the node's join
                                // lists agree.
                                for(Object addItem : ((ArrayList) oldWallSegment.getJoinedWalls().get(oldWallSegment.getStart()))) {
                                    WallSegment assentWallSegment = (WallSegment) addItem;
                                    for(Object innerAddItem : ((ArrayList) oldWallSegment.getJoinedWalls().get(oldWallSegment.getStart()))) {
                                        WallSegment endwallWallSegment = (WallSegment) innerAddItem;
                                        if((assentWallSegment.getUniqueId() != endwallWallSegment.getUniqueId()) && (endwallWallSegment.getUniqueId() != oldWallSegment.getUniqueId())) {
                                            assentWallSegment.joinWall(oldWallSegment.getStart(), endwallWallSegment);
                                        }
                                    }
                                }
                                // isConnectedNew says whether the cut wall's old end had joins,
                                // which decides whether the piece may snap there.
                                attachWallToPoint(addNewWallSegment, addNewWallSegment.getEnd(), isConnectedNew);
                                points.add(addNewWallSegment);
                                removeWallFromNeighbors(addNewWallSegment, newWallSegment);
                                WallSegment jWallSegment = null;
                                // If the piece or the shortened wall duplicates another wall (code
                                // 5), the duplicate is resolved recursively; a duplicated piece is
                                // first dropped from the result.
                                if(classifyWallJoin(addNewWallSegment, MarkerType.FIRST) == 5){
                                    points.remove(addNewWallSegment);
                                    jWallSegment = findJoinableWall(addNewWallSegment);
                                }else if(classifyWallJoin(newWallSegment, MarkerType.FIRST) == 5){
                                    jWallSegment = findJoinableWall(newWallSegment);
                                }
                                if(jWallSegment != null){
                                    points.addAll(collectConnectedWalls(jWallSegment, MarkerType.FIRST));
                                }
                            }
                        }
                    }
                }else{
                    attachWallToPoint(newWallSegment, ws.getStart(), true);
                }
            }
            // A middle drag can also land the other end on a wall. An end point lying on a wall
            // within 0.001 is handled as SECOND; otherwise the start is handled as FIRST when it
            // still classifies as non-zero.
            if(nearestWallSegment != null && nowType == MarkerType.MIDDLE){
                GeometryUtils.ProjectionResult projectionResult = findNearestProjection(ws, ws.getEnd());
                if(projectionResult != null && projectionResult.getDistance() <= 0.001f) {
                    points.addAll(collectConnectedWalls(ws, MarkerType.SECOND));
                }else if(classifyWallJoin(ws, MarkerType.FIRST) != 0){
                    points.addAll(collectConnectedWalls(ws, MarkerType.FIRST));
                }
            }
        }
        // Code 3 mirrors code 2 for the dragged wall's end.
        if(wallTopologySituation == 3){
            WallSegment nearestWallSegment = snapToNearestWall(ws, new Point3(ws.getEnd().getX(), ws.getEnd().getY()));
            wallWithNearPoint = nearestWallSegment;
            if(nearestWallSegment != null){
                WallSegment oldWallSegment = ws;
                WallSegment newWallSegment = nearestWallSegment;

                Point3 curWallPointEnd = new Point3(newWallSegment.getEnd().getX(), newWallSegment.getEnd().getY());
                long wallPointEndId = newWallSegment.getEndPointId();
                boolean isConnectedNew = newWallSegment.getJoinedWalls() != null && newWallSegment.getJoinedWalls().get(newWallSegment.getEnd()) != null;
                if(!oldWallSegment.getEnd().equals(curWallPointEnd)) {

                    if(newWallSegment.getAngle() == oldWallSegment.getAngle() && (newWallSegment.getStart().equals(oldWallSegment.getStart()) || newWallSegment.getEnd().equals(oldWallSegment.getStart()))){
                        Point3 wallPointStart = new Point3(oldWallSegment.getEnd().getX(), oldWallSegment.getEnd().getY());
                        if(newWallSegment.getStart().equals(oldWallSegment.getStart())) {
                            curWallPointEnd = new Point3(newWallSegment.getStart().getX(), newWallSegment.getStart().getY());
                            newWallSegment.setEndpointsXY(wallPointStart.getX(), wallPointStart.getY(), newWallSegment.getEnd().getX(), newWallSegment.getEnd().getY());
                            newWallSegment.setStartPointId(oldWallSegment.getEndPointId());
                        } else{
                            curWallPointEnd = new Point3(newWallSegment.getEnd().getX(), newWallSegment.getEnd().getY());
                            newWallSegment.setEndpointsXY(newWallSegment.getStart().getX(), newWallSegment.getStart().getY(), wallPointStart.getX(), wallPointStart.getY());
                            newWallSegment.setEndPointId(oldWallSegment.getEndPointId());
                        }
                        newWallSegment.unjoinWall(curWallPointEnd, oldWallSegment);
                        oldWallSegment.unjoinWall(curWallPointEnd, newWallSegment);

                        newWallSegment.joinWall(wallPointStart, oldWallSegment);
                        oldWallSegment.joinWall(wallPointStart, newWallSegment);

                        attachWallToPoint(newWallSegment, newWallSegment.getEnd(), true);
                        points.add(newWallSegment);
                    }else{
                        newWallSegment.setEndpointsXY(newWallSegment.getStart().getX(), newWallSegment.getStart().getY(), oldWallSegment.getEnd().getX(), oldWallSegment.getEnd().getY());
                        newWallSegment.joinWall(oldWallSegment.getEnd(), oldWallSegment);
                        newWallSegment.setEndPointId(oldWallSegment.getEndPointId());
                        oldWallSegment.joinWall(oldWallSegment.getEnd(), newWallSegment);

                        oldWallSegment.removeDanglingJoins();
                        newWallSegment.removeDanglingJoins();

                        attachWallToPoint(newWallSegment, oldWallSegment.getEnd(), true);
                        newWallSegment.setDisplayName(makeCopyName(newWallSegment, false));
                        points.add(newWallSegment);

                        WallProperties wallProperties = new WallProperties();
                        wallProperties.type = newWallSegment.getType();
                        if(newWallSegment.getMaterial() instanceof WallMaterials.CustomMaterial){
                            wallProperties.material = WallMaterials.toCustomMaterial(newWallSegment.getMaterial());
                        }else{
                            wallProperties.material = newWallSegment.getMaterial();
                        }
                        wallProperties.offsetStart = newWallSegment.getWidth()/getScaleZonePx()*100f;
                        if(!oldWallSegment.getEnd().equals(curWallPointEnd)) {
                            WallSegment addNewWallSegment = new WallSegment(oldWallSegment.getEnd(), curWallPointEnd, wallProperties, getScaleZonePx());
                            addNewWallSegment.setDisplayName(makeCopyName(newWallSegment, true));
                            if(!GeometryUtils.isNearlyOne((float)GeometryUtils.distanceBetween(addNewWallSegment.getStart(), addNewWallSegment.getEnd()), getScaleZonePx())){
                                addWallView(new WallView(context, addNewWallSegment, false, controller));
                                if(addNewWallSegment.getStart().equals(oldWallSegment.getEnd())){
                                    addNewWallSegment.joinWall(oldWallSegment.getEnd(), oldWallSegment);
                                    oldWallSegment.joinWall(oldWallSegment.getEnd(), addNewWallSegment);
                                    ArrayList connectedWalls = new ArrayList<>((Collection) oldWallSegment.getJoinedWalls().get(oldWallSegment.getEnd()));
                                    for(Object addItem : connectedWalls){
                                        ((WallSegment)addItem).removeDanglingJoins();
                                    }
                                    addNewWallSegment.setStartPointId(oldWallSegment.getEndPointId());
                                    addNewWallSegment.setEndPointId(wallPointEndId);
                                }

                                for(Object addItem : ((ArrayList) oldWallSegment.getJoinedWalls().get(oldWallSegment.getEnd()))) {
                                    WallSegment assentWallSegment = (WallSegment) addItem;
                                    for(Object innerAddItem : ((ArrayList) oldWallSegment.getJoinedWalls().get(oldWallSegment.getEnd()))) {
                                        WallSegment endwallWallSegment = (WallSegment) innerAddItem;
                                        if((assentWallSegment.getUniqueId() != endwallWallSegment.getUniqueId()) && (endwallWallSegment.getUniqueId() != oldWallSegment.getUniqueId())) {
                                            assentWallSegment.joinWall(oldWallSegment.getEnd(), endwallWallSegment);
                                        }
                                    }
                                }

                                attachWallToPoint(addNewWallSegment, addNewWallSegment.getEnd(), isConnectedNew);
                                points.add(addNewWallSegment);
                                removeWallFromNeighbors(addNewWallSegment, newWallSegment);
                                WallSegment jWallSegment = null;
                                if(classifyWallJoin(addNewWallSegment, MarkerType.SECOND) == 5){
                                    points.remove(addNewWallSegment);
                                    jWallSegment = findJoinableWall(addNewWallSegment);
                                }else if(classifyWallJoin(newWallSegment, MarkerType.SECOND) == 5){
                                    jWallSegment = findJoinableWall(newWallSegment);
                                }
                                if(jWallSegment != null){
                                    points.addAll(collectConnectedWalls(jWallSegment, MarkerType.SECOND));
                                }
                            }
                        }
                    }
                }else{
                    attachWallToPoint(newWallSegment, ws.getEnd(), true);
                }
            }
            if(nearestWallSegment != null && nowType == MarkerType.MIDDLE){
                GeometryUtils.ProjectionResult projectionResult = findNearestProjection(ws, ws.getStart());
                if(projectionResult != null && projectionResult.getDistance() <= 0.001f) {
                    points.addAll(collectConnectedWalls(ws, MarkerType.FIRST));
                }else if(classifyWallJoin(ws, MarkerType.SECOND) != 0){
                    points.addAll(collectConnectedWalls(ws, MarkerType.SECOND));
                }
            }
        }
        // Code 4: the first wall sharing both ends with the dragged one, or lying on it, drops
        // stale references to the dragged wall from its joined walls.
        if(wallTopologySituation == 4){
            for(Object item : collectConnectedWalls2(ws)){
                WallSegment wallSegment = (WallSegment) item;
                if (wallSegment.getUniqueId() != ws.getUniqueId()) {
                    removeWallFromNeighbors(wallSegment, ws);
                    wallWithNearPoint = wallSegment;
                    break;
                }
            }
        }
        WallSegment jWall = null;
        // Code 5: a duplicate wall is deleted from the database, unjoined and hidden. The dragged
        // wall is then re-applied at each of the duplicate's ends so it takes over its joins.
        if(wallTopologySituation == 5){
            jWall = findJoinableWall(ws);
            if(jWall != null) {
                Point3 jWallP1 = new Point3(jWall.getStart().getX(), jWall.getStart().getY());
                Point3 jWallP2 = new Point3(jWall.getEnd().getX(), jWall.getEnd().getY());

                WallPlanDatabase wallsDeletedDB = new WallPlanDatabase(controller.getHost());
                ArrayList<WallSegment> wallsToDelDB = new ArrayList<>(Arrays.asList(jWall));
                if(wallsDeletedDB.deleteWalls(wallsToDelDB, controller.getGridColumns())) {
                    refreshWalls(new ArrayList<>(Arrays.asList(jWall)), null, false);
                    findWallViewById(jWall.getUniqueId()).setVisibility(8);
                }
                Point3 epRemove = jWallP2;
                Point3 epKeep  = jWallP1;
                // Pairs ends by distance. If the duplicate's first end is nearer to the dragged
                // end, that end goes to the dragged start and the other to the dragged end.
                if(GeometryUtils.distanceBetween(jWallP1, ws.getStart()) > GeometryUtils.distanceBetween(jWallP1, ws.getEnd())) {
                    epRemove = jWallP1;
                    epKeep = jWallP2;
                }
                updateWall(ws, epKeep,ws.getJoinedWalls() != null && ws.getJoinedWalls().get(ws.getStart()) != null && !((ArrayList)ws.getJoinedWalls().get(ws.getStart())).isEmpty(), MarkerType.FIRST, true);
                updateWall(ws, epRemove,ws.getJoinedWalls() != null && ws.getJoinedWalls().get(ws.getEnd()) != null && !((ArrayList)ws.getJoinedWalls().get(ws.getEnd())).isEmpty(), MarkerType.SECOND, true);
            }
        }
        // Code 6: walls crossing at a right angle with one end on the dragged wall are each
        // processed with the marker for that end, unless already in the result.
        if(wallTopologySituation == 6){
            Map<WallSegment, MarkerType> pendingList = new HashMap<>();
            for(WallSegment wallSegment : (List<WallSegment>) findCrossingWalls(ws)){
                WallSegment el = (WallSegment) points.stream().filter(new SameIdFilter(wallSegment)).findAny().orElse(null);
                if(el != null){
                    continue;
                }

                boolean isFirst = ws.isPointOnWall(wallSegment.getStart().getX(), wallSegment.getStart().getY());
                boolean isSecond = ws.isPointOnWall(wallSegment.getEnd().getX(), wallSegment.getEnd().getY());

                // A wall whose start and end both lie on the dragged wall is recorded under FIRST
                // only.
                if(isFirst){
                    pendingList.put(wallSegment, MarkerType.FIRST);
                    continue;
                }
                if(isSecond){
                    pendingList.put(wallSegment, MarkerType.SECOND);
                }
            }
            // The HashMap gives no fixed order for the recursive calls. Walls whose end connector
            // view is hidden are skipped.
            for(Map.Entry<WallSegment, MarkerType> itemPending : pendingList.entrySet()){
                if(itemPending.getKey().getEndConnector().getVisibility() == VISIBLE) {
                    points.addAll(collectConnectedWalls(itemPending.getKey(), itemPending.getValue()));
                }
            }
        }
        // Code 7: two curved walls cover the same span, so the dragged wall is re-applied at the
        // other's ends, nearest pairing first. The classification guarantees findConnectedWall
        // finds a wall here.
        if(wallTopologySituation == 7){
            WallSegment wallSegment = findConnectedWall(ws);
            Point3 jWallP1 = new Point3(wallSegment.getStart().getX(), wallSegment.getStart().getY());
            Point3 jWallP2 = new Point3(wallSegment.getEnd().getX(), wallSegment.getEnd().getY());

            Point3 epFirst = jWallP1;
            Point3 epSecond  = jWallP2;

            if(GeometryUtils.distanceBetween(jWallP1, ws.getStart()) > GeometryUtils.distanceBetween(jWallP1, ws.getEnd())) {
                epFirst = jWallP2;
                epSecond = jWallP1;
            }
            updateWall(ws, epFirst,ws.getJoinedWalls() != null && ws.getJoinedWalls().get(ws.getStart()) != null && !((ArrayList)ws.getJoinedWalls().get(ws.getStart())).isEmpty(), MarkerType.FIRST, true);
            updateWall(ws, epSecond,ws.getJoinedWalls() != null && ws.getJoinedWalls().get(ws.getEnd()) != null && !((ArrayList)ws.getJoinedWalls().get(ws.getEnd())).isEmpty(), MarkerType.SECOND, true);
        }
        // Code 8: a curved wall meets an adjacent curved wall. At each end that has joins, walls
        // ending within 3 decimals are snapped exactly onto that end, joined both ways, given its
        // point id and joined to the other walls found there.
        if(wallTopologySituation == 8){
            boolean isFirstConnected = ws.getJoinedWalls() != null && ws.getJoinedWalls().get(ws.getStart()) != null && !((ArrayList)ws.getJoinedWalls().get(ws.getStart())).isEmpty();

            if(isFirstConnected){
                ArrayList<WallSegment> wallPoint = new ArrayList<>(findWallsNearPointWithin(ws.getStart(),3));
                for(WallSegment withinWallSegment : wallPoint){
                    if(withinWallSegment.getUniqueId() == ws.getUniqueId()){
                        continue;
                    }
                    if(withinWallSegment.getStart().equalsAtPrecision(ws.getStart(), 3)){
                        withinWallSegment.setEndpoints(ws.getStart(),withinWallSegment.getEnd());

                        withinWallSegment.joinWall(ws.getStart(), ws);
                        withinWallSegment.setStartPointId(ws.getStartPointId());

                        ws.joinWall(ws.getStart(), withinWallSegment);
                        ws.removeDanglingJoins();
                        for(WallSegment wallSegment : wallPoint){
                            if(withinWallSegment.getUniqueId() == ws.getUniqueId()){
                                continue;
                            }
                            if(withinWallSegment.getUniqueId() == wallSegment.getUniqueId()){
                                continue;
                            }
                            withinWallSegment.joinWall(ws.getStart(), wallSegment);
                        }
                        withinWallSegment.removeDanglingJoins();

                    }else  if(withinWallSegment.getEnd().equalsAtPrecision(ws.getStart(), 3)){

                        withinWallSegment.setEndpoints(withinWallSegment.getStart(), ws.getStart());

                        withinWallSegment.joinWall(ws.getStart(), ws);
                        withinWallSegment.setEndPointId(ws.getStartPointId());

                        ws.joinWall(ws.getStart(), withinWallSegment);
                        ws.removeDanglingJoins();

                        for(WallSegment wallSegment : wallPoint){
                            if(withinWallSegment.getUniqueId() == ws.getUniqueId()){
                                continue;
                            }
                            if(withinWallSegment.getUniqueId() == wallSegment.getUniqueId()){
                                continue;
                            }
                            withinWallSegment.joinWall(ws.getStart(), wallSegment);
                        }
                        withinWallSegment.removeDanglingJoins();

                    }
                }
            }
            // canSnap follows whether the start had joins, rhombus drawing is allowed, snapping
            // stays on, and previous neighbours are not rebuilt.
            applyWallUpdate(ws, ws.getStart(), isFirstConnected,  MarkerType.FIRST, true,false, false);
            // second point
            boolean isSecondConnected = ws.getJoinedWalls() != null && ws.getJoinedWalls().get(ws.getEnd()) != null && !((ArrayList)ws.getJoinedWalls().get(ws.getEnd())).isEmpty();
            if(isSecondConnected){
                ArrayList<WallSegment> wallPoint = new ArrayList<>(findWallsNearPointWithin(ws.getEnd(),3));

                for(WallSegment withinWallSegment : wallPoint){
                    if(withinWallSegment.getUniqueId() == ws.getUniqueId()){
                        continue;
                    }
                    if(withinWallSegment.getStart().equalsAtPrecision(ws.getEnd(), 3)){

                        withinWallSegment.setEndpoints(ws.getEnd(), withinWallSegment.getEnd());

                        withinWallSegment.joinWall(ws.getEnd(), ws);
                        withinWallSegment.setStartPointId(ws.getEndPointId());

                        ws.joinWall(ws.getEnd(), withinWallSegment);
                        ws.removeDanglingJoins();

                        for(WallSegment wallSegment : wallPoint){
                            if(withinWallSegment.getUniqueId() == ws.getUniqueId()){
                                continue;
                            }
                            if(withinWallSegment.getUniqueId() == wallSegment.getUniqueId()){
                                continue;
                            }
                            withinWallSegment.joinWall(ws.getEnd(), wallSegment);
                        }
                        withinWallSegment.removeDanglingJoins();

                    }else  if(withinWallSegment.getEnd().equalsAtPrecision(ws.getEnd(), 3)){


                        withinWallSegment.setEndpoints(withinWallSegment.getStart(), ws.getEnd());

                        withinWallSegment.joinWall(ws.getEnd(), ws);
                        withinWallSegment.setEndPointId(ws.getEndPointId());

                        ws.joinWall(ws.getEnd(), withinWallSegment);
                        ws.removeDanglingJoins();

                        for(WallSegment wallSegment : wallPoint){
                            if(withinWallSegment.getUniqueId() == ws.getUniqueId()){
                                continue;
                            }
                            if(withinWallSegment.getUniqueId() == wallSegment.getUniqueId()){
                                continue;
                            }
                            withinWallSegment.joinWall(ws.getEnd(), wallSegment);
                        }
                        withinWallSegment.removeDanglingJoins();
                    }
                }
            }
            applyWallUpdate(ws, ws.getEnd(), isSecondConnected,  MarkerType.SECOND, true,false, false);
        }
        // Code 9: a perpendicular wall ends on the dragged wall, so that wall is processed with
        // the marker of the end lying on the segment.
        if(wallTopologySituation == 9){
            WallSegment crossingWallSegment = findPerpendicularWall(ws);
            if(crossingWallSegment != null){
                boolean end1 = GeometryUtils.isOnSegment(new LineSegment(ws.getStart(), ws.getEnd()), crossingWallSegment.getStart());
                boolean end2 = GeometryUtils.isOnSegment(new LineSegment(ws.getStart(), ws.getEnd()), crossingWallSegment.getEnd());
                if(end1){
                    points.addAll(collectConnectedWalls(crossingWallSegment, MarkerType.FIRST));
                }else if(end2){
                    points.addAll(collectConnectedWalls(crossingWallSegment, MarkerType.SECOND));
                }
            }
        }
        // Codes 10 and 11, a straight wall over a curved one or the reverse, re-apply both ends
        // with canSnap off so neither moves onto other walls.
        if(wallTopologySituation == 10){
            applyWallUpdate(ws, ws.getStart(), false,  MarkerType.FIRST, true,false, false);

            applyWallUpdate(ws, ws.getEnd(), false,  MarkerType.SECOND, true,false, false);

        }
        if(wallTopologySituation == 11){
            applyWallUpdate(ws, ws.getStart(), false,  MarkerType.FIRST, true,false, false);

            applyWallUpdate(ws, ws.getEnd(), false,  MarkerType.SECOND, true,false, false);
        }

        // After a neighbour is found, blocked walls are gathered: curved walls sharing both ends
        // and, for an angle-0 wall, non-zero-angle walls with an end on it. Only code 4 recurses
        // into them.
        if(wallWithNearPoint != null){
            ArrayList<WallSegment> blockedWalls = collectRackWalls(ws);
            if(ws.getAngle() == 0){
                int count = getChildCount();
                for (int i = 0; i < count; i++) {
                    View view = getChildAt(i);
                    if(view.getVisibility() == View.GONE) {
                        continue;
                    }
                    if(view instanceof WallView) {
                        WallView wallView = ((WallView) view);
                        if(wallView.getWall() == null || wallView.getWall().getUniqueId() == ws.getUniqueId()){
                            continue;
                        }
                        WallSegment curWall = wallView.getWall();
                        if(curWall.getAngle() != 0 && (ws.isPointOnWall(curWall.getStart().getX(), curWall.getStart().getY()) || ws.isPointOnWall(curWall.getEnd().getX(), curWall.getEnd().getY()))){
                            blockedWalls.add(curWall);
                        }
                    }
                }
            }
            if(wallTopologySituation == 4){
                for(WallSegment wallSegment : blockedWalls){
                    WallSegment el = (WallSegment) points.stream().filter(new SameIdFilter(wallSegment)).findAny().orElse(null);
                    if(el != null){
                        continue;
                    }

                    boolean isFirst = ws.isPointOnWall(wallSegment.getStart().getX(), wallSegment.getStart().getY());
                    boolean isSecond = ws.isPointOnWall(wallSegment.getEnd().getX(), wallSegment.getEnd().getY());

                    if(isFirst){
                        points.addAll(collectConnectedWalls(wallSegment, MarkerType.FIRST));
                    }
                    if(isSecond){
                        points.addAll(collectConnectedWalls(wallSegment, MarkerType.SECOND));
                    }
                }
            }
        }

        // drop walls whose views are hidden
        for(int i = 0; i < points.size(); i++) {
            WallSegment addItem = points.get(i);
            // Index goes back by one after a removal so the next element is not skipped.
            if(findWallViewById(addItem.getUniqueId()).getVisibility()==View.GONE){
                points.remove(i);
                i--;
            }
        }
    }catch(Exception e){
        Log.e("Error separationWall ", e.getMessage(), e);
        return new ArrayList<>();
    }
    return points;
}

    /**
     * Applies a property sheet to the wall with id properties.index, creating the wall when no
     * view has that id. Nothing happens on first run or in EDITE mode.
     */
    private void handleInput(WallProperties properties) {
        if (!this.controller.getHost().isFirstRun() && this.mode != EditMode.EDITE ) {
            WallView activeWallView = this.getWallViewActive();
            if (activeWallView != null)
                this.deactivateWallView(activeWallView);

            // getWallById never returns null; an unknown id yields a blank wall, which is taken to
            // mean create.
            WallSegment wallSegment = this.getWallById(properties.index);
            WallView wallView = null;
            Point3 firstMarker = null;
            Point3 secondMarker = null;
            Point3[] points = new Point3[2];
            // A saved wall keeps its end points when length and curve are unchanged. Example: with
            // scaleZonePx 200, height 150 means 150*2 = 300 model units.
            if(wallSegment.getDbId() != 0 && GeometryUtils.roundToFloat(wallSegment.getLength() , 6) == GeometryUtils.roundToFloat(properties.height * this.getScaleZonePx() / 100.0F,6) &&
                    wallSegment.getCurveAngle() == properties.angle) {
                firstMarker = wallSegment.getStart();
                secondMarker = wallSegment.getEnd();
                points[0] = firstMarker;
                points[1] = secondMarker;
            }else{
                WallProperties wp0 = new WallProperties();
                wp0.type = properties.type;
                // wp0 receives the default height for the type, so xWidthChanged is true when the
                // requested height equals that default to one decimal.
                this.fillWallMeasures(wp0);
                boolean xWidthChanged = GeometryUtils.roundToFloat(properties.height,1) == GeometryUtils.roundToFloat(wp0.height,1);
                // Changing material kind moves the placement cursor back to the view centre before
                // the new wall is laid out.
                if(this.dragMode != MaterialKinds.NONE && dragMode != properties.type){
                    this.clearEditing();
                    dragMode = properties.type;
                }else dragMode = properties.type;
                // A return value of the wrong length or with null ends leaves the wall untouched.
                points = this.computeWallEndpoints(properties, xWidthChanged, true);
                if(points.length != 2) return;
                firstMarker = points[0];
                secondMarker = points[1];
            }
            if (points.length == 2 && firstMarker != null && secondMarker != null && !firstMarker.equals(secondMarker) ) {
                MarkerType markerType = MarkerType.SECOND;
                boolean geometrySnap = false;
                if(wallSegment.isBlank()) {
                    // New walls are named "<type> n" with the first free n.
                    properties.label = this.findUniqueName(properties.type.toString(), 0);
                    wallSegment = new WallSegment(firstMarker, secondMarker, properties, this.getScaleZonePx());
                    wallView = new WallView(this.context, wallSegment, false, this.controller);
                    this.updateWall(wallSegment, secondMarker, geometrySnap, markerType, false);
                    this.addWallView(wallView);
                } else {

                    // The angle is in degrees. If the arc would leave the view, findArcAngle
                    // supplies one that fits, and a result of 0 to two decimals makes the wall
                    // straight.
                    if (properties.angle != 0) {
                        RectF frame = new RectF(0, 0, this.getWidth() / this.getScale(), this.getHeight() / this.getScale());
                        if (!GeometryUtils.arcFitsWithin(frame, wallSegment.getStart(), wallSegment.getEnd(), Math.toRadians(properties.angle))) {
                            double proposedAngle = Math.toRadians(properties.angle);
                            double findArcAngle = GeometryUtils.findArcAngle(frame, wallSegment.getStart(), wallSegment.getEnd(), proposedAngle);
                            properties.angle = Math.toDegrees(findArcAngle);
                            if (GeometryUtils.roundTo(properties.angle, 2) == 0)
                                properties.angle = 0;
                        }
                    }
                    // The end only snaps to other walls when it already had joins.
                    geometrySnap = wallSegment.getJoinedWalls().containsKey(wallSegment.getEnd());
                    wallSegment.applyDefinition(properties);
                    boolean anyChange = true;

                    this.updateWall(wallSegment, secondMarker, geometrySnap, markerType, anyChange);
                    wallView = this.findWallViewById(wallSegment.getUniqueId());
                }
                // Shows the markers, saves the wall through attachWall and enters MARKER mode with
                // this wall active.
                this.controller.getCache().showMarkers(wallView);
                this.attachWall(wallSegment);
                this.mode = EditMode.MARKER;
                this.activeWallView = wallView;
                }
                // These run whenever the outer check passes, clearing highlighted overlays for all
                // three markers.
                this.releaseEnd(wallSegment, MarkerType.FIRST);
                this.releaseEnd(wallSegment, MarkerType.SECOND);
                this.releaseEnd(wallSegment, MarkerType.MIDDLE);
        }
    }

    /**
     * Returns true and stores the point when it moved more than 0.0001 from the last one stored
     * for this marker; NOMARKER is never cached and always returns false.
     */
    private boolean cacheChangedPoint(Point3 point2D, MarkerType markerType) {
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

    /**
     * Snaps one end of wall onto the neighbour's start or end, whichever is within 16dp (start
     * tried first). The wall end that equals point2D moves, and point2D is updated to match.
     */
    private boolean snapPointToWall(WallSegment wall, WallSegment snappedWall, Point3 point2D){
        boolean snapped = false;
        float tol = MarkerView.getScaledSixteenDp(this.context, scale);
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

    /**
     * Only straight, non-rack dragged walls qualify. The result is the first visible non-rack wall
     * with an end on the dragged segment, no shared end point, and bearings differing by 90
     * degrees after rounding to 0.1.
     */
    private WallSegment findPerpendicularWall(WallSegment draggedWall) {
        if (draggedWall.getCurveAngle() == 0 && draggedWall.getType() != MaterialKinds.RACK) {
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
                if (neighbor.getType() == MaterialKinds.RACK)
                    continue;

                if(GeometryUtils.isOnSegment(new LineSegment(draggedWall.getStart(), draggedWall.getEnd()), neighbor.getStart()) ||
                        GeometryUtils.isOnSegment(new LineSegment(draggedWall.getStart(), draggedWall.getEnd()), neighbor.getEnd())){
                    if(draggedWall.getStart().equals(neighbor.getStart()) || draggedWall.getStart().equals(neighbor.getEnd()) ||
                            draggedWall.getEnd().equals(neighbor.getStart()) || draggedWall.getEnd().equals(neighbor.getEnd())) {
                        continue;
                    }
                    float bearing1 = (float) GeometryUtils.roundTo(Math.toDegrees(Math.abs(GeometryUtils.bearing(neighbor.getStart(), neighbor.getEnd()))), 1);
                    float bearing2 = (float) GeometryUtils.roundTo(Math.toDegrees(Math.abs(GeometryUtils.bearing(draggedWall.getStart(), draggedWall.getEnd()))), 1);
                    // Absolute bearings are compared, so 45 and 135 degrees also count as 90
                    // apart.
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
                wallView.setVisibility(View.GONE);// hide wall
            }
        }
        return delete;
    }

    //pushes a snapshot of the visible walls to the edit history
    private void notifySelection(WallPlanDatabase.WallSnapshot wallSnapshot) {
        // A snapshot marked modified is the deleted wall itself, so its id is left out of the
        // pushed list.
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

    /**
     * Visible non-rack walls with either end equal to the point at precision 10; the caller's own
     * wall is included when it matches.
     */
    private ArrayList findWallsNearPoint(Point3 point2D) {
        ArrayList walls = new ArrayList();
        for (int i = 0; i < this.getChildCount(); i++) {
            View v = this.getChildAt(i);
            if (v instanceof WallView) {
                WallView wcv = (WallView) v;
                if (this.isValidWallView(wcv) && wcv.getVisibility() != View.GONE
                        && (wcv.getWall().getEnd().equalsAtPrecision(point2D, 10) || wcv.getWall().getStart().equalsAtPrecision(point2D, 10))) {
                    walls.add(wcv.getWall());
                }
            }
        }
        return walls;
    }

    //visible walls with an end within the marker tolerance of the point, except the excluded and the edited wall
    private ArrayList findSnapCandidates(Point3 point2D, long excludedId) {
        ArrayList walls = new ArrayList();
        float tol = MarkerView.getScaledSixteenDp(this.context, scale);
        for (int i = 0; i < this.getChildCount(); i++) {
            View v = this.getChildAt(i);
            if (v.getVisibility() == View.GONE || !(v instanceof WallView)) {
                continue;
            }
            WallView wcv = (WallView) v;
            if (this.isValidWallView(wcv) && wcv.getWall().getUniqueId() != excludedId && wcv.getWall().getUniqueId() != this.getIdEditeWall()) {
                if (wcv.getWall().getEnd().isWithin(point2D, tol)) {
                    walls.add(wcv.getWall());
                } else if (wcv.getWall().getStart().isWithin(point2D, tol)) {
                    walls.add(wcv.getWall());
                }
            }
        }
        return walls;
    }

    /**
     * Same test as findWallsNearPoint with a caller-chosen precision; collectConnectedWalls uses
     * 3.
     */
    private ArrayList findWallsNearPointWithin(Point3 point2D, int distance) {
        ArrayList walls = new ArrayList();
        for (int i = 0; i < this.getChildCount(); i++) {
            View v = this.getChildAt(i);
            if (v instanceof WallView) {
                WallView wcv = (WallView) v;
                if (this.isValidWallView(wcv) && wcv.getVisibility() != View.GONE
                        && (wcv.getWall().getEnd().equalsAtPrecision(point2D, distance) || wcv.getWall().getStart().equalsAtPrecision(point2D, distance))) {
                    walls.add(wcv.getWall());
                }
            }
        }
        return walls;
    }

    /**
     * Through updateWall this moves the wall's end to movedPoint with NOMARKER. When force is true
     * the point may first be snapped by snapEndpoint, and movedPoint itself is changed.
     */
    private void attachWallToPoint(WallSegment wallSegment, Point3 movedPoint, boolean force) {
        boolean inPlaceSnap = false;
        this.updateWall(wallSegment, movedPoint, inPlaceSnap, MarkerType.NOMARKER, force);
    }

    private WallSegment findWallAtPoint(WallSegment exclude, Point3 firstPoint, Point3 lastPoint, MarkerType markerType) {
        return this.findMatchingWall(exclude,firstPoint,lastPoint,markerType, null);
    }

    //finds a wall that the moved end(s) of midleWall snap onto; tempPoint replaces the moved end
    private WallSegment findMatchingWall(WallSegment midleWall, Point3 firstPoint, Point3 lastPoint, MarkerType markerType, Point3 tempPoint) {
        if (midleWall == null)
            return null;
        double firstPointX = midleWall.getStart().getX();
        double firstPointY = midleWall.getStart().getY();
        double secondPointX = midleWall.getEnd().getX();
        double secondPointY = midleWall.getEnd().getY();

        if (markerType == MarkerType.FIRST && tempPoint != null) {
            firstPointX = tempPoint.getX();
            firstPointY = tempPoint.getY();
        }else if (markerType == MarkerType.SECOND && tempPoint != null) {
            secondPointX = tempPoint.getX();
            secondPointY = tempPoint.getY();
        }
        // A middle move tries the start, then the end. If the start finds nothing, the end's
        // result is returned. Otherwise a result comes back only when both ends find the same
        // wall, after dropping matches whose ends equal the projected points.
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
            return findSnapWall(new Point3(firstPointX, firstPointY), new Point3(secondPointX, secondPointY), midleWall.getUniqueId(), firstPoint, lastPoint, markerType);
        }
        return null;
    }

    /**
     * Maps to applyWallUpdate as canSnap = detectMarkedPoint, allowRhombus = anyChange, ignoreSnap
     * false and remove true.
     */
    private void updateWall(WallSegment wall, Point3 draggedPoint, boolean detectMarkedPoint, MarkerType markerType, boolean anyChange) {
        this.applyWallUpdate(wall, draggedPoint, detectMarkedPoint, markerType, anyChange, false, true);
    }

    /**
     * Argument order differs from updateWall: connecteds becomes canSnap, detectMarkedPoint
     * becomes allowRhombus and anyChange becomes ignoreSnap.
     */
    private void updateWallWithFlags(WallSegment wallSegment, Point3 draggedPoint, boolean connecteds, MarkerType markerType, boolean detectMarkedPoint, boolean anyChange) {
        this.applyWallUpdate(wallSegment, draggedPoint, connecteds, markerType, detectMarkedPoint, anyChange, true);
    }

    /**
     * Looks for a straight, visible, non-rack wall, not already joined at the moving end, whose
     * footprint contains the moved end point(s). The projection feet are written into firstPoint
     * and lastPoint; when no projection happens they keep their values, so callers test for zero
     * coordinates.
     */
    private WallSegment findSnapWall(Point3 midleWall0, Point3 midleWall1, int currentId, Point3 firstPoint, Point3 lastPoint, MarkerType markerType) {
        WallSegment currentSegment = this.getWallById(currentId);
        if(currentSegment == null) return null;
        ArrayList joined = new ArrayList();

        Point3 point2D = null;
        if(markerType == MarkerType.FIRST){
            point2D = currentSegment.getStart();
        }else if(markerType == MarkerType.SECOND){
            point2D = currentSegment.getEnd();
        }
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
            if (wcv.getWall().getCurveAngle() != 0){
                continue;
            }
            WallSegment wall = wcv.getWall();
            if (wall.getUniqueId() == currentSegment.getUniqueId() || joined.contains(wall))
                continue;

            // FIRST tests only the start, SECOND only the end, MIDDLE both.
            boolean fs = (markerType == MarkerType.FIRST || markerType == MarkerType.MIDDLE) && containsPoint(wall.getGeometry(),  midleWall0.getX(), midleWall0.getY());
            boolean ss = (markerType == MarkerType.SECOND || markerType == MarkerType.MIDDLE) && containsPoint(wall.getGeometry(),  midleWall1.getX(), midleWall1.getY());
            if(fs || ss){
                if(fs){
                    GeometryUtils.ProjectionResult projectionResult = GeometryUtils.projectPointOntoSegment(midleWall0.getX(), midleWall0.getY(), wall.getStart().getX(), wall.getStart().getY(), wall.getEnd().getX(), wall.getEnd().getY());
                    firstPoint.setX(projectionResult.getFootX());
                    firstPoint.setY(projectionResult.getFootY());
                }
                if(ss){
                    GeometryUtils.ProjectionResult projectionResult = GeometryUtils.projectPointOntoSegment(midleWall1.getX(), midleWall1.getY(), wall.getStart().getX(), wall.getStart().getY(), wall.getEnd().getX(), wall.getEnd().getY());
                    lastPoint.setX(projectionResult.getFootX());
                    lastPoint.setY(projectionResult.getFootY());
                }
                // The search continues only when both ends fall in a wall shorter than the current
                // one, so a short wall lying inside the current one is skipped.
                if(!fs || !ss || !(wcv.getWall().getLength() < currentSegment.getLength())) {
                    return wall;
                }
            }
        }
        return null;
    }

    /**
     * Finds where a dragged end should snap, in order of preference: index 0 for the nearest free
     * end of another wall, index 1 for a foot inside another wall's footprint, index 2 for
     * alignment with cached neighbour points. Distance Double.MAX_VALUE means no snap.
     */
    private com.lansatec.predictive.GeometryUtils.ProjectionResult computeSnapProjection(WallSegment wall, Point3 startPoint, float xUpdate) {

        com.lansatec.predictive.GeometryUtils.ProjectionResult pr = this.findNearestPoint(wall, startPoint);
        if (pr.getDistance() == Double.MAX_VALUE) {
            Point3 firstPoint = new Point3();
            Point3 lastPoint = new Point3();
            // The marker is the end of the wall nearer to the dragged point.
            MarkerType markerType = GeometryUtils.distanceBetween(startPoint, wall.getStart()) < GeometryUtils.distanceBetween(startPoint, wall.getEnd()) ? MarkerType.FIRST : MarkerType.SECOND;
            WallSegment snappedWall = this.findSnapWall(markerType == MarkerType.FIRST ? startPoint : wall.getStart(), markerType == MarkerType.SECOND ? startPoint : wall.getEnd(), wall.getUniqueId(), firstPoint, lastPoint, markerType);
            if (snappedWall != null) {
                // Zero coordinates mean findSnapWall left the point unset.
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
                    Point3 pt = (Point3) o;
                    if (pt.equals(wall.getStart()) || pt.equals(wall.getEnd()))
                        continue;
                    // Alignment takes x from a neighbour within xUpdate in x and keeps y. Example:
                    // drag (100,200), xUpdate 8, neighbour (104,50) gives a foot (104,200) with
                    // distance about 150 to the neighbour.
                    if (Math.abs(pt.getFloatX() - startPoint.getFloatX()) <= xUpdate &&
                            GeometryUtils.distanceBetween(startPoint, pt) < pr.getDistance()){
                        if (vertical && pr.getDistance() != Double.MAX_VALUE)
                            pr = new com.lansatec.predictive.GeometryUtils.ProjectionResult(GeometryUtils.distanceBetween(new Point3(startPoint.getX(), pr.getFootY()), pt), pt.getX(), pr.getFootY());
                        else
                            pr = new com.lansatec.predictive.GeometryUtils.ProjectionResult(GeometryUtils.distanceBetween(startPoint, pt), pt.getX(), startPoint.getY());
                        pr.setIndex(2);
                        pr.setSide(pt.getIndex());
                        horizontal = true;
                    }
                    // Alignment in y mirrors the x case. When both alignments hold, the foot
                    // combines the x of one neighbour with the y of the other.
                    if (Math.abs(pt.getFloatY() - startPoint.getFloatY()) <= xUpdate &&
                            GeometryUtils.distanceBetween(startPoint, pt) < pr.getDistance()) {
                        if (horizontal && pr.getDistance() != Double.MAX_VALUE)
                            pr = new com.lansatec.predictive.GeometryUtils.ProjectionResult(GeometryUtils.distanceBetween(new Point3(pr.getFootX(), startPoint.getY()), pt), pr.getFootX(), pt.getY());
                        else
                            pr = new com.lansatec.predictive.GeometryUtils.ProjectionResult(GeometryUtils.distanceBetween(startPoint, pt), startPoint.getX(),pt.getY());
                        pr.setIndex(2);
                        pr.setSide(pt.getIndex());
                        vertical = true;
                    }
                }
            }
        }
        // A foot projected inside a wall is replaced by a free end of another wall near it, when
        // there is one.
        if(pr.getDistance() != Double.MAX_VALUE && pr.getIndex() == 1){
            Point3 projectionPoint = new Point3(pr.getFootX(), pr.getFootY());
            com.lansatec.predictive.GeometryUtils.ProjectionResult overlay = this.findNearestPoint(wall, projectionPoint);
            if(overlay.getDistance() != Double.MAX_VALUE)
                pr = overlay;
        }
        return pr;
    }

    /**
     * Moves one end, or both ends for MIDDLE, to point, then refreshes joins, shapes and rhombus
     * flags. canSnap enables snapping to other walls and dragging joined walls along; allowRhombus
     * enables angle and end snapping and rhombus drawing; ignoreSnap skips all snapping and the
     * join menu; remove becomes applyWallGeometry's updateNeighbors.
     */
    private void applyWallUpdate(WallSegment wall, Point3 point, boolean canSnap, 
                                   MarkerType mType, boolean allowRhombus, boolean ignoreSnap, 
                                   boolean remove) {
        boolean findPointOfIntersection = canSnap;
        // Position actually applied to the wall; replaced by a copy when the move is rejected
        Point3 target = point;

        if (!ignoreSnap) {
            // A move that would make the wall degenerate returns before anything changes.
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
        // Copies of the old ends allow the curved-fit check to move the wall back.
        Point3 start = new Point3(wall.getStart().getX(), wall.getStart().getY());
        Point3 end = new Point3(wall.getEnd().getX(), wall.getEnd().getY());    
        Point3 end0 = new Point3(point.getX(), point.getY());
        wall.setMarkerType(mType);

        MarkerType mType2 = MarkerType.NOMARKER;
        Point3[] other = new Point3[2];

        WallView wallViewOnEndPoint;        
        if (!ignoreSnap) {
            wallViewOnEndPoint = wall.getEndConnector();
            boolean isEndPoint = false;
            // When both end markers of the wall's connector view are actively tapped, neither
            // angle snap nor end snap is applied.
            if (wallViewOnEndPoint != null && 
                wallViewOnEndPoint.getMarker(MarkerType.FIRST) != null && 
                wallViewOnEndPoint.getMarker(MarkerType.SECOND) != null) {
                isEndPoint = wallViewOnEndPoint.getMarker(MarkerType.FIRST).getIsActiveTap() &&
                    wallViewOnEndPoint.getMarker(MarkerType.SECOND).getIsActiveTap();
            }
            Point3 saveOffset = new Point3(point.getX(), point.getY());
            // snapToWall may straighten the move to a vertical, horizontal or 45 degree direction,
            // mutating point.
            if (mType != MarkerType.NOMARKER && !isEndPoint && allowRhombus) {
                snapToWall(wall, point, mType);         
            }
            if (!saveOffset.equals(point)) {
                saveOffset.setX(point.getX());
                saveOffset.setY(point.getY());
            }
            
            if (allowRhombus) {
                // saveEnd holds the position after the angle snap, so a rejected end snap falls
                // back to it.
                Point3 saveEnd = new Point3(point.getX(), point.getY()); 
                if (!isEndPoint) {
                    // other receives the snapped ends of a middle move, and mType2 reports an end
                    // that snapped to a wall start.
                    mType2 = snapEndpoint(wall, point, mType, other); 
                }
                // Reject the snapped position if the curved wall would leave the visible area
                boolean isValid = true;
                RectF rect = new RectF(0, 0, getWidth()/getScale(), getHeight()/getScale());
                // Only curved walls whose point moved are checked; for MIDDLE both snapped ends
                // must be set.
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
                    target = new Point3(saveEnd.getX(), saveEnd.getY());
                }
            } else if (wall.getType() == MaterialKinds.RACK) {
                mType2 = snapEndpoint(wall, point, mType, other);
            }
        }

        if (canSnap) { // SNAP TO NEAREST
            if (mType != MarkerType.NOMARKER) {
                Point3 end2 = null;
                
                // end2 is the wall's current end for this marker, which moveEndpoint uses as the
                // point to move away from.
                if (mType == MarkerType.FIRST) end2 = wall.getStart();
                else if (mType == MarkerType.SECOND) end2 = wall.getEnd();                

                if (canSnap) {
                    boolean followRequest = false;
                    // Snap an end marker to a nearby end of another wall that is not already joined
                    if (mType == MarkerType.FIRST || mType == MarkerType.SECOND) {
                        float mPixOffset = MarkerView.getScaledSixteenDp(context, scale);
                        ArrayList walls = findSnapCandidates(target, wall.getUniqueId());
                        ArrayList joined = (ArrayList) wall.getJoinedWalls().get(mType == 
                                                           MarkerType.FIRST ? 
                                                            wall.getStart() : 
                                                                wall.getEnd());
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
                    
                    // With no end nearby, the end is projected onto a wall whose footprint holds
                    // it. Zero coordinates mean no projection.
                    if (!followRequest) {
                        Point3[] intersections = { new Point3(), new Point3() };
                        if (findMatchingWall(wall, intersections[0], intersections[1], mType, target) != null) {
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
                // A middle drag moves both ends from their positions at drag start, or from the
                // snapped ends. The active view must exist here.
                if (mType == MarkerType.MIDDLE) {
                    WallView vw = getWallViewActive();
                    MarkerType mType0 = MarkerType.FIRST;
                    MarkerType mType1 = MarkerType.SECOND;
                    double x0 = vw.getMarker(mType0).getInitialX(),
                           y0 = vw.getMarker(mType0).getInitialY(),
                           x1 = vw.getMarker(mType1).getInitialX(),
                           y1 = vw.getMarker(mType1).getInitialY();

                    Point3 end0a = new Point3(x0, y0), end1a = new Point3(x1, y1);
                    if (other[0] != null)
                        end0a = new Point3(other[0].getX(), other[0].getY());
                    if (other[1] != null)
                        end1a = new Point3(other[1].getX(), other[1].getY());
                    float length0 = wall.getLength();
                    moveWallPoint(vw, wall, mType, start, end0a, allowRhombus, ignoreSnap);
                    moveWallPoint(vw, wall, mType, end, end1a, allowRhombus, ignoreSnap);
                    float length1 = wall.getLength();
                    // Lengths compare at two decimals, so 120.004 and 120.0 count as unchanged.
                    length0 = GeometryUtils.roundToFloat(length0, 2);
                    length1 = GeometryUtils.roundToFloat(length1, 2);
                    if (length1 != length0) {
                        // The length changed: move both ends once more in the opposite direction
                        moveWallPoint(vw, wall, mType, end0a, start, allowRhombus, ignoreSnap);
                        moveWallPoint(vw, wall, mType, end1a, end, allowRhombus, ignoreSnap);
                    }
                    // The join point is kept when an end snapped to a wall start;
                    // handleWallEndTouch ignores middle moves within 8dp of it.
                    if (mType2 == mType1 || mType2 == mType0) {
                        vw.setPointOfJoin(end0);
                    } else {
                        vw.setPointOfJoin(null);
                    }
                } else {
                    // moveEndpoint drags every wall joined at the old end. It returns false only
                    // when the joined list at that end exists but is empty, and true also when it
                    // rejects the move.
                    findPointOfIntersection = moveEndpoint(wall, end2, target, ignoreSnap);
                }            
            }
        }
        
        if (!findPointOfIntersection) {

            // NOMARKER writes the end directly before applyWallGeometry refreshes joins.
            if (mType == MarkerType.NOMARKER) {
                wall.getEnd().setX(target.getX()); 
                wall.getEnd().setY(target.getY());
            }
            // Arguments map to restoreWalls = allowRhombus, removePrevious = ignoreSnap and
            // updateNeighbors = remove.
            applyWallGeometry(wall, target, mType, allowRhombus, ignoreSnap, remove);

            if (wall.getCurveAngle() != 0.0D) {
                boolean valid = GeometryUtils.arcFitsWithin(new RectF(0, 0, getWidth()/getScale(), 
                                                        getHeight()/getScale()), 
                                                  wall.getStart(), wall.getEnd(), 
                                                  wall.getCurveAngle());
                // Curved wall no longer fits on screen: move both ends back
                if (!valid) {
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
        
        // Racks get no rhombus or menu handling.
        if (wall.getType() != MaterialKinds.RACK) { // check if one end of a non rack is joined to another

            WallView vw;
            if (!ignoreSnap) {
                Point3[] pts = { new Point3(), new Point3() };
                List joinableWalls = new ArrayList();
                boolean isAdjoined0 = false,
                        isAdjoined1 = false;
                if (mType == MarkerType.MIDDLE) {
                    WallSegment wall2 = findWallAtPoint(wall, pts[0], pts[1], MarkerType.FIRST),
                                wall3 = findWallAtPoint(wall, pts[0], pts[1], MarkerType.SECOND);

                    // For a middle move, an end counts as adjoined when it lies within 0.001 of a
                    // projection onto a wall, or, after an end snap, when a curved wall ends
                    // within 16dp of it.
                    if (wall2 != null && 
                        GeometryUtils.distanceBetween(wall.getStart(), pts[0]) <= 0.001f){
                        joinableWalls.add(wall2);
                        isAdjoined0 = true;
                    } else if (mType2 == MarkerType.FIRST) {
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
                    // NOMARKER never finds a wall here because findSnapWall tests no end for it.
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
                Point3 mpt = null; 
                if (wall.getCurveAngle() == 0.0D && wall.getType() != 
                                                     MaterialKinds.RACK && 
                                                     mType == 
                                                     MarkerType.MIDDLE) {
                    // mpt is the snapped end whose index holds a wall id; the code reads that id
                    // back with getWallById.
                    mpt = other[0] != null ? other[0] : other[1];

                    if (other[0] != null && other[1] != null) {
                        if (other[0].getIndex() != 0 || other[1].getIndex() != 0) {
                            if (other[0].getIndex() == 0) mpt = other[1];
                            WallSegment join = getWallById(mpt.getIndex());
                            boolean collinear0 = join.getType() != MaterialKinds.RACK && 
                                                 GeometryUtils.isOnSegment(new LineSegment(wall.getStart(), wall.getEnd()), join.getStart()),
                                    collinear1 = GeometryUtils.isOnSegment(new LineSegment(wall.getStart(), wall.getEnd()), join.getEnd());

                            if (collinear0 || collinear1) {
                                float radians1 = (float)GeometryUtils.roundTo(Math.toDegrees(Math.abs(GeometryUtils.bearing(join.getStart(), join.getEnd()))), 1);
                                float radians0 = (float)GeometryUtils.roundTo(Math.toDegrees(Math.abs(GeometryUtils.bearing(wall.getStart(), wall.getEnd()))), 1);
                                // Bearings are rounded to 0.1 degrees, so only an exact 90
                                // difference after rounding counts.
                                if (Math.abs(Math.abs(radians1) - Math.abs(radians0)) == 90.0f) {
                                    joinableWalls.add(join);
                                }
                            }
                        }
                    }
                }

                // Highlights the joinable walls and stores them as this marker's overlay.
                showWallMenu(wall, joinableWalls, mType);
            } else {
                vw = findWallViewById(wall.getUniqueId());
                if (vw != null) {
                    vw.setDrawStartRhombus(false);
                    vw.setDrawEndRhombus(false);
                }
            }
        }

        // dirty is consumed here: one new WallView at most per update, and the flag is always
        // cleared. requestLayout then repositions the children.
        if (dirty) {
            addWallView(new WallView(context, wall, true, controller));
        }
        dirty = false;
        requestLayout(); 
    }

    // Moves the dragged point onto the nearest snap position; for the middle marker both ends
    // are tried and the resulting end points are returned in other
    private MarkerType snapEndpoint(WallSegment wall, Point3 dragEnd, MarkerType mType, Point3[] other) {
        // NOMARKER means no end snapped onto a wall start.
        MarkerType markerType = MarkerType.NOMARKER;

        if (getWallsAtDisplay().isEmpty()) {
            return markerType;
        }
 
        // Half the 16dp tolerance is the alignment window for computeSnapProjection.
        float mPixOffset = MarkerView.getScaledSixteenDp(getContext(), scale),
              halfOffset = mPixOffset / 2;
        
        GeometryUtils.ProjectionResult result = null; 
        double x0 = wall.getStart().getX(), 
               y0 = wall.getStart().getY(),
               x1 = wall.getEnd().getX(),
               y1 = wall.getEnd().getY();

        WallView vw = getWallViewActive();
       
        if (wall.getEndConnector() != null) {
            // When the wall's connector is the active view, the ends come from the marker
            // positions recorded at selection, not from the moving wall.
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
            result = computeSnapProjection(wall, dragEnd, halfOffset);    
        } else {
            result = computeSnapProjection(wall, new Point3(x0, y0), halfOffset);  
            GeometryUtils.ProjectionResult resultM = computeSnapProjection(wall, new Point3(x1, y1), halfOffset); 
            double[] angles = new double[2];
            // middleAngle holds the wall length (or arc half length) and angles its bearing(s),
            // which computeEndPoint needs to rebuild the unsnapped end.
            double middleAngle = fillWallAngles(wall, angles);
            
            if (result.getDistance() == Double.MAX_VALUE || 
                resultM.getDistance() == Double.MAX_VALUE) {
                // When only one end snapped, the other is rebuilt from it so the wall keeps its
                // length and direction.
                if (result.getDistance() == Double.MAX_VALUE) {
                    if (resultM.getDistance() != Double.MAX_VALUE) {
                        other[0] = computeEndPoint(MarkerType.SECOND, resultM.getFootX(), resultM.getFootY(), middleAngle, wall.getCurveAngle(), angles);           
                        other[1] = new Point3(resultM.getFootX(), resultM.getFootY());
                        other[1].setIndex(resultM.getSide());
                        result = resultM;
                        if (resultM.isStart()) markerType = MarkerType.SECOND;
                    } else {
                        result = null;
                    }
                } else {
                    other[1] = computeEndPoint(MarkerType.FIRST, result.getFootX(), result.getFootY(), middleAngle, wall.getCurveAngle(), angles);           
                    other[0] = new Point3(result.getFootX(), result.getFootY());
                    other[0].setIndex(result.getSide());
                    if (result.isStart()) markerType = MarkerType.FIRST;
                }                
            } else {
                double length = GeometryUtils.distanceBetween(wall.getStart(), wall.getEnd());
                double newLength = GeometryUtils.distance(result.getFootX(), result.getFootY(), resultM.getFootX(), resultM.getFootY());
                
                // Both ends fit with the wall's length unchanged
                if (result.getIndex() == 0 && resultM.getIndex() == 0 && 
                    GeometryUtils.roundTo(length, 2) == GeometryUtils.roundTo(newLength, 2)) {
                    other[0] = new Point3(result.getFootX(), result.getFootY());
                    other[1] = new Point3(resultM.getFootX(), resultM.getFootY());
                    other[0].setIndex(result.getSide());
                    other[1].setIndex(resultM.getSide());
                    return markerType;
                } else if (result.isStart() || (result.getDistance() < resultM.getDistance() && !resultM.isStart())) {
                    other[1] = computeEndPoint(MarkerType.FIRST, result.getFootX(), result.getFootY(), middleAngle, wall.getCurveAngle(), angles);           
                    other[0] = new Point3(result.getFootX(), result.getFootY());
                    other[0].setIndex(result.getSide());
                    if (result.isStart()) markerType = MarkerType.FIRST;
                } else {
                    other[0] = computeEndPoint(MarkerType.SECOND, resultM.getFootX(), resultM.getFootY(), middleAngle, wall.getCurveAngle(), angles);           
                    other[1] = new Point3(resultM.getFootX(), resultM.getFootY());
                    other[1].setIndex(resultM.getSide());
                    result = resultM;
                    if (resultM.isStart()) markerType = MarkerType.SECOND;
                }
            }
        }
        
        // No snap clears both snapped ends.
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
     * Finds the nearest end, within 16dp, of a wall not joined to either end of wall. An end
     * coinciding with one of wall's own ends gets distance 0. No match leaves the Double.MAX_VALUE
     * result.
     */
    private GeometryUtils.ProjectionResult findNearestPoint(WallSegment wall, Point3 end) {
        GeometryUtils.ProjectionResult result0 = new GeometryUtils.ProjectionResult(Double.MAX_VALUE, 
                                                    Double.MAX_VALUE, 
                                                    Double.MAX_VALUE);
        float mPixOffset = MarkerView.getScaledSixteenDp(context, scale);
        ArrayList walls = findSnapCandidates(end, wall.getUniqueId());
        for (int x = 0, size = walls.size(); x < size; x++) {
            WallSegment wall2 = (WallSegment)walls.get(x);
            // Skip walls already joined to either end
            if ((wall.getJoinedWalls().get(wall.getStart()) != null && 
                 ((ArrayList) wall.getJoinedWalls().get(wall.getStart())).contains(wall2)) || 
                (wall.getJoinedWalls().get(wall.getEnd()) != null && 
                 ((ArrayList) wall.getJoinedWalls().get(wall.getEnd())).contains(wall2)))
                continue;
            for (int y = 0; y < 2; y++) {
                Point3 seg = y == 0 ? wall2.getStart() : wall2.getEnd();
                double distance = GeometryUtils.distanceBetween(seg, end);
                if (distance <= mPixOffset) {
                    if (seg.equals(wall.getStart()) || seg.equals(wall.getEnd())) {
                        result0 = new GeometryUtils.ProjectionResult(0, seg.getX(), seg.getY());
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
     * edges holds the corners (0,0), (0,cY), (cX,cY), (cX,0). The segment is tested against the
     * left, top, right and bottom edges in turn, and an origin result is taken as no crossing.
     */
    private Point3 intersectSegments(Point3[] edges, Point3 start, Point3 end) {
        Point3 ip, newStart = new Point3(start.getX(), start.getY()), 
                   newEnd = new Point3(end.getX(), end.getY());
                 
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
     * Returns the first visible non-rack wall with the same curve angle whose two ends coincide
     * with this wall's ends at 3 decimals, in any order, and that has some joins. (0,0)-(100,0)
     * matches (100,0)-(0,0).
     */
    private WallSegment findJoinableWall(WallSegment wall) {
        for (int x = 0; x < getChildCount(); x++) {
            View child = getChildAt(x);
            View vw = child;
            if (vw.getVisibility() != View.GONE && vw instanceof WallView) {
                if (((WallView)vw).getWall() != null && 
                    ((WallView)vw).getWall().getUniqueId() != wall.getUniqueId()) {
                    WallSegment endWall = ((WallView)vw).getWall();
                    if (endWall.getType() != MaterialKinds.RACK && 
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

    /**
     * Visible non-rack walls whose two ends both lie on target's segment at precision 0. For a
     * curved target, walls curving the other way are left out.
     */
    private List collectOverlappingWalls(WallSegment target) {
        List list = new ArrayList<>();
        LineSegment lineSeg = new LineSegment(target.getStart(), target.getEnd());

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            if (!(child instanceof WallView)) continue;

            WallView wallView = (WallView) child;

            WallSegment s = wallView.getWall();

            if(!isValidWallView(wallView)) continue;

            if (s.getUniqueId() == target.getUniqueId()) continue;
            if (!GeometryUtils.isOnSegmentPrecise(lineSeg, s.getStart(),0)
                    || !GeometryUtils.isOnSegmentPrecise(lineSeg, s.getEnd(), 0)) continue;

            if (target.getCurveAngle() != 0) {
                if (s.getCurveAngle() > 0 && target.getCurveAngle() < 0) continue;
                if (s.getCurveAngle() < 0 && target.getCurveAngle() > 0) continue;
            }

            list.add(s);
        }

        return list;
    }

    /**
     * Walls whose ends are exactly target's ends in either order, plus overlapping walls not
     * already listed.
     */
    private List collectConnectedWalls2(WallSegment target) {
        List list = new ArrayList<>();

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            if (!(child instanceof WallView)) continue;

            WallView wallView = (WallView) child;
            if (wallView.getWall() == null || wallView.getWall().getUniqueId() == target.getUniqueId())
                continue;

            WallSegment s = wallView.getWall();
            if(s.getType() == MaterialKinds.RACK) continue;
            if ((!s.getStart().equals(target.getStart()) && !s.getStart().equals(target.getEnd()))
                    || (!s.getEnd().equals(target.getStart()) && !s.getEnd().equals(target.getEnd())))
                continue;

            if (target.getCurveAngle() != 0) {
                if (s.getCurveAngle() > 0 && target.getCurveAngle() < 0) continue;
                if (s.getCurveAngle() < 0 && target.getCurveAngle() > 0) continue;
            }

            list.add(s);
        }

        List overlapping = collectOverlappingWalls(target);
        for (Object o : overlapping) {
            if (!list.contains((WallSegment) o))
                list.add((WallSegment) o);
        }

        return list;
    }

    /**
     * Only plays a long-press haptic, ignoring the global haptic setting.
     */
    private void clearSelection() {
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
    }

    /**
     * For each wall joined at w's ends, removes `remove` from its join list at the shared point,
     * unless that point is still an end of `remove`. Ids are copied first so the lists may change
     * inside the loop.
     */
    private void removeWallFromNeighbors(WallSegment w, WallSegment remove) {
        if (w.getJoinedWalls() == null) return;

        if (w.getJoinedWalls().get(w.getStart()) != null) {
            List<Integer> list = (List<Integer>) (List) ((ArrayList) w.getJoinedWalls().get(w.getStart())).stream()
                    .map(joined -> ((WallSegment) joined).getUniqueId()).collect(Collectors.toList());
            for (Integer id : list) {
                WallSegment joinedWall = getWallById(id.intValue());
                if (joinedWall != null) {
                    Point3 startPoint;
                    if (w.getStart().equals(joinedWall.getStart()))
                        startPoint = joinedWall.getStart();
                    else
                        startPoint = joinedWall.getEnd();

                    if (joinedWall.getJoinedWalls() != null && ((ArrayList) joinedWall.getJoinedWalls().get(startPoint)).contains(remove)
                            && !startPoint.equals(remove.getStart()) && !startPoint.equals(remove.getEnd())) {
                        ((ArrayList) joinedWall.getJoinedWalls().get(startPoint))
                                .removeIf(joined -> ((WallSegment) joined).getUniqueId() == remove.getUniqueId());
                    }
                }
            }
        }

        if (w.getJoinedWalls().get(w.getEnd()) != null) {
            List<Integer> list2 = (List<Integer>) (List) ((ArrayList) w.getJoinedWalls().get(w.getEnd())).stream()
                    .map(joined -> ((WallSegment) joined).getUniqueId()).collect(Collectors.toList());
            for (Integer id2 : list2) {
                WallSegment joinedWall = getWallById(id2.intValue());
                if (joinedWall != null) {
                    Point3 endPoint;
                    if (w.getEnd().equals(joinedWall.getStart()))
                        endPoint = joinedWall.getStart();
                    else
                        endPoint = joinedWall.getEnd();

                    if (joinedWall.getJoinedWalls() != null && ((ArrayList) joinedWall.getJoinedWalls().get(endPoint)).contains(remove)
                            && !endPoint.equals(remove.getStart()) && !endPoint.equals(remove.getEnd())) {
                        ((ArrayList) joinedWall.getJoinedWalls().get(endPoint))
                                .removeIf(joined -> ((WallSegment) joined).getUniqueId() == remove.getUniqueId());
                    }
                }
            }
        }
    }

    /**
     * Straight, visible, non-rack walls other than target whose footprint contains the point and
     * which do not end there. Projections landing next to a wall end are skipped; the nearest
     * remaining one comes back with its wall id as side, or null.
     */
    private GeometryUtils.ProjectionResult findNearestProjection(WallSegment target, Point3 point) {
        if (target == null || target.isBlank() || point == null) return null;

        ArrayList<GeometryUtils.ProjectionResult> results = new ArrayList<>();

        for (int i = 0; i < this.getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            if (!(child instanceof WallView)) continue;

            WallView wallView = (WallView) child;

            if(!isValidWallView(wallView)) continue;

            if (wallView.getWall().getCurveAngle() != 0 || wallView.getWall().getUniqueId() == target.getUniqueId())
                continue;

            WallSegment w = wallView.getWall();
            if (w.getStart().equals(point) || w.getEnd().equals(point)) continue;

            if (!containsPoint(w.getGeometry(), point.getX(), point.getY()))
                continue;

            GeometryUtils.ProjectionResult projection = GeometryUtils.projectPointOntoSegment(
                    point.getX(),
                    point.getY(),
                    w.getStart().getX(),
                    w.getStart().getY(),
                    w.getEnd().getX(),
                    w.getEnd().getY()
            );

            double distStart = GeometryUtils.distanceToPoint(w.getStart(), projection.getFootX(), projection.getFootY());
            double distEnd = GeometryUtils.distanceToPoint(w.getEnd(), projection.getFootX(), projection.getFootY());

            // Projections that land on an end point of the wall are skipped
            if (GeometryUtils.isNearlyOne((float) distStart, getScaleZonePx())
                    || GeometryUtils.isNearlyOne((float) distEnd, getScaleZonePx()))
                continue;

            results.add(projection);
            projection.setSide(w.getUniqueId());
        }

        if (results.isEmpty()) return null;

        GeometryUtils.ProjectionResult nearest = new GeometryUtils.ProjectionResult(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
        for (GeometryUtils.ProjectionResult p : results) {
            if (p.getDistance() < nearest.getDistance())
                nearest = p;
        }

        return nearest;
    }

    private MarkerType getMarkerAt(WallView view, float x, float y) {
        MarkerType markerType = MarkerType.NOMARKER;
        if (view == null || view.getMarkerPoints() == null) return markerType;

        return view.getMarkerPoints().hitTestMarker(x, y);
    }

    /**
     * Returns the two end points for a wall described by properties. A wall that already exists
     * keeps its start and gets the length and direction applied. A new wall is laid out around the
     * placement cursor or the view centre, inside the zone of scaledWidth by scaledHeight.
     * forceSet advances the cursor so the next wall lands beside this one.
     */
    private Point3[] computeWallEndpoints(WallProperties wallProperties, boolean isChange, boolean forceSet) {
        Point3[] endPoint = new Point3[2];

        float scaledWidth = controller.getScaleZonePx() * getScaleZonePx();
        float scaledHeight = controller.getScaleZoneRatio() * getScaleZonePx();

        float predictiveWidth = getPredictiveWidth() / scale;
        float predictiveHeight = getPredictiveHeight() / scale;

        WallSegment w = getWallById(wallProperties.index);
        if (!w.isBlank()) {
            endPoint[0] = w.getStart();
            endPoint[1] = w.getEnd();
            return adjustEndpoints(scaledWidth, scaledHeight, wallProperties, endPoint);
        }

        float displacementAdjust = getDistanceBetweenWalls();
        float displacementDown = getShiftDownWalls();

        if (wallProperties.selected) clearEditing();

        // -1E07F marks an end coordinate that has not been set
        float left;
        float top;
        // When the cursor was reset to the centre, the wall is centred on the view; otherwise it
        // starts from the cursor.
        if (wallProperties.orientation == WallProperties.Orientation.HORIZONTAL) {
            left = centerX / scale;
            top = endX;
            if (endX != -1E07F && centerY == endX)
                top = centerY / scale;
            else
                left = endX2 / scale;
        } else if (wallProperties.orientation == WallProperties.Orientation.VERTICAL) {
            top = centerY / scale;
            left = endX2;
            if (endX2 != -1E07F && centerX == endX2)
                left = centerX / scale;
            else
                top = endX / scale;
        } else {
            top = endX;
            if (endX != -1E07F && centerY == endX) {
                top = centerY / scale;
                left = centerX / scale;
            } else {
                left = endX2;
            }
        }

        float scaledBottom = GeometryUtils.roundToFloat(getScaleZonePx()/100f, 6);
        float scaledLength = wallProperties.height * scaledBottom;
        // Angled walls start half a length back from the centre along offsetEnd. With forceSet the
        // cursor moves by the thickness along that direction from the first end.
        if (wallProperties.orientation == WallProperties.Orientation.UNKNOWN || 
                (Math.abs(wallProperties.offsetEnd) != 0 && Math.abs(wallProperties.offsetEnd) != 90 && Math.abs(wallProperties.offsetEnd) != 180)) {
            if (!(left - Math.cos(Math.toRadians(wallProperties.offsetEnd)) * scaledLength / 2 < 0)
                    && !(top - scaledLength * Math.sin(Math.toRadians(wallProperties.offsetEnd)) / 2 < 0)) {
                float p2X = (float) (left - scaledLength * Math.cos(Math.toRadians(wallProperties.offsetEnd)) / 2);
                float p2Y = (float) (top - scaledLength * Math.sin(Math.toRadians(wallProperties.offsetEnd)) / 2);

                if (forceSet) {
                    endX = (float) (p2Y + (wallProperties.offsetStart * Math.sin(Math.toRadians(wallProperties.offsetEnd)) * scaledBottom));
                    endX2 = (float) (p2X + (wallProperties.offsetStart * Math.cos(Math.toRadians(wallProperties.offsetEnd)) * scaledBottom));
                }

                endPoint[0] = new Point3(p2X, p2Y);
                endPoint[1] = new Point3(endX2, endX);
                return adjustEndpoints(scaledWidth, scaledHeight, wallProperties, endPoint);
            }

            // The wall would start outside the zone: lay it out with the angle turned by 180 degrees,
            // then lay it out again from the resulting end point with the original angle
            endPoint[0] = new Point3(left, top);
            wallProperties.offsetEnd -= 180;
            endPoint[1] = new Point3(endX2, endX);
            Point3[] reversed = adjustEndpoints(scaledWidth, scaledHeight, wallProperties, endPoint);
            reversed[0] = reversed[1];
            reversed[1] = new Point3(endX2, endX);
            wallProperties.offsetEnd += 180;
            return adjustEndpoints(scaledWidth, scaledHeight, wallProperties, reversed);
        }

        // Vertical walls push the cursor right by the thickness plus 5dp and down by 5dp when
        // forceSet is true.
        if (wallProperties.orientation == WallProperties.Orientation.VERTICAL) {
            if (forceSet) {
                endX2 = left + wallProperties.offsetStart * scaledBottom + displacementAdjust;
                endX += displacementDown;
            }

            float px = 0;
            if (wallProperties.type == MaterialKinds.DOOR || wallProperties.type == MaterialKinds.WINDOW)
                px = AppUtils.dpToPx(this.getContext(), 1);

            // Half the thickness must stay inside the zone; doors and windows sit a further 1dp
            // in.
            if ((left - wallProperties.offsetStart / 2 * scaledBottom) < 0) {
                left = px + wallProperties.offsetStart / 2 * scaledBottom;
            } else if (left + wallProperties.offsetStart / 2 * scaledBottom > scaledWidth) {
                left = scaledWidth - wallProperties.offsetStart / 2 * scaledBottom - px;
            }

            boolean inMiddleWall = (top > scaledHeight / 2);
            // Example: scaleZonePx 200 makes scaledBottom 2, so height 100 gives 200 units. With
            // top 300 in a zone 1000 high, the first end is (left, 200) and adjustEndpoints sets
            // the second to (left, 400).
            if (GeometryUtils.isNearlyOne(scaledLength, getScaleZonePx())) {
                scaledLength = predictiveHeight;
            } else if (scaledLength > scaledHeight) {
                endPoint[0] = new Point3(left, 0);
                endPoint[1] = new Point3(endX2, endX);
                return adjustEndpoints(scaledWidth, scaledHeight, wallProperties, endPoint);
            }

            if (inMiddleWall) {
                if (scaledLength / 2 <= predictiveHeight / 2 && top + scaledLength / 2 < scaledHeight) {
                    endPoint[0] = new Point3(left, top - scaledLength / 2);
                } else if (scaledLength / 2 <= predictiveHeight / 2 && top + scaledLength / 2 > scaledHeight) {
                    float adjP1 = top - predictiveHeight / 2;
                    if (adjP1 < 0) adjP1 = 0;

                    endPoint[0] = new Point3(left, adjP1);
                    // Near the bottom edge the first end moves up and height shrinks to what still
                    // fits.
                    wallProperties.height = scaledLength > predictiveHeight / 2 ? (scaledHeight - (top - predictiveHeight / 2)) / scaledBottom : scaledLength / scaledBottom;
                }
            } else {
                if (scaledLength / 2 <= predictiveHeight / 2 && top - scaledLength / 2 > 0) {
                    endPoint[0] = new Point3(left, top - scaledLength / 2);
                } else if (scaledLength / 2 <= predictiveHeight / 2 && top - scaledLength / 2 < 0) {
                    endPoint[0] = new Point3(left, 0);
                    wallProperties.height = scaledLength > predictiveHeight / 2 ? (top + predictiveHeight / 2) / scaledBottom : scaledLength / scaledBottom;
                }
            }
        } else {
            float py = 0;
            if (wallProperties.type == MaterialKinds.DOOR || wallProperties.type == MaterialKinds.WINDOW)
                py = AppUtils.dpToPx(this.getContext(), 1);

            if ((top - wallProperties.offsetStart / 2 * scaledBottom) < 0) {
                top = py + wallProperties.offsetStart / 2 * scaledBottom;
            } else if (top + wallProperties.offsetStart / 2 * scaledBottom > scaledHeight) {
                top = scaledHeight - wallProperties.offsetStart / 2 * scaledBottom - py;
            }

            // Horizontal walls push the cursor down by the thickness plus 5dp and right by 5dp.
            if (forceSet) {
                endX = top + (wallProperties.offsetStart * scaledBottom) + displacementAdjust;
                endX2 += displacementDown;
            }

            // True when left is in the right half of the zone, or when the wall is wider than the
            // visible part (laid from its left edge, as the right half lays it).
            boolean inLeftWall = (left > scaledWidth / 2) || scaledLength > predictiveWidth;
            if (GeometryUtils.isNearlyOne(scaledLength, getScaleZonePx())) {
                scaledLength = predictiveWidth;
            } else if (scaledLength > scaledWidth) {
                endPoint[0] = new Point3(0, top);
                endPoint[1] = new Point3(endX2, endX);
                return adjustEndpoints(scaledWidth, scaledHeight, wallProperties, endPoint);
            }

            if (inLeftWall) {
                if (scaledLength / 2 <= predictiveWidth / 2 && left + scaledLength / 2 < scaledWidth) {
                    endPoint[0] = new Point3(left - scaledLength / 2, top);
                } else if (scaledWidth - left + predictiveWidth / 2 > scaledLength) {
                    if (scaledLength / 2 > scaledWidth - left) {
                        endPoint[0] = new Point3(left - (scaledLength - (scaledWidth - left)), top);
                        endPoint[1] = new Point3(scaledWidth, top);
                    } else {
                        endPoint[0] = new Point3(left - predictiveWidth / 2, top);
                        endPoint[1] = new Point3(endPoint[0].getX() + scaledLength, top);
                    }

                    if (isChange) wallProperties.height = scaledLength / scaledBottom;
                } else {
                    endPoint[0] = new Point3(left - predictiveWidth / 2, top);
                    endPoint[1] = new Point3(scaledWidth, top);
                }
            } else {
                if (scaledLength / 2 <= predictiveWidth / 2 && left - scaledLength / 2 > 0) {
                    endPoint[0] = new Point3(left - scaledLength / 2, top);
                } else if (scaledLength / 2 <= predictiveWidth / 2 && left - scaledLength / 2 < 0) {
                    endPoint[0] = new Point3(0, top);
                    if (scaledLength > predictiveWidth / 2) scaledLength = left + predictiveWidth / 2;
                    if (isChange) wallProperties.height = scaledLength / scaledBottom;
                }
            }
        }

        // Without isChange the second end is always rebuilt from the first by adjustEndpoints. If
        // no case set the first end, the array comes back with nulls, which callers check.
        if (!isChange) endPoint[1] = null;
        if (endPoint[0] != null && endPoint[1] == null) {
            endPoint[1] = new Point3(endX2, endX);
            return adjustEndpoints(scaledWidth, scaledHeight, wallProperties, endPoint);
        }
        return endPoint;
    }

    /**
     * Classifies how a wall, or one of its ends, meets the plan; the codes drive the branches of
     * collectConnectedWalls. Tests run in a fixed order, so earlier codes hide later ones; for
     * example a joined curved wall returns 8 before 7 is tried.
     */
    private int classifyWallJoin(WallSegment wall, MarkerType markerPoint) {
        int result = 0;

        if (markerPoint == MarkerType.MIDDLE) {
            boolean cursorExtensionActive = false;
            if (wall.getCurveAngle() == 0 && wall.getJoinedWalls().get(wall.getStart()) == null && wall.getJoinedWalls().get(wall.getEnd()) == null) {
                Point3 start = new Point3();
                Point3 end = new Point3();
                // Code 1 needs a straight wall with no joins whose two ends both project onto the
                // same wall, with non-zero coordinates.
                cursorExtensionActive = findWallAtPoint(wall, start, end, markerPoint) != null
                        && start.getX() != 0 && start.getY() != 0 && end.getX() != 0 && end.getY() != 0;
            }

            if (cursorExtensionActive) {
                result = 1;
            } else {
                GeometryUtils.ProjectionResult p1Projection = findNearestProjection(wall, wall.getStart());
                GeometryUtils.ProjectionResult p2Projection = findNearestProjection(wall, wall.getEnd());

                if (p1Projection != null && p2Projection != null)
                    result = GeometryUtils.roundTo(p1Projection.getDistance(), 2) <= GeometryUtils.roundTo(p2Projection.getDistance(), 2) ? 2 : 3;
                else if (p1Projection != null)
                    result = 2;
                else if (p2Projection != null)
                    result = 3;
                else {
                    WallSegment w = findAdjacentWall(wall);
                    if (w != null) {
                        result = 8;
                    } else {
                        WallSegment w4 = findWallToJoin(wall);
                        if (w4 != null) {
                            result = 10;
                        } else {
                            WallSegment w3 = findConnectableWall(wall);
                            if (w3 != null) {
                                result = 11;
                            } else {
                                WallSegment w2 = findConnectedWall(wall);
                                if (w2 != null) {
                                    result = 7;
                                } else {
                                    w = findJoinableWall(wall);
                                    if (w != null) {
                                        result = 5;
                                    } else if (!collectConnectedWalls2(wall).isEmpty()) {
                                        result = 4;
                                    } else {
                                        WallSegment w5 = findPerpendicularWall(wall);
                                        if (w5 != null)
                                            result = 9;
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } else if (markerPoint == MarkerType.FIRST || markerPoint == MarkerType.SECOND) {
            double x, y;
            if (markerPoint == MarkerType.FIRST) {
                x = wall.getStart().getX();
                y = wall.getStart().getY();
            } else {
                x = wall.getEnd().getX();
                y = wall.getEnd().getY();
            }

            // Passing a copy means snapToNearestWall changes only the copy, not the wall.
            WallSegment w = snapToNearestWall(wall, new Point3(x, y));
            if (w != null) {
                result = markerPoint == MarkerType.FIRST ? 2 : 3;
            } else {
                WallSegment w2 = findJoinableWall(wall);

                if (w2 != null) {
                    result = 5;
                } else {
                    List l = collectConnectedWalls2(wall);

                    if (!l.isEmpty()) {
                        result = 4;
                    } else {
                        List l2 = findCrossingWalls(wall);

                        if (!l2.isEmpty())
                            result = 6;
                    }
                }
            }
        }
        return result;
    }

    /**
     * A null footprint never contains a point.
     */
    private boolean containsPoint(WallFootprint footprint, double x, double y) {
        if (footprint == null) return false;

        return footprint.contains(x, y);
    }

    /**
     * Returns views under a model-space point, nearest first. A hit on the active wall's markers
     * returns only the matching MarkerView. Straight hits are keyed by projection distance in a
     * HashMap, so two walls at the same distance keep only one.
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
                    potentialViews.put(projection.getDistance(), child);
                }
            }
        }
        // Ningun muro recto bajo el punto: buscar muros curvos cuya region lo contenga
        if (potentialViews.isEmpty()) {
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
                    for (Point3 p : (ArrayList<Point3>) wall.getPoints()) {
                        // A locked point starts a new subpath; other points extend the current
                        // one.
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
                    arcRegion.setPath(mergedArcPath, new Region((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom));
                    Point3 vPoint = wall.toRelative(new Point3(touchX, touchY));
                    if (!arcRegion.contains((int) vPoint.getX(), (int) vPoint.getY())) continue;
                    GeometryUtils.ProjectionResult projection = GeometryUtils.projectPointOntoSegment(touchX, touchY,
                            wall.getStart().getX(), wall.getStart().getY(),
                            wall.getEnd().getX(), wall.getEnd().getY());


                    if (projection.getDistance() < conectorVirtual.getDistance()) {
                        projection.setSide(wall.getUniqueId());
                        conectorVirtual = projection;
                    }
                }
            }

            // The nearest curved wall found is represented by its end connector view.
            if (conectorVirtual.getDistance() != Double.MAX_VALUE) {
                WallView conector = getWallById(conectorVirtual.getSide()).getEndConnector();
                if (conector != null)
                    potentialViews.put(conectorVirtual.getDistance(), conector);
            }

        }
        // TreeMap ordering puts the smallest projection distance first.
        TreeMap<Double, View> orderedViews = new TreeMap<>(potentialViews);
        for (View view : orderedViews.values()) {
            selectedView.add(view);
        }
        return selectedView;
    }

    /**
     * Removes the wall's join entries at points that are no longer its start or end, for example
     * after a move. Each neighbour clears its junction there, drops the wall, loses the point
     * entry when one wall is left, then rebuilds its shape. Point ids of ends that lost all joins
     * are then reset to 0.
     */
    private void detachWall(WallSegment originalWall) {
        boolean hasTwoJoinedWalls = originalWall.getJoinedWalls() != null && originalWall.getJoinedWalls().size() == 2;
        boolean partialPairAtStart = originalWall.getJoinedWalls().get(originalWall.getStart()) != null;
        boolean partialPairAtEnd = originalWall.getJoinedWalls().get(originalWall.getEnd()) != null;
        boolean hadJoinedWallsBefore = !originalWall.getJoinedWalls().isEmpty();
        for (Iterator<Map.Entry<Point3, ArrayList<WallSegment>>> it = originalWall.getJoinedWalls().entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Point3, ArrayList<WallSegment>> entry = it.next();
            if (!entry.getKey().equals(originalWall.getEnd()) && !entry.getKey().equals(originalWall.getStart())) {

                for (WallSegment neighborWall : entry.getValue()) {
                    neighborWall.clearJunctionAt(entry.getKey());
                    if (neighborWall.getUniqueId() != originalWall.getUniqueId()) {
                        if (neighborWall.getJoinedWalls().get(entry.getKey()) != null) {
                            if (neighborWall.getJoinedWalls().get(entry.getKey()).contains(originalWall)) {
                                neighborWall.getJoinedWalls().get(entry.getKey()).remove(originalWall);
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
                        // Only the first neighbour recomputes the junction for the group at that
                        // point.
                        if (pointToBuildConector == null) {
                            ArrayList<WallSegment> replaceList = null;
                            neighborWall.updateJunctions(replaceList, entry.getKey());
                            pointToBuildConector = neighborWall;
                        }
                        neighborWall.buildShape(context);
                    }
                }
                it.remove();

            }
        }
        // The three flags were captured before the loop, so ids are cleared only for ends whose
        // joins went away in it.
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
     * Moves pointMV onto the nearest projection inside a straight, visible, non-rack wall, and
     * returns that wall. Walls ending at pointMV and projections next to a wall end are skipped;
     * no match returns null and leaves pointMV alone.
     */
    private WallSegment snapToNearestWall(WallSegment currentWall, Point3 pointMV) {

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
            WallFootprint geometry = wall2.getGeometry();
            if (!containsPoint(geometry, pointMV.getX(), pointMV.getY())) continue;
            GeometryUtils.ProjectionResult projection = GeometryUtils.projectPointOntoSegment(pointMV.getX(), pointMV.getY(),
                    wall2.getStart().getX(), wall2.getStart().getY(), wall2.getEnd().getX(), wall2.getEnd().getY());
            double lengthA = GeometryUtils.distanceToPoint(wall2.getStart(), projection.getFootX(), projection.getFootY());
            double lengthB = GeometryUtils.distanceToPoint(wall2.getEnd(), projection.getFootX(), projection.getFootY());
            // Solo se engancha si la proyeccion no cae junto a un extremo del muro
            if (!GeometryUtils.isNearlyOne((float) lengthA, getScaleZonePx()) && !GeometryUtils.isNearlyOne((float) lengthB, getScaleZonePx())) {
                projections.add(projection);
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

    /**
     * Empties the snap point list, so the next drag rebuilds it.
     */
    private void clearWallHistory() {
        joinedWalls.clear();
    }

    /**
     * For a curved wall, finds a straight, non-rack wall not already joined anywhere to it whose
     * two ends coincide with its ends at 2 decimals, in any order.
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
                if (wall2.getType() == MaterialKinds.RACK) continue;
                if (currentWallD.getJoinedWalls().values().stream()
                        .flatMap(new WallFlattener())
                        .anyMatch(new SameIdFilter(wall2)) == true) continue;


                if ((wall2.getStart().equalsAtPrecision(currentWallD.getStart(), 2) || wall2.getStart().equalsAtPrecision(currentWallD.getEnd(), 2)) && (wall2.getEnd().equalsAtPrecision(currentWallD.getStart(), 2) || wall2.getEnd().equalsAtPrecision(currentWallD.getEnd(), 2))) {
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

    /**
     * Includes hidden views and returns null when none matches. Every WallView child is assumed to
     * carry a wall.
     */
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
     * Sets the moved end, then relinks it. Neighbours come from walls with an end near the point
     * (restoreWalls) or, with removePrevious, from the wall's pending snapshot. With neighbours,
     * the wall is detached from stale points and joined to them. Without, it leaves its old node
     * and the walls left there are rejoined to each other. updateNeighbors finally refreshes the
     * opposite end.
     */
    private void applyWallGeometry(WallSegment currentWallD,
                                   Point3 point,
                                   MarkerType markerType,
                                   boolean restoreWalls,
                                   boolean removePrevious,
                                   boolean updateNeighbors) {

        if (markerType == MarkerType.SECOND)
            currentWallD.setEndpointsXY(currentWallD.getStart().getX(), currentWallD.getStart().getY(), point.getX(), point.getY());
        else if (markerType == MarkerType.FIRST)
            currentWallD.setEndpointsXY(point.getX(), point.getY(), currentWallD.getEnd().getX(), currentWallD.getEnd().getY());
        else if (markerType == MarkerType.MIDDLE) {
            // A middle move takes both ends from the active view's markers as recorded at
            // selection.
            WallView selWVActive = getWallViewActive();
            if (selWVActive != null)
                currentWallD.setEndpointsXY(selWVActive.getMarker(MarkerType.FIRST).getInitialX(), selWVActive.getMarker(MarkerType.FIRST).getInitialY(), selWVActive.getMarker(MarkerType.SECOND).getInitialX(), selWVActive.getMarker(MarkerType.SECOND).getInitialY());
        }
        // A degenerate wall is left as it is.
        if (currentWallD.getStart().equals(currentWallD.getEnd()))
            return;
        ArrayList<WallSegment> restoredWalls;
        if (restoreWalls) {
            restoredWalls = findSnapCandidates(point, (currentWallD.getUniqueId()));
        } else {
            restoredWalls = new ArrayList<>();
        }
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

            detachWall(currentWallD);

            WallSegment neighbor = restoredWalls.get(0);
            // Neighbours found by distance pull the end exactly onto the first one's end; snapshot
            // neighbours are trusted as they are.
            if (!removePrevious)
                snapPointToWall(currentWallD, neighbor, point);

            if (currentWallD.getType() == MaterialKinds.RACK) {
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

                for (WallSegment neighbor1 : restoredWalls) {

                    currentWallD.joinWall(point, neighbor1);
                    neighbor1.joinWall(point, currentWallD);
                    for (WallSegment neighbor2 : restoredWalls) {
                        if (neighbor2.getUniqueId() == neighbor1.getUniqueId()) continue;

                        neighbor1.joinWall(point, neighbor2);

                    }
                }
                // If the wall's join list at the point and the walls there differ in count, the
                // wall adds itself, so every list at a node includes all walls there.
                if (!restoredWalls.isEmpty() && currentWallD.getJoinedWalls().get(point) != null)
                    if (this.findWallsNearPoint(point).size() != currentWallD.getJoinedWalls().get(point).size() && !currentWallD.getJoinedWalls().get(point).contains(currentWallD))
                        currentWallD.joinWall(point, currentWallD);

                currentWallD.updateJunctions(this.findWallsNearPoint(point), point);
                // When no junction results, the partial junction state is cleared on both walls.
                if (!(currentWallD.getJunctionAt(point) != null)) {
                    neighbor.clearJunctionAt(point);
                    currentWallD.clearJunctionAt(point);
                }
                for (WallSegment wall : (ArrayList<WallSegment>) this.findWallsNearPoint(point)) {
                    wall.buildShape(context);
                }
            }


        } else {
            ArrayList<WallSegment> restoredWallsEnd = new ArrayList<>();
            Point3 oldPoint = null;
            // Remembers the walls at the old start node (or end node for SECOND) so they stay
            // joined to each other after the wall leaves.
            if (markerType == MarkerType.FIRST) {
                for (Map.Entry<Point3, ArrayList<WallSegment>> entry : currentWallD.getJoinedWalls().entrySet()) {
                    if (entry.getKey().equals(currentWallD.getEnd()))
                        continue;
                    if (entry.getValue().isEmpty())
                        continue;
                    oldPoint = entry.getKey();
                    restoredWallsEnd.addAll((Collection) entry.getValue().stream()
                            .filter(new TargetComparePredicate(currentWallD))
                            .collect(Collectors.toList()));
                    break;

                }
            } else if (markerType == MarkerType.SECOND) {
                for (Map.Entry<Point3, ArrayList<WallSegment>> entry : currentWallD.getJoinedWalls().entrySet()) {
                    if (entry.getKey().equals(currentWallD.getStart()))
                        continue;
                    if (entry.getValue().isEmpty())
                        continue;
                    oldPoint = entry.getKey();
                    restoredWallsEnd.addAll((Collection) entry.getValue().stream()
                            .filter(new TargetComparePredicate(currentWallD))
                            .collect(Collectors.toList()));
                    break;
                }
            }
            detachWall(currentWallD);
            currentWallD.clearJunctionAt(point);
            if (restoreWalls) {
                Point3 pPoint1 = new Point3();

                Point3 pPoint2 = new Point3();
                // Projection coordinates of 0 are read as unset, so only a filled projection moves
                // the end.
                if (findWallAtPoint(currentWallD, pPoint1, pPoint2, markerType) != null) {
                    if ((pPoint1.getX() != 0L && pPoint1.getY() != 0L && markerType == MarkerType.FIRST) || (pPoint2.getX() != 0L && pPoint2.getY() != 0L && markerType == MarkerType.SECOND)) {
                        currentWallD.setEndpointsXY(pPoint1.getX() != 0L ? pPoint1.getX() : currentWallD.getStart().getX(), pPoint1.getY() != 0L ? pPoint1.getY() : currentWallD.getStart().getY(), pPoint2.getX() != 0L ? pPoint2.getX() : currentWallD.getEnd().getX(), pPoint2.getY() != 0L ? pPoint2.getY() : currentWallD.getEnd().getY());

                    }
                }
            }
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
        if (updateNeighbors) {
            Point3 neighborPoint;
            // The opposite end of the moved point; a middle move usually resolves to the start.
            if (currentWallD.getStart().equals(point)) neighborPoint = currentWallD.getEnd();
            else neighborPoint = currentWallD.getStart();
            // When several walls meet at the opposite end they are rejoined in both directions and
            // their junction is recomputed together.
            if (currentWallD.getType() != MaterialKinds.RACK && currentWallD.getJoinedWalls() != null && currentWallD.getJoinedWalls().get(neighborPoint) != null && currentWallD.getJoinedWalls().get(neighborPoint).size() > 1) {
                ArrayList<WallSegment> unjoinedWallspair = new ArrayList<>(currentWallD.getJoinedWalls().get(neighborPoint));
                for (WallSegment wall : unjoinedWallspair) {
                    wall.clearJunctionAt(neighborPoint);
                    if (currentWallD.getUniqueId() != wall.getUniqueId()) {
                        currentWallD.joinWall(neighborPoint, wall);
                        wall.joinWall(neighborPoint, currentWallD);
                    }
                }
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

            ArrayList<WallSegment> restoredWallsEnd = new ArrayList<>();
            if (restoreWalls) {
                restoredWallsEnd = this.findWallsNearPoint(point);


            }


            // Walls now at the moved point also rebuild the junctions at their far ends.
            if (!restoredWallsEnd.isEmpty()) {

                for (WallSegment wall : restoredWallsEnd) {
                    if (wall.getUniqueId() == currentWallD.getUniqueId())
                        continue;
                    Point3 oldPoint;
                    if (wall.getStart().equals(point)) oldPoint = wall.getEnd();
                    else oldPoint = wall.getStart();
                    wall.updateJunctions(null, oldPoint);
                    ArrayList<WallSegment> restoredWallsEnd1 = findWallsNearPoint(oldPoint);
                    for (WallSegment wall2 : restoredWallsEnd1) {
                        wall2.buildShape(context);
                    }


                }


            }

        }

    }

    /**
     * Releases this marker's previous overlay. For marker drags on non-rack walls, highlights each
     * listed or overlapping wall and sets its rhombus flags, then stores the list as the marker's
     * overlay so releaseEnd can undo it.
     */
    private void showWallMenu(final WallSegment wall, List<WallSegment> wallList, MarkerType type) {

        List<WallView> walls = new ArrayList<>();

        releaseEnd(wall, type);

        if (type != MarkerType.NOMARKER
                && wall.getType() != MaterialKinds.RACK) {

            List<WallSegment> wal = collectOverlappingWalls(wall);

            if (!wal.isEmpty())
                wallList.addAll(wal);

            if (!wallList.isEmpty()) {

                List<Integer> connectedWalls = (List<Integer>) wall.getJoinedWalls()
                        .values()
                        .stream()
                        .flatMap(new WallFlattener())
                        .map(new ItemResultFunction())
                        .collect(Collectors.toList());

                for (WallSegment w : wallList) {

                    WallView wallView = findWallViewById(w.getUniqueId());

                    // The dragged wall itself and walls not yet joined to it get the active
                    // background.
                    wallView.setActiveColorBackground(w.getUniqueId() == wall.getUniqueId() || !connectedWalls.contains(w.getUniqueId()));

                    float angleOfOtherSegment = (float) GeometryUtils.roundTo(Math.toDegrees(Math.abs(GeometryUtils.bearing(w.getStart(),
                            w.getEnd()))), 1);
                    float angleOfMySegment = (float) GeometryUtils.roundTo(Math.toDegrees(Math.abs(GeometryUtils.bearing(wall.getStart(),
                            wall.getEnd()))), 1);

                    boolean isPerp = Math.abs(Math.abs(angleOfOtherSegment) - Math.abs(angleOfMySegment)) == 90;

                    // A start on the wall counts when the other wall is curved or runs at the same
                    // angle; for end drags it must also lie on the segment.
                    boolean isStart = wall.isPointOnWall(w.getStart().getX(), w.getStart().getY())
                            && (w.getCurveAngle() != 0 || angleOfOtherSegment == angleOfMySegment);

                    if (isStart && (type == MarkerType.SECOND
                            || type == MarkerType.FIRST)) {
                        isStart = GeometryUtils.isOnSegment(new LineSegment(wall.getStart(), wall.getEnd()), w.getStart());
                    }

                    wallView.setDrawStartRhombus(isStart);

                    // For middle drags, perpendicular walls whose start lies on the segment also
                    // get a start rhombus.
                    if (!isStart) {
                        if (type == MarkerType.MIDDLE) {
                            if (GeometryUtils.isOnSegment(new LineSegment(wall.getStart(), wall.getEnd()), w.getStart()) && isPerp) {
                                isStart = true;
                                wallView.setDrawStartRhombus(isStart);
                            }
                        }
                    }

                    boolean isEnd = wall.isPointOnWall(w.getEnd().getX(), w.getEnd().getY())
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

                wall.putOverlay(type, walls);

            } // !wallList.isEmpty()

        }
    }

    /**
     * Snaps a small end move to a straight direction from the fixed end: only when the point moved
     * at most 16dp. Within 3 degrees of 90 it takes the fixed end's x; within 3 of 0 or 180 it
     * takes its y; within 3 of 45 or 135 it goes onto that diagonal.
     */
    private boolean snapToWall(WallSegment wall, Point3 point, MarkerType type) {

        double dist;
        Point3 point2D = null;
        double angleOfEdit = 0;

        double disSmal = MarkerView.getScaledSixteenDp(context, scale);

        if (type == MarkerType.FIRST) {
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

        if (dist > disSmal)
            return false;

        if (point2D != null) {
            // Ветикаль
            if (Math.abs(angleOfEdit - 90) <= 3) {

                // Example: fixed end at x=100 and a point at x=102 become x=100 whenever 2 is
                // within the tolerance.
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

                double cat = GeometryUtils.distanceBetween(point, point2D);

                double bearing = GeometryUtils.bearing(type == MarkerType.FIRST ? wall.getEnd() : wall.getStart(), point);

                // The values below are degrees even though the name says radian; they are
                // converted with PI/180.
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

                double newX = point2D.getX() + cat * Math.cos(angleOfEditRadian * Math.PI / 180);
                double newY = point2D.getY() + cat * Math.sin(angleOfEditRadian * Math.PI / 180);

                // A diagonal point off screen is pulled back to the edge it crossed, keeping the
                // direction.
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


                // The snap is refused when it would move the point further than the tolerance.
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
     * Puts the placement cursor back on the view centre.
     */
    private void clearEditing() {
        endX2 = centerX;
        endX = centerY;
    }

    /**
     * Moves oldPoint to newPoint on every wall joined there, or on the wall alone when none are.
     * Returns true when it handled the move, including when it refused it, so callers then skip
     * applyWallGeometry.
     */
    private boolean moveEndpoint(WallSegment wall, Point3 oldPoint, Point3 newPoint, boolean autoWalls) {

        ArrayList<WallSegment> joinedWalls = wall.getJoinedWalls().get(oldPoint);
        if (joinedWalls == null) {
            joinedWalls = new ArrayList<>(Arrays.asList(wall));
        }

        // Unless autoWalls is set, the whole move is refused if any wall would collapse or a
        // curved wall would leave the view.
        if (!autoWalls) {
            RectF floorBox = new RectF(0.0F, 0.0F, (float) getWidth() / getScale(), (float) getHeight() / getScale());
            for (WallSegment w : joinedWalls) {
                if (GeometryUtils.isNearlyOne(
                        (float) GeometryUtils.distanceBetween(newPoint, (w.getStart().equals(oldPoint) ? w.getEnd() : w.getStart())),
                        getScaleZonePx())
                ) {
                    return true;
                }

                if (w.getCurveAngle() != 0) {
                    Point3 startPt = w.getStart().equals(oldPoint) ? newPoint : w.getStart();
                    Point3 endPt = w.getEnd().equals(oldPoint) ? newPoint : w.getEnd();

                    if (!GeometryUtils.arcFitsWithin(floorBox, startPt, endPt, w.getCurveAngle())) {
                        return true;
                    }
                }
            }
        }

        if (!joinedWalls.isEmpty()) {
            for (WallSegment joinWall : joinedWalls) {
                Point3 otherPoint = null;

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

                // moveJoin moves the wall's join entry from the old point to the new one.
                joinWall.moveJoin(oldPoint, newPoint);

                // Junctions at the far end are recomputed because the wall's direction changed.
                if (otherPoint != null) {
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

            // The node at newPoint gets its junction rebuilt for the whole group.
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
     * For straight walls only, sets the second end from the first using the height and direction.
     * The end is clipped to the box 0..cX, 0..cY, and the first end is moved back when clipping
     * shortened the wall. Example: cX 500, first (450,100), length 100 at 0 degrees gives
     * (550,100), clipped to (500,100), so the first end becomes (400,100).
     */
    private Point3[] adjustEndpoints(double cX, double cY, WallProperties adjust, Point3[] matrix) {

        if (adjust.angle == 0) {

            if (matrix.length == 2) {

                double offsetEnd = adjust.offsetEnd;

                float smallScale = GeometryUtils.roundToFloat(getScaleZonePx() / 100.0F, 6);

                double h = adjust.height * smallScale;

                if (!GeometryUtils.isNearlyOne((float) h, getScaleZonePx())) {

                    // Vertical walls are forced to 90 degrees unless already at ±90 or ±270;
                    // horizontal ones to 0 unless at 0 or ±180.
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
                    Point3[] matrixs = new Point3[]{
                            new Point3(0, 0),
                            new Point3(0, cY),
                            new Point3(cX, cY),
                            new Point3(cX, 0)
                    };

                    if (newX < 0 || newY < 0 || cX < newX || cY < newY) {
                        Point3 intersectSegments = intersectSegments(
                                matrixs,
                                matrix[0],
                                new Point3(newX, newY));

                        if (intersectSegments != null) {
                            newX = intersectSegments.getX();
                            newY = intersectSegments.getY();
                        }
                    }

                    matrix[1] = new Point3(newX, newY);

                    if (h > GeometryUtils.distanceBetween(matrix[0], matrix[1])) {
                        newX = matrix[1].getX() - h * Math.cos(Math.toRadians(offsetEnd));
                        newY = matrix[1].getY() - h * Math.sin(Math.toRadians(offsetEnd));

                        matrix[0] = new Point3(newX, newY);

                        if (newX < 0 || newY < 0 || cX < newX || cY < newY) {
                            Point3 intersectSegments = intersectSegments(
                                    matrixs,
                                    matrix[1],
                                    new Point3(newX, newY));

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
     * Restores the plan to a history list and returns the walls that must be saved. It hides every
     * wall, shows and restores the listed ones, deletes walls that were visible but are absent,
     * then cleans joins and junctions and re-applies each end. onlyX chooses exact comparison in
     * isWallChanged.
     */
    private Set collectWalls(List<WallSnapshot> wallsByPlan, boolean onlyX) {

        Set<WallSegment> result = new HashSet<>();

        List<WallSegment> wallSegments = getVisibleWalls();

        wallSegments.forEach(w -> {
            findWallViewById(w.getUniqueId()).setVisibility(GONE);
        });

        for (WallSnapshot b : wallsByPlan) {

            WallSegment matchWall = findWallById(b.zoneId, true);

            // Snapshots whose wall has no view are skipped.
            if (matchWall.isBlank()) continue;

            findWallViewById(matchWall.getUniqueId()).setVisibility(VISIBLE);

            // A wall is collected with its end neighbours when it differs from the snapshot or was
            // hidden before.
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

            WallSnapshot b = (WallSnapshot) wallsByPlan
                    .stream()
                    .filter(new ObstacleMatchPredicate(w))
                    .findAny()
                    .orElse(null);

            if (b != null) {

                if (w.getType() != RACK) {

                    // Point ids are cleared at an end where the snapshot's neighbour knowledge and
                    // the current joins disagree, and that end is unjoined from the walls there.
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

                    if (w.getStartPointId() == 0L) {
                        relayoutWalls(findSnapCandidates(w.getStart(), w.getUniqueId()), w.getStart());

                        ArrayList<WallSegment> conn = findWallsNearPoint(w.getStart());

                        for (WallSegment support : conn) {

                            support.unjoinWall(w.getStart(), w);

                        }

                    }

                    if (w.getEndPointId() == 0L) {
                        relayoutWalls(findSnapCandidates(w.getEnd(), w.getUniqueId()), w.getEnd());

                        ArrayList<WallSegment> conn = findWallsNearPoint(w.getEnd());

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

            // A wall visible before but not in the snapshot is gone: it is deleted from the
            // database and every neighbour's join lists.
            if (m.getVisibility() == GONE
                    && w.getDbId() != 0L) {//Убираем отовсюду

                WallPlanDatabase wallPlanDatabase = new WallPlanDatabase(controller.getHost());
                wallPlanDatabase.deleteWalls(new ArrayList<>(Arrays.asList(w)), controller.getGridColumns());


                //разиджоинить все стены от w
                if (w.getJoinedWalls() != null && !w.getJoinedWalls().isEmpty()) {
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

        // Joins to non-rack walls that do not end at the node are removed from the wall's lists.
        for (WallSegment w : result) {

            if (w.getType() == RACK) continue;

            if (w.getJoinedWalls() == null) continue;

            //START
            if (w.getJoinedWalls().get(w.getStart()) != null) {

                List<Integer> connectedIds = (List<Integer>) w
                        .getJoinedWalls()
                        .get(w.getStart())
                        .stream()
                        .map(new ItemResultFunction())
                        .collect(Collectors.toList());

                for (Integer id : connectedIds) {

                    if (id == w.getUniqueId()) continue;

                    WallSegment support = getWallById(id);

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
                List<Integer> connectedIds = (List<Integer>) w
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

            for (int i = 0; i < 2; i++) {

                Point3 key;

                if (i == 0) {
                    key = w.getStart();
                } else {
                    key = w.getEnd();
                }

                ArrayList<WallSegment> connected = findWallsNearPoint(key);

                // A wall alone at a node clears its joins; several walls recompute the junction
                // once, through the first, and all rebuild.
                if (connected.size() == 1) {

                    for (WallSegment support : connected) {

                        support.unjoinWall(key, null);

                        support.updateJunctions(connected, key);

                        support.buildShape(context);

                    }

                } else {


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

            WallSnapshot b = (WallSnapshot) wallsByPlan.stream()
                    .filter(new ObstacleMarkerPredicate(w))
                    .findAny()
                    .orElse(null);

            boolean neipointStartWall = false;
            boolean neipointEndWall = false;

            if (b != null && b.type != RACK) {

                // Rhombus drawing is enabled at an end whose join count differs from the
                // snapshot's neighbours plus one, the one being the wall itself in its own list.
                neipointStartWall = b.startNeighborsKnown
                        && (w.getJoinedWalls().get(w.getStart()) == null
                        || w.getJoinedWalls().get(w.getStart()).size() != b.neighborsByPoint.get(b.startPoint).size() + 1);

                neipointEndWall = b.endNeighborsKnown
                        && (w.getJoinedWalls().get(w.getEnd()) == null
                        || w.getJoinedWalls().get(w.getEnd()).size() != b.neighborsByPoint.get(b.endPoint).size() + 1);

            }

            w.setPendingState(b);

            // Re-applies both ends with snapping off so geometry and junctions match the restored
            // state.
            updateWallWithFlags(w, w.getStart(), false, MarkerType.FIRST, neipointStartWall, true);

            updateWallWithFlags(w, w.getEnd(), false, MarkerType.SECOND, neipointEndWall, true);

        }

        return result;
    }

    /**
     * Ends that have walls attached drag them along with moveEndpoint; free ends go through
     * applyWallGeometry with neighbour refresh.
     */
    private void moveWallPoint(WallView wall, WallSegment wallSegment, MarkerType markerType, Point3 previousPoint, Point3 newPoint, boolean internalButton, boolean rotate) {
        if (wall.hasWallsAt(markerType)) {
            moveEndpoint(wallSegment, previousPoint, newPoint, rotate);
        } else {
            applyWallGeometry(wallSegment, newPoint, markerType, internalButton, rotate, true);
        }
    }

    /**
     * True when a marker other than the given one on this view is actively tapped; NOMARKER always
     * gives false.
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
     * Returns the walls of all visible WallView children; 8 is View.GONE.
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
     * In MARKER mode, deletes the active wall from the database and, on success, unjoins it, hides
     * its view, returns to SHOW and resets the cursor. recordEdit pushes an undo snapshot.
     */
    private void commitMarkerWall(boolean recordEdit) {
        WallView wallViewActive = getWallViewActive();
        this.activeWallView = wallViewActive;
        if (wallViewActive != null && this.mode == EditMode.MARKER && wallViewActive.getWall() != null) {
            WallSegment wall = wallViewActive.getWall();
            ArrayList deletedWalls = new ArrayList(Arrays.asList(new WallSegment[]{wall}));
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
        // Loose mode allows 1.5 units per coordinate; exact mode compares at 6 decimals.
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
        // Thickness is stored in scaleZonePx units, so it is compared as thickness times
        // scaleZonePx against the width at two decimals.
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
            // An end joined now but without known neighbours in the snapshot uses a tighter 0.5
            // tolerance.
            if (wall.getJoinedWalls().get(wall.getStart()) != null && !snapshot.startNeighborsKnown) {
                if (!useExactMatch) {
                    if (Math.abs(snapshot.startPoint.getX() - wall.getStart().getX()) > 0.5d || Math.abs(snapshot.startPoint.getY() - wall.getStart().getY()) > 0.5d) {
                        return true;
                    }
                } else if (!snapshot.startPoint.equalsAtPrecision(wall.getStart(), 6)) {
                    return true;
                }
            }
            if (wall.getJoinedWalls().get(wall.getStart()) == null && snapshot.startNeighborsKnown) {
                return true;
            }
            if (wall.getJoinedWalls().get(wall.getStart()) != null && snapshot.startNeighborsKnown) {
                ArrayList<WallSegment> joined = new ArrayList<>();
                Iterator it = ((ArrayList) wall.getJoinedWalls().get(wall.getStart())).iterator();
                while (it.hasNext()) {
                    WallSegment other = (WallSegment) it.next();
                    if (other.getUniqueId() != wall.getUniqueId()) {
                        joined.add(other);
                    }
                }
                // The wall's own entry is excluded before the neighbour count is compared with the
                // snapshot.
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
     * For each target (all of them when snapshot is null, else the one matching its zoneId), every
     * target's database and point ids are reset. Junctions at its ends are rebuilt without it and
     * it is unjoined from walls there. When recordEdit is set and there is no snapshot, a modified
     * snapshot is pushed so the wall drops out of history.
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
                relayoutWalls(findSnapCandidates(w.getStart(), w.getUniqueId()), w.getStart());
                Iterator it3 = findWallsNearPoint(w.getStart()).iterator();
                while (it3.hasNext()) {
                    WallSegment joinedWall = (WallSegment) it3.next();
                    joinedWall.unjoinWall(w.getStart(), w);
                }
                relayoutWalls(findSnapCandidates(w.getEnd(), w.getUniqueId()), w.getEnd());
                Iterator it4 = findWallsNearPoint(w.getEnd()).iterator();
                while (it4.hasNext()) {
                    WallSegment joinedWall2 = (WallSegment) it4.next();
                    joinedWall2.unjoinWall(w.getEnd(), w);
                }
                if (recordEdit && snapshot == null) {
                    WallSnapshot wallState = new WallSnapshot(w, false);
                    wallState.modified = true;
                    notifySelection(wallState);
                }
            }
        }
    }

    /**
     * Only for a FIRST or SECOND end whose snapshot had no known neighbours. While the end has no
     * joins, the touch point is remembered; once joined, moves within 16dp of that point return
     * true so the end stays on the joint.
     */
    private boolean isEndSnapped(WallSegment wall, MarkerType markerType, Point3 snappedPoint) {
        Point3 anchor;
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
                this.attachPoints.put(markerType, new Point3(snappedPoint.getX(), snappedPoint.getY()));
            } else if (this.attachPoints.containsKey(markerType) && MarkerView.getScaledSixteenDp(this.context, this.scale) > GeometryUtils.distanceBetween((Point3) this.attachPoints.get(markerType), snappedPoint)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasSameId(WallSegment wall, final WallSegment model) {
        return model.getUniqueId() == wall.getUniqueId();
    }

    /**
     * Null views, walls and racks are invalid.
     */
    private boolean isValidWallView(WallView wallView) {
        return (wallView == null || wallView.getWall() == null || wallView.getWall().getType() == MaterialKinds.RACK) ? false : true;
    }

    public static boolean matchesWallId(WallSegment wall, final WallSegment model) {
        return model.getUniqueId() == wall.getUniqueId();
    }

    public static boolean isOtherWall(WallSegment wall, final WallSegment model) {
        return model.getUniqueId() != wall.getUniqueId();
    }

    /**
     * Separates walls meeting at one node. Each wall's end at the node is nudged by a growing
     * float offset of 1e-4 per wall (1e-4, 2e-4, 3e-4...), unjoined and given id 0, so no two ends
     * coincide. Shapes are rebuilt, then each end is re-applied without snapping.
     */
    private void alignWallsTo(ArrayList wallsToCommit, Point3 sharedEndpoint) {
        HashMap updatedMarkers = new HashMap();
        Point3 jitter = null;
        Iterator it = wallsToCommit.iterator();
        while (it.hasNext()) {
            WallSegment wall = (WallSegment) it.next();
            if (jitter == null) {
                jitter = new Point3(9.999999747378752E-5d, 9.999999747378752E-5d);
            } else {
                jitter.offset(1.0E-4f, 1.0E-4f);
            }
            WallView v = findWallViewById(wall.getUniqueId());
            if (v != null) {
                MarkerType selectedMarker = MarkerType.FIRST;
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
     * Copies the wall's ends and midpoint into its three markers as their initial positions, which
     * middle drags and snapping read later. With isSelected it also flags which ends have joined
     * walls.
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
                wallView.getMarker(MarkerType.MIDDLE).setScale(getScale());
                if (isSelected) {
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
     * Curved visible non-rack walls with the same curve angle whose two ends equal target's ends
     * exactly, in any order.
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
     * Clears the highlight on every view in the marker's overlay, then removes the overlay.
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
     * Straight, visible, non-rack walls with both ends inside this wall's footprint and running
     * parallel, the angle rounding to 0 or ±180.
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
     * Visible non-rack walls sharing no end with this wall, with exactly one end on it and
     * crossing at 90 degrees after rounding to 0.1.
     */
    private List findCrossingWalls(WallSegment wall) {
        List<WallSegment> pWallsStabbed = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);
            if (childView.getVisibility() != 8 && (childView instanceof WallView)) {
                WallView n = (WallView) childView;
                if (!(n.getWall() == null || n.getWall().getUniqueId() == wall.getUniqueId() || n.getWall().getType() == MaterialKinds.RACK)) {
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
        // With suffixNumber 0 a prefix match counts as taken, so "Wall 12" also blocks "Wall 1".
        // Counting starts at suffixNumber + 1: base "Wall", suffix 3 and a visible "Wall 4" give
        // "Wall 5".
        boolean allowPrefixMatch = suffixNumber == 0;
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
                    // 0 is View.VISIBLE; hidden walls do not reserve names.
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
     * false appends " 2". true reads the last word as a number and finds the next free name: "Door
     * 2" with "Door 3" visible gives "Door 4". A name whose last word is not a number comes back
     * unchanged.
     */
    private String makeCopyName(WallSegment wall, boolean isFirstCopy) {
        if (!isFirstCopy) {
            return wall.getName() + " 2";
        }
        int suffixNumber;
        try {
            suffixNumber = Integer.parseInt(lastWord(wall.getName()));
        } catch (Exception e) {
            return wall.getName();
        }
        return findUniqueName(withoutLastWord(wall.getName()), suffixNumber);
    }

    public static boolean differsInId(WallSegment wall, final WallSegment model) {
        return model.getUniqueId() != wall.getUniqueId();
    }

    /**
     * For two curved non-rack walls: with different curve angles, both ends must coincide at 2
     * decimals in any order; with equal angles, only the reversed order counts.
     */
    private WallSegment findConnectedWall(WallSegment wall) {
        if (wall.getCurveAngle() != 0.0d) {
            for (int i = 0; i < getChildCount(); i++) {
                View childView = getChildAt(i);
                if (childView.getVisibility() != 8 && (childView instanceof WallView)) {
                    WallView n = (WallView) childView;
                    if (n.getWall() != null && n.getWall().getCurveAngle() != 0.0d && n.getWall().getUniqueId() != wall.getUniqueId()) {
                        WallSegment neighborWall = n.getWall();
                        if (neighborWall.getType() != MaterialKinds.RACK) {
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


    /**
     * Layout parameters of a child: offset, margin and optional anchor.
     */
    public static class WallLayoutParams extends LayoutParams {
        /**
         * marginX and marginY come from the WallView position; left, top, right and bottom are
         * pixel bounds that onMeasure writes and onLayout reads.
         */
        public float marginX = 0, marginY = 0;
        public float offsetX, offsetY;
        public Float anchorX = null, anchorY = null;

        private float left = 0;
        private float top = 0;
        private float right = 0;
        private float bottom = 0;

        public WallLayoutParams(int width, int height, float _offsetX, float _offsetY) {
            super(width, height);
            offsetX = _offsetX;
            offsetY = _offsetY;
        }

        /**
         * Converted params start with zero bounds and no anchors.
         */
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
        // Only curved walls with joins at either end are searched.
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
                        if (w.getType() == MaterialKinds.RACK) {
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
    private void relayoutWalls(List walls, Point3 pos) {
        for (WallSegment w1 : (List<WallSegment>) walls) {
            if (w1 != null) {
                w1.clearJunctionAt(pos);
            }
        }
        for (WallSegment w1 : (List<WallSegment>) walls) {
            if (w1 != null) {
                // Only the first non-null wall recomputes the junction, and it does so for the
                // whole group.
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
                    if (w.getType() == MaterialKinds.RACK) continue;
                    if (wall.getJoinedWalls().values().stream().flatMap(
                            new WallFlattener()).anyMatch(new SameIdFilter(w))) {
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
        // A point this far outside lies under no marker, so an active view is always turned off.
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
        // An array of any other length is left untouched and 0 is returned.
        if (angleWalls.length == 2) {
            WallView wallView = findWallViewById(w.getUniqueId());
            if (w.getCurveAngle() == 0) {
                angleWalls[0] = wallView.getMarker(MarkerType.MIDDLE).getRadiansRotationWallLine();
                measure = w.getLength();
            } else {
                double[] reAngle = wallView.getMarker(
                        MarkerType.MIDDLE).getRadiansRotationWallArc();
                angleWalls[0] = reAngle[0];
                angleWalls[1] = reAngle[1];
                measure = wallView.getMarker(MarkerType.MIDDLE).getOriginalLen();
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
            // Touches on a marker keep the view active and return false.
            if (wv.getMarkerPoints().hitTestMarker(x, y) == MarkerType.NOMARKER) {
                wv.setActive(false);
                controller.getCache().removeMarkers(wv);
                wv.setStatusView(WallView.TouchStatus.WAIT_LONG_TAP);
                return true;
            }
        }
        return false;
    }
    /**
     * Saves the router with the given area through the database and returns its result.
     */
    public boolean hitTestWall(RouterInfo ap, long odArea) {
        WallPlanDatabase db = new WallPlanDatabase(controller.getHost());
        return db.saveRouter(ap, odArea);
    }
    /**
     * Fills default angle, thickness, orientation and height for a wall type, then measures the
     * end points computeWallEndpoints would give without moving the cursor, and shrinks height
     * when they are closer. Example: scaleZonePx 200 and ends 300 apart measure 150. The height
     * never drops below 5.
     */
    public WallProperties fillWallMeasures(WallProperties materialWall) {
        // default support material is WALL
        if (materialWall == null) {
            materialWall = new WallProperties();
            materialWall.type = MaterialKinds.WALL;
        }
        materialWall.angle = 0;
        materialWall.offsetEnd = 0;// offset end wall
        materialWall.offsetStart = WallSegment.getDefaultThickness(materialWall.type) * 100f;
        float zoneWall = computeZoneLimit(materialWall.type, WallProperties.Orientation.VERTICAL);
        float zoneWallHorizontal = computeZoneLimit(materialWall.type, WallProperties.Orientation.HORIZONTAL);
        // The shorter of the vertical and horizontal zone limits becomes the height, and its
        // orientation is used when none was set.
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
        Point3[] points = computeWallEndpoints(materialWall, true, false);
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
        // Saves the walls for the current zone id with the zone scale.
        WallPlanDatabase db = new WallPlanDatabase(controller.getHost());
        return db.saveWalls(dataSet, controller.getGridColumns(), getScaleZonePx());
    }

    /**
     * Sets offsets and anchors on the child's params before adding it.
     */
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
        if (wall.isBlank()) {
            return new WallProperties();
        }
        WallProperties wallInfo = new WallProperties();
        wallInfo.index = wall.getUniqueId();
        wallInfo.angle = Math.toDegrees(wall.getCurveAngle());
        wallInfo.type = wall.getType();
        wallInfo.offsetEnd = wall.getAngle();
        // Length is converted back to height units by dividing by scaleZonePx/100: scaleZonePx 200
        // and length 300 give 150. Thickness becomes hundredths of scaleZonePx.
        float areaCm = getScaleZonePx() / 100f;
        float rounded = GeometryUtils.roundToFloat(areaCm, 6);
        rounded = GeometryUtils.roundToFloat(wall.getLength() / rounded, 4);
        wallInfo.height = rounded;
        rounded = GeometryUtils.roundToFloat((
                wall.getWidth() / getScaleZonePx()) * 100f, 4);
        wallInfo.offsetStart = rounded;
        // The open direction is returned in the layer field.
        wallInfo.layer = wall.getOpenDirection();
        if (!getMaterialWall().isEmpty()) {
            Optional<WallMaterials.Material> match = getMaterialWall().stream().
                    filter(new WallMaterialPredicate(wall)).findAny();
            // Material is null when no known material matches the wall.
            wallInfo.material = match.orElse(null);
        }
        WallProperties.Orientation orientation = WallProperties.Orientation.fromAngle(
                wall.getAngle());
        wallInfo.orientation = orientation;
        return wallInfo;
    }
    public void updateWallFromInfo(WallProperties properties) {
        // Deactivates any active wall first so handleInput starts from no active wall.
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
        // Only doors change; the new direction is rebuilt and saved through attachWall.
        if (wall.getType() == MaterialKinds.DOOR) {
            wall.setOpenDirection(layer);
            wall.buildShape(getContext());
            requestLayout();
            attachWall(wall);
        }
    }
    public void attachWall(WallSegment wall) {
        // Saves the wall alone and pushes a snapshot.
        ArrayList pool = new ArrayList(0);
        joinWallWith(wall, pool);
    }

    /**
     * Sets scale; requestLayout is called only when asked.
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
        // When the pool already holds the wall, the wall is not added a second time.
        if (!pool.isEmpty() && pool.stream().anyMatch(new ObstacleOpenPredicate(wallOfReference))) {
            walls = new ArrayList();
        } else {
            walls = new ArrayList(Arrays.asList(wallOfReference));
        }
        if (!pool.isEmpty()) {
            walls.addAll(pool);
        }
        boolean confirm = applyWallSelection(walls);
        // A snapshot is pushed only when the database save succeeds; the host view is refreshed
        // either way.
        if (confirm) {
            notifySelection(new WallPlanDatabase.WallSnapshot(wallOfReference, false));
        }
        getModel().getHost().refreshView();
    }

    public View addWallView(View child) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        WallLayoutParams wLp;
        if (lp != null) {
            wLp = generateLayoutParams(lp);
        } else {
            wLp = generateDefaultLayoutParams();
        }
        // Wall views are positioned from their own model position.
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
        // A view attached elsewhere is detached first; a parent that is not a ViewGroup throws.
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
        // Exceptions are logged and return false.
        try {
            boolean isMarker = (mode == EditMode.MARKER);
            if (!editHistory.canUndo()) return false;
            // The cursor is reset and the active view deactivated before the previous snapshot
            // list is applied.
            endX2 = centerX;
            endX = centerY;
            WallView old = null;
            if (mode == EditMode.MARKER) {
                old = getWallViewActive();
                deactivateWallView(old);
            }
            List walls = editHistory.undo();
            Set<WallSegment> relayoutSet = collectWalls(
                    walls, true);
            boolean dataChanged = false;
            // Returns the database save result, or false when nothing differed.
            if (!relayoutSet.isEmpty()) {
                dataChanged = applyWallSelection(new ArrayList<>(relayoutSet));
            }
            // MARKER mode returns only when the previously active view is still visible.
            if (isMarker && old != null && old.getVisibility() == VISIBLE) {
                mode = EditMode.MARKER;
                controller.getCache().showMarkers(old);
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
        // A null wall, marker or active view does nothing. Exceptions are logged.
        try {
            WallView wallView = getWallViewActive();
            ArrayList collect = new ArrayList();
            if (source == null || wallView == null || marker == null) {
                return;
            }
            // 1e-4 as a float; adding it to an end makes it differ from the node it leaves.
            Point3 correctionPrec = new Point3(9.999999747378752E-5, 9.999999747378752E-5);
            // For FIRST or SECOND, the walls at that node are filtered into the save list, and
            // alignWallsTo nudges every wall there apart.
            if (marker == MarkerType.FIRST) {
                Point3 attachPt = new Point3(source.getStart().getX(), source.getStart().getY());
                if (source.getJoinedWalls().get(source.getStart()) != null) {
                    ArrayList mergeKey = new ArrayList((Collection) source.getJoinedWalls().get(attachPt));
                    collect.addAll((Collection) mergeKey.stream().filter(
                            new SegmentCoversPredicate(source)).collect(Collectors.toList()));
                    alignWallsTo(mergeKey, attachPt);
                }
            } else if (marker == MarkerType.SECOND) {
                Point3 attachPtEnd = new Point3(source.getEnd().getX(), source.getEnd().getY());
                if (source.getJoinedWalls().get(source.getEnd()) != null) {
                    ArrayList mergeKey = new ArrayList((Collection) source.getJoinedWalls().get(attachPtEnd));
                    collect.addAll((Collection) mergeKey.stream().filter(
                            new SegmentOverlapPredicate(source)).collect(Collectors.toList()));
                    alignWallsTo(mergeKey, attachPtEnd);
                }
            } else {
                // marker middle
                Point3 refStartDirtyWall = null;
                Point3 refEndDirtyWall = null;
                ArrayList res = new ArrayList();
                ArrayList rse = new ArrayList();
                wallView.setHasWalls(false, MarkerType.FIRST);
                // remove joined wall on start point
                if (source.getJoinedWalls().get(source.getStart()) != null) {
                    source.setStartPointId(0L);
                    ArrayList<WallSegment> mergeWalls = (ArrayList) source.getJoinedWalls().get(source.getStart());
                    res.addAll((Collection) mergeWalls.stream().
                            filter(new WallEqualsPredicate(source)).collect(Collectors.toList()));
                    List list = (List) mergeWalls.stream().
                            filter(new WallOverlapPredicate(source)).collect(Collectors.toList());
                    collect.addAll(new ArrayList(list));
                    refStartDirtyWall = new Point3(source.getStart().getX(), source.getStart().getY());
                }
                source.removeJoin(source.getStart());
                int collectSize = collect.size();
                for (int i = 0; i < collectSize; i++) {
                    WallSegment wa = (WallSegment) collect.get(i);
                    if (wa.getUniqueId() == source.getUniqueId()) {
                        continue;
                    }
                    wa.unjoinWall(source.getStart(), source);
                }
                Point3 start = source.getStart().add(correctionPrec);
                Point3 end = source.getEnd();
                source.setEndpoints(start, end);
                updateWall(source, source.getStart(), false, MarkerType.FIRST, false);

                wallView.setHasWalls(false, MarkerType.SECOND);
                // remove JointedWall on end point
                if (source.getJoinedWalls().get(source.getEnd()) != null) {
                    source.setEndPointId(0L);
                    ArrayList<WallSegment> mergeWalls = (ArrayList) source.getJoinedWalls().get(source.getEnd());
                    List<WallSegment> list = (List<WallSegment>) mergeWalls.stream().filter(
                            new TargetComparePredicate(source)).collect(Collectors.toList());

                    rse.addAll(list);
                    list = mergeWalls.stream().filter(new WallPredicate(source)).collect(Collectors.toList());
                    collect.addAll(new ArrayList(list));
                    refEndDirtyWall = new Point3(source.getEnd().getX(), source.getEnd().getY());
                }
                source.removeJoin(source.getEnd());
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
            // Saves the wall with the detached walls and pushes a snapshot.
            joinWalls(source, collect, marker);
        } catch (Exception error) {
            Log.e("Error unjoin ", error.getMessage(), error);
        }
    }
    /**
     * Compute the end points of a wall centred at (m, p), moved back inside the
     * bounds when an end point lies outside them.
     * <p>
     * The method returns an array of 3 Point3:
     * - index 0: first end point
     * - index 1: second end point
     * - index 2: corrected centre point, or null when no end point was moved
     *
     */
    public Point3[] computeWallArcPoints(double m, double p, double w, double scale,
                                           double wAngle,  double[] angles) {
        // m and p are the pixel centre. For straight walls w is the full length split evenly
        // around the centre; for curved walls w is the distance to the arc midpoint along two
        // bearings. Example at scale 1: m 50, p 100, w 200, angle 0 gives a first end at -50,
        // clamped to 0, so the centre becomes 100 and the second end 200.
        Point3[] points = new Point3[3];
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
        double x1 = start1X * scale;
        double y1 = start1Y * scale;
        if (isOutOfBounds(x1, y1)) {
            if (points[2] == null) points[2] = new Point3();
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
        if (isOutOfBounds(x2, y2)) {
            if (points[2] == null) {
                points[2] = new Point3();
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

        points[0] = new Point3(start1X, start1Y);
        points[1] = new Point3(start2X, start2Y);
        if (points[2] != null) {
            points[2].setX((points[2].getX() / scale));
            points[2].setY((points[2].getY() / scale));
        }
        return points;
    }
    public PredictiveLoader getModel() {
        return controller;
    }

    /**
     * First visible wall view asking for a rhombus.
     */
    public WallView getWallViewActiveRhombus() {
        for (int i = 0;  i < getChildCount();  i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                if (child instanceof WallView) {
                    WallView wallView = (WallView) child;
                    if (wallView.shouldDrawRhombus())
                        return wallView;
                }
            }
        }
        return null;
    }
    /**
     * The first active visible view wins when several are active; getArrayWallViewActive returns
     * all of them.
     */
    public WallView getWallViewActive() {
        for (int i = 0;  i < getChildCount();  i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                if (child instanceof WallView) {
                    WallView wallView = (WallView) child;
                    if (wallView.isActive())
                        return wallView;
                }
            }
        }
        return null;
    }

    public List<WallView> getArrayWallViewActive() {
        List<WallView> list = new ArrayList<>();
        for (int i = 0;  i < getChildCount();  i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                if (child instanceof WallView) {
                    WallView wallView = (WallView) child;
                    if (wallView.isActive())
                        list.add(wallView);
                }
            }
        }
        return list;
    }

    public List<WallView> getVisibilityWallViews() {
        List<WallView> list = new ArrayList<>();
        for (int i = 0;  i < getChildCount();  i++) {
            View child = getChildAt(i);
            if (child instanceof WallView) {
                if (child.getVisibility() != GONE)
                    list.add((WallView) child);
            }
        }
        return list;
    }

    /**
     * Places a copy of the wall beside it. The copy is shifted sideways by its width plus 5dp,
     * with both ends drawn 5dp toward the midpoint. If the copy's centre lands elsewhere because
     * it was clamped into the view, it is deleted and the other side is tried.
     */
    public void tryShiftWall(final WallSegment wall) {
        float margin = getDistanceBetweenWalls();
        final float shiftDown = getShiftDownWalls();

        WallSegment shiftedUp = null;
        WallSegment holdCurrentWall = selectedWall;
        selectedWall = wall.copy();

        double shiftDownBearing = GeometryUtils.bearing(selectedWall.getStart(), selectedWall.getEnd());

        double dx = Math.sin(shiftDownBearing) * (selectedWall.getWidth() + margin);
        double dy = Math.cos(shiftDownBearing) * (selectedWall.getWidth() + margin);

        Point3 down1 = selectedWall.getStart();
        Point3 down2 = selectedWall.getEnd();

        down1 = GeometryUtils.dividePoint(down1, selectedWall.getMidpoint(), shiftDown);
        down2 = GeometryUtils.dividePoint(down2, selectedWall.getMidpoint(), shiftDown);

        Point3 down = new Point3(down1.getX() - dx, down1.getY() + dy);
        Point3 up = new Point3(down2.getX() + dx, down2.getY() - dy);
        Point3 chosenPoint = null;
        if (selectedWall.getCurveAngle() == 0) {
            // For straight walls the side is chosen by the sign of dx.
            if (selectedWall.getMidpoint().getX() - dx > selectedWall.getMidpoint().getX())
                chosenPoint = down;
            else
                chosenPoint = up;
        } else {
            // Determine whether the curve's arc fits within the view bounds or not
            boolean arcFits = GeometryUtils.arcFitsWithin(new RectF(0, 0, getWidth() / getScale(), getHeight() / getScale()),
                    selectedWall.getStart(), selectedWall.getEnd(), selectedWall.getCurveAngle());

            boolean fitsClockwise = selectedWall.getCurveAngle() > 0;

            // For curved walls, the down side is used when a clockwise arc fits the view or a
            // counter-clockwise one does not.
            if (fitsClockwise ? arcFits : !arcFits)
                chosenPoint = down;
            else
                chosenPoint = up;
        }

        shiftedUp = createWallFromCopy(chosenPoint.getFloatX() * scale, chosenPoint.getFloatY() * scale);
        // Midpoints compare at one decimal.
        if (shiftedUp != null && !shiftedUp.getMidpoint().equalsAtPrecision(chosenPoint, 1)) {
            commitMarkerWall(false);
            createWallFromCopy((chosenPoint.equals(down) ? up : down).getFloatX() * scale, (chosenPoint.equals(down) ? up : down).getFloatY() * scale);
        }

        // The previous template wall is restored even after two attempts.
        selectedWall = holdCurrentWall;
    }

    /**
     * Pixels are converted to model coordinates before hit testing.
     */
    public boolean hasWallAt(float x, float y) {
        return !findViewsAt(x / scale, y / scale).isEmpty();
    }
    /**
     * Returns true when the point hits currentWall itself or one of its markers.
     */
    public boolean isPointOnOtherWall(float x, float y, WallSegment currentWall) {
        ArrayList views = findViewsAt(x / scale, y / scale);

        for (Object objView : views) {
            View view = (View)objView;
            if (view instanceof WallView) {
                WallView wallView = (WallView)view;
                if (currentWall != null && wallView.getWall().getUniqueId() == currentWall.getUniqueId())
                    return true;
            }
            if (view instanceof MarkerView) {
                MarkerView makerView = (MarkerView)view;
                if (makerView.getMarkerPoints() != null && makerView.getMarkerPoints().getWallView() != null && makerView.getMarkerPoints().getWallView().getWall() != null) {
                    if (currentWall != null && makerView.getMarkerPoints().getWallView().getWall().getUniqueId() == currentWall.getUniqueId())
                        return true;
                }
            }
        }

        return false;
    }
    /**
     * No-op; present only to satisfy PredictiveLoader.ModelListener.
     */
    @Override
    public void onModelLoaded(final ArrayList models, final ArrayList items, final EmptyBase info, final float scaleX, final float currentScaleX, float maxScale, final String fileName) {
    }

    /**
     * Only the first call builds the history; later calls are ignored.
     */
    public void setWallItems(final List<WallSegment> wallItems) {
        if (editHistory == null) {
            ArrayList<WallPlanDatabase.WallSnapshot> listItems = new ArrayList<WallPlanDatabase.WallSnapshot>();
            for (WallSegment wallSegment : wallItems)
                listItems.add(new WallPlanDatabase.WallSnapshot(wallSegment, false));
            editHistory = new ListHistory(listItems);
        }
    }

    /**
     * The argument is a wall id, matched with findItemById.
     */
    public WallPlanDatabase.WallSnapshot getHistoryItem(int index) {
        return editHistory.findItemById(index);
    }

    public EmptyBase getInfo()
    {
        return null;
    }

    public float getMaxScale() { return maxScale; }

    public boolean getIsMarkerMoved()
    {
        return dragging;
    }

    /**
     * Any non-null params are accepted.
     */
    @Override protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p != null;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (activeWallView != null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() != GONE && child != activeWallView)
                    drawChild(canvas, child, getDrawingTime());
            }
            // The active wall view is drawn last so it stays on top
            if (activeWallView.getVisibility() != GONE)
                drawChild(canvas, activeWallView, getDrawingTime());
            return;
        }
        // Without an active view children draw in their normal order.
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // For multi-touch, the pointer whose position differs from the primary is recorded
        // relative to the parent's scroll. The view never intercepts.
        int pointerCount = event.getPointerCount();
        if (event.getPointerCount() > 1) {
            MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
            for (int i = 0; i < pointerCount; i++) {
                event.getPointerCoords(i, coords);
                if (coords.x != event.getX() || coords.y != event.getY()) {
                    downPoint.x = (int) coords.x - ((View) getParent()).getScrollX();
                    downPoint.y = (int) coords.y - ((View) getParent()).getScrollY();
                }
            }
        }
        if (controller != null && controller.getCache() != null)
            event.getPointerCount();
        return false;
    }

    public WallMaterials getWallMaterials() {
        // Materials load lazily from the host's second model path.
        if (materials == null)
            materials = new WallMaterials(controller.getHost().getModelPaths()[1], controller);
        return materials;
    }

    /**
     * Rebuilds the other end from a snapped end. Straight walls go r along r2[0]; curved walls go
     * r along each of the two bearings. FIRST adds the offset and SECOND subtracts it: FIRST at
     * (10,20), r 100, r2[0] 0 gives (110,20). Other markers give a default point.
     */
    public Point3 computeEndPoint(MarkerType marker, double markerX, double markerY, double r, double w, double[] r2) {
        double c = 0;
        double centerX = 0;
        if( marker ==  MarkerType.FIRST ) {
            if( w == 0 ) {
                c = Math.cos(r2[0]);
                centerX = c*r;
                c = Math.sin(r2[0]);
            } else {
                double c1 = Math.cos(r2[0]);
                double c2 = Math.cos(r2[1]);
                centerX = (c1+c2)*r;
                c = (Math.sin(r2[0])+Math.sin(r2[1]));
            }
            return new Point3((float)(markerX+centerX), (float)(markerY+r*c));

        } else if( marker ==  MarkerType.SECOND ) {
            if( w == 0 ) {
                c = Math.cos(r2[0]);
                centerX = c*r;
                c = Math.sin(r2[0]);
            } else {
                double c1 = Math.cos(r2[0]);
                double c2 = Math.cos(r2[1]);
                centerX = (c2+c1)*r;
                c = (Math.sin(r2[1])+Math.sin(r2[0]));
            }
            return new Point3((float)(markerX-centerX), (float)(markerY-r*c));
        }
        return new Point3();
    }
    /**
     * Deletes the active marker wall and records the edit.
     */
    public void resetState() {
        this.commitMarkerWall(true);
    }

    public boolean hasSelectedWall() {
        return selectedWall != null;
    }

    /**
     * True while a release is waiting to be treated as a middle move.
     */
    public boolean isLocked() {
        return hasPendingTap;
    }
    public void refreshActiveWalls() {
        // Deactivate every active wall view
        for (WallView wall : getArrayWallViewActive())
            deactivateWallView(wall);
    }



    public ArrayList<WallMaterials.Material> getMaterialWall() {
        if(controller!=null)
            return getWallMaterials().getMaterials();
        else  return new ArrayList<>();
    }


    /**
     * Pixel coordinates; points on the edges are inside.
     */
    public boolean isOutOfBounds(final double x, final double y) {
        if( x < 0 )
            return true;
        if( y < 0 )
            return true;
        if( x > getWidth() )
            return true;
        if( y > getHeight() )
            return true;
        return false;
    }

    public double[] clampPoint(double endX, double endY) {
        if( endX < 0 )
            endX = 0;
        if( endX > getWidth() )
            endX = getWidth();

        if( endY < 0 )
            endY = 0;
        if( endY > getHeight() )
            endY = getHeight();

        return new double[] {(double)endX, (double)endY};
    }
    /**
     * Takes model coordinates and stores pixels, then resets the cursor and dragMode so the next
     * new wall is centred.
     */
    public void setCenter(float xc, float yc) {
        centerX = (xc * scale);
        centerY = (yc * scale);

        clearEditing();
        dragMode = MaterialKinds.NONE;
    }

    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public boolean hasWallSet() {
        return editHistory != null;
    }



    /**
     * Models of all router diagram children; null models are skipped.
     */
    public ArrayList<RouterData.Model> getModelRouters() {
        ArrayList<RouterData.Model> models = new ArrayList<RouterData.Model>();
        int flags = 5 & 0;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof RouterDiagramView) {
                RouterData.Model model = ((RouterDiagramView) getChildAt(i)).getModelRouter();
                if (model != null)
                    models.add(model);
            }
        }
        return models;
    }

    /**
     * Deletes the router through the database and returns its result.
     */
    public boolean placeRouter(RouterInfo router, long gridColumns) {
        WallPlanDatabase itemModel = new WallPlanDatabase(controller.getHost());
        return itemModel.deleteRouter(router, gridColumns);
    }


    public ArrayList<RouterInfo> getRouters() {
        ArrayList<RouterInfo> models = new ArrayList<RouterInfo>();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof RouterDiagramView)
                models.add(((RouterDiagramView)getChildAt(i)).getRouter());
        }
        return models;
    }

    /**
     * Visible wall views that carry a wall.
     */
    public int getCountWalls() {
        int count = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                if (child instanceof WallView) {
                    WallView wallView = (WallView) child;
                    if (wallView.getWall() != null)
                        count++;
                }
            }
        }
        return count;
    }

    public List<WallSegment> getVisibleWalls() {
        List<WallSegment> walls = new ArrayList<WallSegment>();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                if (child instanceof WallView) {
                    WallView wallView = (WallView) child;
                    if (wallView.getWall() != null)
                        walls.add(wallView.getWall());
                }
            }
        }
        return walls;
    }



    public float getScale() {
        return scale;
    }

    // Reads the zone scale from the database once and caches it
    public float getScaleZonePx() {
        if (scaleZonePx == -1.0f) {
            PredictiveLoader loader = controller;
            if (loader != null) {
                SQLiteDatabase database = null;
                try {
                    database = loader.getHost().getDatabase();
                    if (database != null) {
                        Cursor cursor = database.rawQuery("SELECT Zones.Scale FROM Zones WHERE Zones._id = "
                                + controller.getGridColumns(), null);
                        if (cursor.moveToFirst())
                            scaleZonePx = GeometryUtils.roundToFloat(cursor.getFloat(cursor.getColumnIndexOrThrow("Scale")), 6) * 100.0f;
                        cursor.close();
                    }
                } catch (SQLException e) {
                    Log.e("getmScaleZone", e.getMessage());
                } catch (Exception e) {
                    Log.e("getmScaleZone", e.getMessage());
                } finally {
                    // resetView runs whenever a database was obtained, even after an error.
                    if (database != null)
                        controller.getHost().resetView();
                }
            }
        }
        return scaleZonePx;
    }


    public int getFingersCount() {
        // Returns the host's orientation value.
        return controller.getHost().getOrientation();
    }
    public WallSegment getWallById(int pointId) {
        return findWallById(pointId, true);
    }

    /**
     * includeHidden decides whether GONE views are searched.
     */
    public WallSegment findWallById(int pointId, boolean includeHidden) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != null && (includeHidden || child.getVisibility() != GONE)) {
                if (child instanceof WallView) {
                    WallView wallView = (WallView) child;
                    if (wallView.getWall().getUniqueId() == pointId)
                        return wallView.getWall();
                }
            }
        }

        // Not found: return an empty wall instead of null
        return new WallSegment();
    }

    /**
     * 100 is used when the host has no display size.
     */
    public int getScreenWidth() {
        if (controller != null && controller.getHost() != null && controller.getHost().getDisplaySize() != null)
            return controller.getHost().getDisplaySize().x;
        return 100;
    }

    public int getScreenHeight() {
        if (controller != null && controller.getHost() != null && controller.getHost().getDisplaySize() != null)
            return controller.getHost().getDisplaySize().y;
        return 100;
    }

    /**
     * Assumes the parent is a View.
     */
    public int getPredictiveHeight() {
        return ((View)getParent()).getHeight();
    }

    public int getPredictiveWidth() {
        return ((View)getParent()).getWidth();
    }

    /**
     * Uses the bounds computed in onMeasure, rounded to 4 decimals then truncated, and passes
     * scale to walls and markers.
     */
    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0;  i < getChildCount();  i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                WallLayoutParams params = (WallLayoutParams)child.getLayoutParams();
                child.layout((int) GeometryUtils.roundToFloat(params.left, 4), (int) GeometryUtils.roundToFloat(params.top, 4),
                        (int) GeometryUtils.roundToFloat(params.right, 4), (int) GeometryUtils.roundToFloat(params.bottom, 4));

                if (child instanceof WallView) {
                    WallView wallView = (WallView) child;
                    wallView.setScale(scale);
                } else if (child instanceof MarkerView) {
                    MarkerView markerView = (MarkerView) child;
                    markerView.setScale(scale);
                } else if (child instanceof RouterDiagramView) {
                    RouterDiagramView routerDiagramView = (RouterDiagramView) child;
                    routerDiagramView.refresh();
                }
            }
        }
    }

    public void clearCaptionRects() {
        synchronized (this) {
            captionRects.clear();
        }
    }
    public void addCaptionRect(final CaptionRect rect) {
        synchronized (this) {
            captionRects.add(rect);
        }
    }
    public ArrayList<CaptionRect> getCaptionRectArray() {
        synchronized (this) {
            // Returns the list itself, not a copy.
            return captionRects;
        }
    }

    /**
     * Hit test against a wall outline. A wall whose on-screen width is below aWidth dp uses aWidth
     * dp in pixels instead. A straight wall becomes a rectangle from its ends pulled in by half
     * the width and extended sideways by the width; a curved wall follows both arcs.
     */
    boolean isPointInWallPath(WallSegment wall, float x, float y, float aWidth) {
        Path wallPath = new Path();

        float wallWidth = AppUtils.dpToPx(context, aWidth);
        if (!(wall.getWidth() * scale < wallWidth))
            wallWidth = wall.getWidth();

        if (wall.getCurveAngle() == 0.0) {
            Point3 wallStart = wall.getStart(), wallEnd = wall.getEnd();

            Point3 start = GeometryUtils.dividePoint(wallStart, wallEnd, wallWidth / 2.0f);
            Point3 end = GeometryUtils.dividePoint(wall.getEnd(), wall.getStart(), wallWidth / 2.0f);

            double degrees = GeometryUtils.bearing(wall.getStart(), wall.getEnd());
            double dx = Math.sin(degrees) * (double)wallWidth;
            double dy = Math.cos(degrees) * (double)wallWidth;

            wallPath.moveTo((float)(end.getX() + dx), (float)(end.getY() - dy)); //Up
            wallPath.lineTo((float)(end.getX() - dx), (float)(end.getY() + dy)); //Down

            wallPath.lineTo((float)(start.getX() - dx), (float)(start.getY() + dy));
            wallPath.lineTo((float)(start.getX() + dx), (float)(start.getY() - dy));

            wallPath.close();
        } else {
            Point3 start = wall.getStart(), end = wall.getEnd();
            Point3 center = GeometryUtils.arcEndPoint(wall.getGeometry());

            Point3 insetStart, insetEnd;
            if (wall.getCurveAngle() > 0) {
                insetStart = GeometryUtils.pointOnArcAt(center, start, -wallWidth / 2.0f);
                insetEnd = GeometryUtils.pointOnArcAt(center, end, wallWidth / 2.0f);
            } else {
                insetStart = GeometryUtils.pointOnArcAt(center, start, wallWidth / 2.0f);
                insetEnd = GeometryUtils.pointOnArcAt(center, end, -wallWidth / 2.0f);
            }

            //Отступ стен от центра в соответствии с шириной
            double degrees = GeometryUtils.bearing(insetStart, insetEnd) + Math.PI / 2.0 - wall.getCurveAngle() / 2.0;
            double dx = Math.cos(degrees) * wallWidth;
            double dy = Math.sin(degrees) * wallWidth;

            Point3 up = new Point3((insetStart.getX() - dx), (insetStart.getY() - dy));
            Point3 down = new Point3((insetStart.getX() + dx), (insetStart.getY() + dy));

            if (wall.getArcs() != null && wall.getArcs().length >= 2) {
                // Outline the curved wall along both of its arcs, slightly widened
                wallPath.arcTo(wall.computeRect(center, up), wall.getArcs()[0].getOuterSize() - 10.0f, wall.getArcs()[0].getInnerSize() + 20.0f);
                wallPath.arcTo(wall.computeRect(center, down), wall.getArcs()[1].getOuterSize() - 10.0f, wall.getArcs()[1].getInnerSize() + 20.0f);

            }

            wallPath.close();
        }
        Region wallRegion = new Region();
        RectF bounds = new RectF();
        wallPath.computeBounds(bounds, true);
        wallPath.transform(new Matrix());
        wallRegion.setPath(wallPath, new Region((int)bounds.left, (int)bounds.top, (int)bounds.right, (int)bounds.bottom));
        // Coordinates are truncated to integers for the region test.
        if (wallRegion.contains((int)x, (int)y)) {
            // Wall is on point
            lastPath = wallPath;
            return true;
        }

        return false;
    }

    boolean isPointOnWall(WallSegment wall, float x, float y) {
        // Thin walls are hit-tested as at least 10dp wide.
        return isPointInWallPath(wall, x, y, 10f);
    }


    /**
     * false asks about undo, true about redo; without history both are false.
     */
    public boolean canStep(boolean next) {
        if (!next)
            return editHistory != null ? editHistory.canUndo() : false;
        else
            return editHistory != null ? editHistory.canRedo() : false;
    }


    @Override
    protected void onMeasure(int parentWidth, int parentHeight) {
        measureChildren(parentWidth, parentHeight);  // Mesure les enfants en fonction de l'espace disponible

        // Contrainte pour la mise à jour de la position des enfants mais pas pour la taille
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                if (child instanceof WallView ||
                        child instanceof MarkerView ||
                        child instanceof RouterDiagramView) {

                    WallLayoutParams lp = (WallLayoutParams) child.getLayoutParams();
                    float virtualX = 0f, virtualY = 0f;
                    if (lp.anchorX != null) virtualX = lp.anchorX;
                    if (lp.anchorY != null) virtualY = lp.anchorY;

                    WallFootprint wallFootPrint = null;
                    float rayon = 0.0f;

                    // Wall bounds are the footprint's outer start and end times scale.
                    if (child instanceof WallView) {
                        WallView wallView = (WallView) child;
                        WallSegment wall = wallView.getWall();
                        wallFootPrint = wall.getGeometry();
                        lp.left = (float) wallFootPrint.getOuterStart().getX() * scale;
                        lp.top = (float) wallFootPrint.getOuterStart().getY() * scale;
                        lp.right = (float) wallFootPrint.getOuterEnd().getX() * scale;
                        lp.bottom = (float) wallFootPrint.getOuterEnd().getY() * scale;

                    } else if (child instanceof MarkerView) {
                        MarkerView markerView = (MarkerView) child;
                        if (markerView.getMarkerEnum() == MarkerType.MIDDLE) {
                            float x = markerView.getInitialX();
                            float y = markerView.getInitialY();
                            float fiftyDp = markerView.getScaledFiftyDp(context, scale);
                            WallSegment wall = markerView.getMarkerPoints().getWallView().getWall();
                            // A curved wall's middle marker box is half the length plus width wide
                            // and as tall as the distance from the marker to the chord midpoint.
                            if (wall.getCurveAngle() != 0.0) { // MIDDLE
                                Point3 point2D = GeometryUtils.midpoint(wall.getStart(), wall.getEnd());
                                rayon = (float) GeometryUtils.distanceBetween(new Point3(x, y), point2D);
                                float diameter = (wall.getLength() + wall.getWidth()) / 2.0f;

                                lp.left = (x - diameter) * scale;
                                lp.top = (y - rayon) * scale;
                                lp.right = (x + diameter) * scale;
                                lp.bottom = (y + rayon) * scale;
                            } else {
                                // A straight wall's middle marker is at least 15dp tall and spans
                                // the length minus 50dp at each end.
                                float height = markerView.getScaledFifteenDp(context, scale);
                                if (wall.getWidth() > height)
                                    height = wall.getWidth() / 2.0f;
                                float width = (wall.getLength() - fiftyDp * 2) / 2.0f;
                                lp.left = (x - width) * scale;
                                lp.top = (y - height) * scale;
                                lp.right = (x + width) * scale;
                                lp.bottom = (y + height) * scale;
                            }
                        } else {
                            // FIRST or SECOND
                            rayon = markerView.getScaledFiftyDp(context, scale);
                            float x = markerView.getInitialX();
                            float y = markerView.getInitialY();
                            lp.left = (x - rayon) * scale;
                            lp.top = (y - rayon) * scale;
                            lp.right = (x + rayon) * scale;
                            lp.bottom = (y + rayon) * scale;
                        }
                    } else if (child instanceof RouterDiagramView) {
                        RouterDiagramView routerDiagramView = (RouterDiagramView) child;
                        RouterInfo routerInfo = routerDiagramView.getRouter();
                        int width = child.getMeasuredWidth();
                        int height = child.getMeasuredHeight();
                        lp.left = routerInfo.getDiagramX() * scale - routerDiagramView.getRadiusDiagram();
                        lp.top = routerInfo.getDiagramY() * scale - routerDiagramView.getRadiusDiagram();
                        lp.right = routerInfo.getDiagramX() * scale + routerDiagramView.getRadiusDiagram();
                        lp.bottom = routerInfo.getDiagramY() * scale + routerDiagramView.getRadiusDiagram();
                    }
                }
            }
        }
        // The view always takes exactly the sizes its parent offers.
        setMeasuredDimension(MeasureSpec.getSize(parentWidth), MeasureSpec.getSize(parentHeight));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // This view consumes no touch events itself; the public entry points onSingleTap and
        // handleWallEndTouch do the work.
        return false;
    }

    public void onTouchDown(float x, float y) {}

    public void onSingleTap(float x, float y) {
        // Taps are ignored on first run and in EDITE mode.
        if (controller.getHost().isFirstRun() || mode == EditMode.EDITE) {
            return;
        }
        selectWallAt(x / scale, y / scale);
        // The mode follows whether the tap left a wall active.
        if ((activeWallView = getWallViewActive()) == null) {
            mode = EditMode.SHOW;
        } else {
            mode = EditMode.MARKER;
        }
        requestLayout();
    }


    /**
     * Mirrors undo: resets the cursor, applies the next snapshot list, saves the changed walls and
     * restores MARKER mode when the active view is still visible. Exceptions are logged and return
     * false.
     */
    public boolean redo2() {
        try {
            Set<WallSegment> listWalls = new HashSet<>();
            int code = 0;

            if (mode == EditMode.MARKER) {
                code = 1;
            }

            if (editHistory.canRedo()) {
                endX2 = centerX;

                endX = centerY;

                WallView activeWall = null;
                List action = editHistory.redo();
                if (mode == EditMode.MARKER) {
                    activeWall = getWallViewActive();
                    if (activeWall != null) {
                        // Désactivation du mur
                        deactivateWallView(activeWall);
                    }
                }
                listWalls = collectWalls(action, true);
                boolean res = applyWallSelection(new ArrayList(listWalls));

                // Le mur actif reste visible : le remettre en mode MARKER
                if (code == 1 && activeWall != null && activeWall.getVisibility() == View.VISIBLE) {
                    mode = EditMode.MARKER;
                    controller.getCache().showMarkers(activeWall);
                }

                // Render the new state
                requestLayout();

                return res;
            } else {
                return false;
            }

        } catch (Exception e) {
            Log.e("Error redo()", e.getMessage(), e);
        }
        return false;
    }



    @Override
    public void removeView(View view) {
        super.removeView(view);
        // Any removal drops back to SHOW mode.
        mode = EditMode.SHOW;
    }

    @Override
    protected WallLayoutParams generateDefaultLayoutParams() {
        return new WallLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0f, 0f);
    }


    /**
     * On release plays the haptic and reports the marker position to the host. On press of an
     * active wall with no marker tapped, the host is told to select that wall.
     */
    public void onWallEndAction(MarkerType markerType, int action, float x, float y) {

        if (action == MotionEvent.ACTION_UP) {
            clearSelection();

            getModel().getHost().moveMarker(markerType, x, y);
            return;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            WallView wallActive = getWallViewActive();

            if (wallActive != null) {
                MarkerView middle = wallActive.getMarker(MarkerType.MIDDLE);
                MarkerView second = wallActive.getMarker(MarkerType.SECOND);
                MarkerView first = wallActive.getMarker(MarkerType.FIRST);

                // Un Marker du mur actif a été tapoté
                if (middle.getIsActiveTap() || second.getIsActiveTap() || first.getIsActiveTap()) {

                } else
                    getModel().getHost().selectWall(wallActive.getWall());
            }
        }
    }


    public void setCenterX(float increment) {
        // Adds to the centre instead of setting it.
        centerX += increment;
    }

    public void setCenterY(float increment) {
        centerY += increment;
    }

    public void setCopyWall(WallSegment wall) {
        selectedWall = wall;
    }


    public void setMaxZoom(float value) {
        maxScale = value;
    }

    public void setPredictiveCommand(app.command.CommandApplier command) {
        // The command acts on this view.
        command.apply(this);
    }

    public void setVerticalOrHorizontal(boolean vertical) {
        // Stores the flag and shows a short toast.
        lineMode = vertical;
        if (vertical) {
            Toast.makeText(context, "is line", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, "no line", Toast.LENGTH_SHORT).show();
        }
    }


    public void setWallTapListener(WallTapListener listener) {
        this.wallTapListener = listener;
    }

    @Override
    protected WallLayoutParams generateLayoutParams(android.view.ViewGroup.LayoutParams p) {
        return new WallLayoutParams(p);
    }


    /**
     * Handles drags of a wall's markers in model space. Each move snaps and applies the new
     * position. The release settles the wall against others with collectConnectedWalls and saves
     * it with every wall it reaches.
     */
    public void handleWallEndTouch(final MarkerType markerType, boolean touchUp, float x, float y) {
        x /= scale;
        y /= scale;

        dragging = !touchUp;
        WallView wallEdited = activeWallView;

        // Input is ignored while the wall's menu is active.
        if (wallEdited != null && wallEdited.getStatusView() == WallView.TouchStatus.ACTIVE_MENU) {
            return;
        }

        if (wallEdited != null) {

            if (wallEdited.getWall() != null) {
                // Le menu du mur est affiché : proposer le mur trouvé à l'extrémité
                if (wallEdited.getStatusView() == WallView.TouchStatus.SHOW_MENU) {
                    startWaitingLongTap(wallEdited);

                    Point3 start = new Point3();
                    Point3 end = new Point3();
                    // findWallAtPoint fills start and end with projection points; only the
                    // returned wall is used.
                    WallSegment wallFounded = findWallAtPoint(wallEdited.getWall(), start, end, markerType);
                    List<WallSegment> listPredefinedWall = new ArrayList<>();
                    if (wallFounded != null) {
                        listPredefinedWall.add(wallFounded);
                    }
                    showWallMenu(wallEdited.getWall(), listPredefinedWall, markerType);
                    return;
                }

                Point3 point2D = new Point3(x, y);
                WallSegment wallActive = wallEdited.getWall();

                // A collapsed wall only resets the view.
                if (GeometryUtils.isNearlyOne(wallActive.getLength(), getScaleZonePx())) {
                    startWaitingLongTap(wallEdited);
                    return;
                }

                if (!touchUp) {
                    // Repeated events at the same point are ignored.
                    if (!cacheChangedPoint(point2D, markerType))
                        return;

                    // Ignorer un déplacement du MIDDLE trop près du point de jonction
                    if (markerType == MarkerType.MIDDLE) {
                        Point3 startPoint = wallEdited.getPointOfJoin();
                        if (startPoint != null) {
                            // Half the 16dp tolerance, that is 8dp around the join point.
                            float radius = MarkerView.getScaledSixteenDp(context, scale) / 2.0f;
                            double distance = GeometryUtils.distanceBetween(point2D, startPoint);
                            if (distance < radius)
                                return;
                        }
                    }

                    wallEdited.handleTouch(!touchUp, point2D, markerType);

                    // Snap points are collected only on the first move of a drag.
                    collectSnapPoints(wallActive, markerType);

                    // On sait que les sommets du murs accrochent un autre mur ou pas
                    boolean _isWallAttachToActiveWall = wallEdited.hasWallsAt(markerType);

                    boolean isAttachedToPreviousFirst = false, isAttachedToPreviousSecond = false;
                    if (markerType == MarkerType.MIDDLE) {
                        // Si l'extrémité start s'acroche un mur
                        isAttachedToPreviousFirst = wallActive.getJoinedWalls().containsKey(wallActive.getStart());

                        // Si l'extrémité end s'acroche un mur
                        isAttachedToPreviousSecond = wallActive.getJoinedWalls().containsKey(wallActive.getEnd());
                    }

                    // While the end is held on a joint, the move is dropped.
                    if (isEndSnapped(wallActive, markerType, point2D))
                        return;

                    // The old end is kept so a move that collapses the wall can be reverted.
                    Point3 endPoint;
                    if (markerType == MarkerType.FIRST)
                        endPoint = new Point3(wallActive.getStart().getX(), wallActive.getStart().getY());
                    else
                        endPoint = new Point3(wallActive.getEnd().getX(), wallActive.getEnd().getY());

                    updateWall(wallActive, point2D, _isWallAttachToActiveWall, markerType, true);

                    if (markerType != MarkerType.MIDDLE) {
                        // Le endPoint est il très près du start
                        if (GeometryUtils.isNearlyOne(wallActive.getLength(), getScaleZonePx()))
                            updateWall(wallActive, endPoint, _isWallAttachToActiveWall, markerType, true);
                    }

                    Point3 activePoint = null;

                    if (markerType == MarkerType.FIRST)
                        activePoint = wallActive.getStart();
                    else if (markerType == MarkerType.SECOND)
                        activePoint = wallActive.getEnd();

                    // Mémoriser le point d'accroche tant que l'extrémité touche un autre mur
                    if (wallActive.getJoinedWalls() != null
                            && activePoint != null
                            && wallActive.getJoinedWalls().get(activePoint) != null
                            && ((ArrayList) wallActive.getJoinedWalls().get(activePoint)).size() > 0) {

                        if (!attachPoints.containsKey(markerType)) {
                            Point3 cacheEnd = new Point3(point2D.getX(), point2D.getY());
                            attachPoints.put(markerType, cacheEnd);
                        }
                    } else if (attachPoints.containsKey(markerType))
                        attachPoints.remove(markerType);

                    // The new-attached flags record whether the middle drag just brought an end
                    // onto a wall, or took it off one.
                    if (markerType == MarkerType.MIDDLE) {

                        if (!wallEdited.isNewAttachedFirst()) {
                            if (!isAttachedToPreviousFirst
                                    && wallActive.getJoinedWalls().containsKey(wallActive.getStart()))
                                // La mi-barre vient de toucher un autre Wall
                                wallEdited.setNewAttachedFirst(true);
                        } else {
                            if (isAttachedToPreviousFirst
                                    && !wallActive.getJoinedWalls().containsKey(wallActive.getStart()))
                                // la mi-barre n'est PLUS engagée avec un autre Wall
                                wallEdited.setNewAttachedFirst(false);
                        }

                        if (!wallEdited.isNewAttachedSecond()) {
                            if (!isAttachedToPreviousSecond
                                    && wallActive.getJoinedWalls().containsKey(wallActive.getEnd()))
                                wallEdited.setNewAttachedSecond(true);
                        } else {
                            if (isAttachedToPreviousSecond
                                    && !wallActive.getJoinedWalls().containsKey(wallActive.getEnd()))
                                // la mi-barre n'est PLUS engagée avec un autre Wall
                                wallEdited.setNewAttachedSecond(false);
                        }
                    }

                    // Markers take the new positions as their initial ones.
                    setWallViewSelected(wallEdited, false);
                }

                if (touchUp) {

                    attachPoints.remove(markerType);

                    // Another marker of this wall is still tapped, so saving waits for its
                    // release.
                    if (isEndActiveTapped(wallEdited, markerType)) {
                        hasPendingTap = true;
                        return;
                    }

                    editHistory.findItemById(wallActive.getUniqueId());

                    // Resets the cached point so the next drag's first move always counts.
                    cacheChangedPoint(new Point3(), markerType);
                    clearWallHistory();

                    // Sortir du mode new engagement après déplacement
                    wallEdited.setNewAttachedFirst(false);
                    wallEdited.setNewAttachedSecond(false);
                    wallEdited.handleTouch(!touchUp, point2D, markerType);

                    // A release without a real move only resets the view and its highlights.
                    if (wallEdited.getStatusView() != WallView.TouchStatus.MOVE) {
                        startWaitingLongTap(wallEdited);
                        releaseEnd(wallEdited.getWall(), markerType);
                        wallEdited.setDrawEndRhombus(false);
                        wallEdited.setDrawStartRhombus(false);
                        return;
                    }

                    MarkerType tagId;
                    // After a waiting release the wall is settled as a middle move.
                    if (hasPendingTap) {
                        hasPendingTap = false;
                        tagId = MarkerType.MIDDLE;
                    } else
                        tagId = markerType;

                    ArrayList<WallSegment> listWallsAtEnds;
                    // Walls lying inside the active wall decide at the end whether it stays
                    // selected.
                    if (wallActive.getType() == MaterialKinds.RACK)
                        listWallsAtEnds = new ArrayList<>();
                    else {
                        if (wallActive.getCurveAngle() == 0.0)
                            listWallsAtEnds = collectWallsAtEnds(wallActive);
                        else
                            listWallsAtEnds = collectRackWalls(wallActive);
                    }

                    ArrayList<WallSegment> roomWallsJoined;
                    // Racks are saved alone.
                    if (wallActive.getType() == MaterialKinds.RACK)
                        roomWallsJoined = new ArrayList<>();
                    else
                        roomWallsJoined = collectConnectedWalls(wallActive, tagId);

                    if (!roomWallsJoined.isEmpty()) {
                        // Identifiants des murs dont une seule extrémité est sur le mur actif
                        // (négatif si c'est l'extrémité end)
                        ArrayList<Integer> wallsAligned = new ArrayList<>();
                        // Walls with exactly one end on the active wall are noted by id, made
                        // negative when it is their end, so 7 means FIRST and -7 means SECOND.
                        if (wallActive.getCurveAngle() == 0) {

                            for (int i = 0; i < getChildCount(); i++) {
                                View child = getChildAt(i);
                                if (child.getVisibility() != View.GONE && child instanceof WallView) {
                                    WallView wall = (WallView) child;
                                    WallSegment element = wall.getWall();

                                    if (wallActive.getJoinedWalls() != null
                                            && wallActive.getJoinedWalls().get(wallActive.getStart()) != null
                                            && ((ArrayList) wallActive.getJoinedWalls().get(wallActive.getStart())).contains(element))
                                        // C'est un segment joint au mur actif
                                        continue;
                                    if (wallActive.getJoinedWalls() != null
                                            && wallActive.getJoinedWalls().get(wallActive.getEnd()) != null
                                            && ((ArrayList) wallActive.getJoinedWalls().get(wallActive.getEnd())).contains(element))
                                        // C'est un segment joint au mur actif
                                        continue;

                                    if (element != null && element.getUniqueId() != wallActive.getUniqueId()) {

                                        // Mur déjà présent dans la liste touchée
                                        WallSegment existingElement = roomWallsJoined.stream()
                                                .filter(new SegmentTouchPredicate(element))
                                                .findAny()
                                                .orElse(null);

                                        if (existingElement == null) {
                                            boolean isSpecial1 = wallActive.isPointOnWall(  // Start SE TROUVE SUR NOTRE WALL
                                                    element.getStart().getX(),
                                                    element.getStart().getY()
                                            );

                                            boolean isSpecial2 = wallActive.isPointOnWall( // End SE TROUVE SUR NOTRE WALL
                                                    element.getEnd().getX(),
                                                    element.getEnd().getY()
                                            );

                                            if ((isSpecial1 && !isSpecial2)
                                                    ||
                                                    (!isSpecial1 && isSpecial2)) {

                                                int ang = 1;
                                                if (!isSpecial1 && isSpecial2) {
                                                    ang = -1;
                                                }
                                                wallsAligned.add(ang * element.getUniqueId());
                                            }
                                        }
                                    }
                                }
                            }
                        }


                        // Collect and scan all wall really attached to wallActive
                        for (int i : wallsAligned) {
                            MarkerType marker = MarkerType.FIRST;
                            if (i < 0) {
                                i *= -1;
                                marker = MarkerType.SECOND;
                            }

                            // Each such wall is settled from the end that rests on the active
                            // wall.
                            WallSegment wallToAttach = getWallById(i);

                            // Collect all wall eventually touching wallToAttach
                            ArrayList<WallSegment> wallGroup = collectConnectedWalls(wallToAttach, marker);

                            // Merge
                            roomWallsJoined.addAll(wallGroup);
                        }
                    } else {
                        // Nothing restructured: the released end is re-applied without snapping,
                        // with rhombus drawing when walls are near it. A middle release re-applies
                        // each end whose rhombus was showing.
                        if (tagId == MarkerType.FIRST || tagId == MarkerType.SECOND) {
                            Point3 joinPoint;
                            if (tagId == MarkerType.FIRST)
                                joinPoint = wallActive.getStart();
                            else
                                joinPoint = wallActive.getEnd();
                            updateWall(wallActive, joinPoint, false, tagId, !findWallsNearPoint(joinPoint).isEmpty());
                        } else {
                            if (wallEdited.getIsDrawStartRhombus())
                                updateWall(wallActive, wallActive.getStart(), false, MarkerType.FIRST, true);
                            if (wallEdited.getIsDrawEndRhombus())
                                updateWall(wallActive, wallActive.getEnd(), false, MarkerType.SECOND, true);
                        }
                    }

                    // Other walls lose their highlight.
                    if (wallActive.getType() != MaterialKinds.RACK) {
                        for (int i = 0; i < getChildCount(); i++) {
                            View child = getChildAt(i);
                            if (child != null && child instanceof WallView && wallEdited != child) {
                                ((WallView) child).setActiveColorBackground(false);
                            }
                        }
                    }

                    if (tagId == MarkerType.MIDDLE) {
                        wallEdited.setPointOfJoin(null);
                    }



                    // Merger tous les segment d'un mur avec les autres murs sans duplications
                    Set<WallSegment> mergedWalls = new HashSet<>();
                    // The set removes duplicates before saving.
                    mergedWalls.addAll(roomWallsJoined);

                    // charge la liste des murs collés à wallActive
                    joinWallWith(
                            wallActive,
                            wallActive.getType() == MaterialKinds.RACK ? new ArrayList<>() :
                                    new ArrayList<>(mergedWalls)
                    );

                    // When walls lie inside the active wall it is deactivated; otherwise its
                    // markers are refreshed.
                    if (!listWallsAtEnds.isEmpty()) {
                        deactivateWallView(wallEdited);
                    } else {
                        setWallViewSelected(wallEdited, true);
                    }

                    wallEdited.setDrawStartRhombus(false);
                    wallEdited.setDrawEndRhombus(false);

                    // Après déplacement, ne plus être en MOVE mais en attente de long Tap
                    wallEdited.setStatusView(WallView.TouchStatus.WAIT_LONG_TAP);

                    requestLayout();
                    dragging = false;
                }
            }
        }
    }

    // Create a copy wall
    public WallSegment createWallFromCopy(float x, float y) {

        // Without a template wall nothing is created and null is returned.
        if (selectedWall == null)
            return null;

        WallView wallViewActive = getWallViewActive();
        if (wallViewActive != null)
            deactivateWallView(wallViewActive);

        double lengthScaleOrArc = 0.0;
        double[] radianValue = new double[2];

        // Straight copies use the angle in degrees converted to radians and the full length;
        // curved copies use the two half-arc bearings and the distance to the midpoint.
        if (selectedWall.getCurveAngle() == 0.0) {
            radianValue[0] = Math.toRadians(selectedWall.getAngle());
            lengthScaleOrArc = selectedWall.getLength();
        } else {
            // Obtenir le midPoint
            Point3 point2D = selectedWall.getMidpoint();

            // Cas de deux segments arcAngle
            radianValue[0] = GeometryUtils.bearing(selectedWall.getStart(), point2D);
            radianValue[1] = GeometryUtils.bearing(point2D, selectedWall.getEnd());
            lengthScaleOrArc = GeometryUtils.distanceBetween(selectedWall.getStart(), point2D);
        }

        // x and y are the pixel centre; ends pushed outside the view are clamped and the centre
        // moved.
        Point3[] points = computeWallArcPoints(x,
                y,
                lengthScaleOrArc,
                getScale(),
                selectedWall.getCurveAngle(),
                radianValue);

        WallSegment copiedWall = selectedWall.copy();
        copiedWall.setEndpoints(points[0], points[1]);

        WallView view = new WallView(context, copiedWall, false, controller);
        // The copy's end is applied without forced snapping before the view is added, then the
        // copy is saved and becomes the active wall with markers shown.
        attachWallToPoint(copiedWall, points[1], false);

        addWallView(view);

        attachWall(copiedWall);
        controller.getCache().showMarkers(view);
        activeWallView = view;

        mode = EditMode.MARKER;

        return copiedWall;
    }


    // Transmettre le tap au premier mur touché
    public void selectWallAt(float x, float y) {
        ArrayList<View> listViews = findViewsAt(x, y);

        // Prevent any action outside of wallView active
        WallView activeView = getWallViewActive();
        // With an active wall, a tap on one of its markers stops here, and any other tap
        // deactivates it and continues.
        if (activeView != null) {
            if (!isTouchOnWall(activeView, x, y)) {
                return;
            }
        }

        for (View v : listViews) {
            if (v != null && v instanceof WallView && wallTapListener != null) {
                // A zero scale is replaced by 0.01 before the listener gets the tap.
                if (scale == 0.0)
                    scale = 0.01f;

                // Only the first wall view under the tap, the nearest, is reported.
                wallTapListener.onWallTap(v, x, y);
                break;
            }
        }
    }
}
