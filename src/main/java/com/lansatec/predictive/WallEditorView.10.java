package com.lansatec.predictive;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class WallEditorView extends ViewGroup implements FileLoader.ModelListener {


    private enum EditMode {
        SHOW,
        EDITE,
        MARKER,

    }
    static Point3 ORIGIN = new Point3();
    public FileLoader getModel() {
        return controller;
    }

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
     * Offsets a copy of the wall sideways by its own width plus the wall spacing and creates it on
     * one side; if the result doesn't land where expected, it tries the other side. The selected
     * wall is swapped for the copy during the work and restored at the end.
     */
    public void tryShiftWall(final WallSegment wall) {
        float margin = getDistanceBetweenWalls();
        final float shiftDown = getShiftDownWalls();

        WallSegment shiftedUp = null;
        WallSegment holdCurrentWall = selectedWall;
        selectedWall = wall.copy();

        double shiftDownBearing = GeometryUtils.bearing(selectedWall.getStart(), selectedWall.getEnd());

        // The offset is perpendicular to the wall's bearing. For example, a width of 10 and a
        // margin of 5 move the copy 15 units.
        double dx = Math.sin(shiftDownBearing) * (selectedWall.getWidth() + margin);
        double dy = Math.cos(shiftDownBearing) * (selectedWall.getWidth() + margin);

        Point3 down1 = selectedWall.getStart();
        Point3 down2 = selectedWall.getEnd();

        // Both ends are first pulled toward the midpoint by the shiftDown amount, so the copy is
        // shorter than the original.
        down1 = GeometryUtils.dividePoint(down1, selectedWall.getMidpoint(), shiftDown);
        down2 = GeometryUtils.dividePoint(down2, selectedWall.getMidpoint(), shiftDown);

        // down is taken from the shifted start and up from the shifted end, on opposite sides of
        // the wall.
        Point3 down = new Point3(down1.getX() - dx, down1.getY() + dy);
        Point3 up = new Point3(down2.getX() + dx, down2.getY() - dy);
        Point3 chosenPoint = null;
        if (selectedWall.getCurveAngle() == 0) {
            // This holds exactly when dx is negative.
            if (selectedWall.getMidpoint().getX() - dx > selectedWall.getMidpoint().getX())
                chosenPoint = down;
            else
                chosenPoint = up;
        } else {
            // Determine whether the curve's arc fits within the view bounds or not
            boolean arcFits = GeometryUtils.arcFitsWithin(new RectF(0, 0, getWidth() / getScale(), getHeight() / getScale()),
                    selectedWall.getStart(), selectedWall.getEnd(), selectedWall.getCurveAngle());

            // A positive curve angle picks down when the arc fits the view. A negative one picks
            // down when it does not.
            boolean fitsClockwise = selectedWall.getCurveAngle() > 0;

            if (fitsClockwise ? arcFits : !arcFits)
                chosenPoint = down;
            else
                chosenPoint = up;
        }

        // Coordinates are multiplied by scale because createWallFromCopy takes view pixels, not
        // model units.
        shiftedUp = createWallFromCopy(chosenPoint.getFloatX() * scale, chosenPoint.getFloatY() * scale);
        // A midpoint more than 1 unit from the target counts as misplaced. The pending marker wall
        // is then committed and the opposite side is tried.
        if (shiftedUp != null && !shiftedUp.getMidpoint().nearlyEquals(chosenPoint, 1)) {
            commitMarkerWall(false);
            createWallFromCopy((chosenPoint.equals(down) ? up : down).getFloatX() * scale, (chosenPoint.equals(down) ? up : down).getFloatY() * scale);
        }

        selectedWall = holdCurrentWall;
    }

    public boolean hasWallAt(float x, float y) {
        return !findViewsAt(x / scale, y / scale).isEmpty();
    }
    /**
     * Returns true only when a hit wall, or the wall behind a hit marker, has the same unique id
     * as currentWall. A null currentWall always gives false.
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
     * No-op; present only to satisfy FileLoader.ModelListener.
     */
    @Override
    public void onModelLoaded(final ArrayList models, final ArrayList items, final EmptyBase info, final float scaleX, final float currentScaleX, float maxScale, final String fileName) {
    }

    /**
     * Builds the history only once. Later calls are ignored while a history exists.
     */
    public void setWallItems(final List<WallSegment> wallItems) {
        if (editHistory == null) {
            ArrayList<ListItemModel.ListItem> listItems = new ArrayList<ListItemModel.ListItem>();
            for (WallSegment wallSegment : wallItems)
                listItems.add(new ListItemModel.ListItem(wallSegment, false));
            editHistory = new ListHistory(listItems);
        }
    }

    /**
     * setWallItems must have run first, or editHistory is still null.
     */
    public ListItemModel.ListItem getHistoryItem(int index) {
        return editHistory.getItem(index);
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
     * Any non-null params are kept as given, so children must be added with WallLayoutParams for
     * the cast in onLayout to succeed.
     */
    @Override protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p != null;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Without an active wall view, children are drawn in normal child order.
        if (activeWallView != null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // The active view is skipped here so it is not drawn twice.
                if (child.getVisibility() != GONE && child != activeWallView)
                    drawChild(canvas, child, getDrawingTime());
            }
            // The active wall view is drawn last so it stays on top
            if (activeWallView.getVisibility() != GONE)
                drawChild(canvas, activeWallView, getDrawingTime());
            return;
        }
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int pointerCount = event.getPointerCount();
        // With several pointers, downPoint takes the last pointer whose coordinates differ from
        // pointer 0. The value is shifted by the parent's scroll offsets.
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
        if (controller != null && controller.getTouchListener() != null)
            event.getPointerCount();
        // Touches are never intercepted, so children always receive them.
        return false;
    }

    public WallMaterials getWallMaterials() {
        // Created lazily on first use. This needs a non-null controller, which getMaterialWall
        // checks.
        if (materials == null)
            materials = new WallMaterials(controller.getHost().getParams()[1], controller);
        return materials;
    }

    /**
     * FIRST adds the offset to the marker and SECOND subtracts it. Any other type returns a
     * default Point3. With w == 0 only r2[0] is used; otherwise r2 needs two angles, whose unit
     * vectors are summed and scaled by r. For example, r = 10, w = 0 and r2[0] = 0 gives (markerX
     * + 10, markerY) for FIRST.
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
    public void resetState() {
        this.commitMarkerWall(true);
    }

    public boolean hasSelectedWall() {
        return selectedWall != null;
    }

    public boolean isLocked() {
        return hasPendingTap;
    }
    /**
     * The active views are collected into a list first, so deactivating them does not disturb the
     * child loop.
     */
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
     * Compares against the view's pixel size. Points exactly on an edge count as inside.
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

    /**
     * Returns {x, y} clamped to the view. With a 500x400 view, (-3, 600) becomes (0, 400).
     */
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
     * Inputs are in model units and are stored multiplied by scale. Setting the center also ends
     * any editing and resets the drag mode.
     */
    public void setCenter(float xc, float yc) {
        centerX = (xc * scale);
        centerY = (yc * scale);

        clearEditing();
        dragMode = ObstacleType.NONE;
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

    public boolean placeRouter(RouterInfo router, long gridColumns) {
        ListItemModel itemModel = new ListItemModel(controller.getHost());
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
        // -1 marks "not read yet". If the query fails or finds no row, the value stays -1 and the
        // read is retried on the next call.
        if (scaleZonePx == -1.0f) {
            FileLoader loader = controller;
            if (loader != null) {
                SQLiteDatabase database = null;
                try {
                    database = loader.getHost().openDatabase();
                    if (database != null) {
                        Cursor cursor = database.rawQuery("SELECT Zones.Scale FROM Zones WHERE Zones._id = "
                                + controller.getZoneId(), null);
                        if (cursor.moveToFirst())
                            scaleZonePx = GeometryUtils.roundToFloat(cursor.getFloat(cursor.getColumnIndexOrThrow("Scale")), 6) * 100.0f;
                    }
                } catch (SQLException e) {
                    Log.e("getmScaleZone", e.getMessage());
                } catch (Exception e) {
                    Log.e("getmScaleZone", e.getMessage());
                } finally {
                    // The database is closed only if it was actually opened.
                    if (database != null)
                        controller.getHost().closeDatabase();
                }
            }
        }
        return scaleZonePx;
    }


    public int getFingersCount() {
        return controller.getHost().getFingersCount();
    }
    public WallSegment getWallById(int pointId) {
        return findWallById(pointId, true);
    }

    /**
     * includeHidden also searches GONE children. A missing id gives a new WallSegment, never null.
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

    public int getScreenWidth() {
        if (controller != null && controller.getHost() != null && controller.getHost().getScreenSize() != null)
            return controller.getHost().getScreenSize().x;
        // 100 is the fallback when the host or its screen size is unavailable.
        return 100;
    }

    public int getScreenHeight() {
        if (controller != null && controller.getHost() != null && controller.getHost().getScreenSize() != null)
            return controller.getHost().getScreenSize().y;
        return 100;
    }

    /**
     * The parent must be a View.
     */
    public int getPredictiveHeight() {
        return ((View)getParent()).getHeight();
    }

    public int getPredictiveWidth() {
        return ((View)getParent()).getWidth();
    }

    public static class WallLayoutParams extends ViewGroup.LayoutParams {
        private float left, right, top, bottom;
        public float marginX, marginY;
        public Float anchorX = null, anchorY = null;
        public float offsetX, offsetY;
        public WallLayoutParams(int width, int height, float offsetX, float offsetY) {
            super(width, height);
            marginX = marginY  = 0;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }
        /**
         * Offsets and margins start at zero, and the anchors stay null.
         */
        public WallLayoutParams(ViewGroup.LayoutParams params) {
            super(params);
            offsetX = offsetY = marginX = marginY = 0;
        }
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0;  i < getChildCount();  i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // Every visible child must carry WallLayoutParams. Bounds are rounded to 4
                // decimals, then truncated to int.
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
    /**
     * Returns the shared list itself, so the lock covers only the return.
     */
    public ArrayList<CaptionRect> getCaptionRectArray() {
        synchronized (this) {
            return captionRects;
        }
    }

    /**
     * The hit band is at least aWidth dp wide. Once the wall's scaled width reaches that, the
     * wall's own width is used instead. On a hit, the path is kept in lastPath.
     */
    boolean isPointInWallPath(WallSegment wall, float x, float y, float aWidth) {
        Path wallPath = new Path();

        float wallWidth = AppUtils.dpToPx(context, aWidth);
        if (!(wall.getWidth() * scale < wallWidth))
            wallWidth = wall.getWidth();

        if (wall.getCurveAngle() == 0.0) {
            Point3 wallStart = wall.getStart(), wallEnd = wall.getEnd();

            // The straight outline's ends are pulled in by half the width, and then its sides are
            // offset by the full width on each side of the center line.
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

            // Each arc is extended by 10 degrees at both ends. With fewer than two arcs the path
            // stays empty, so nothing is hit.
            if (wall.getArcs() != null && wall.getArcs().length >= 2) {
                // Outline the curved wall along both of its arcs, slightly widened
                wallPath.arcTo(wall.computeRect(center, up), wall.getArcs()[0].getStartAngle() - 10.0f, wall.getArcs()[0].getSweepAngle() + 20.0f);
                wallPath.arcTo(wall.computeRect(center, down), wall.getArcs()[1].getStartAngle() - 10.0f, wall.getArcs()[1].getSweepAngle() + 20.0f);

            }

            wallPath.close();
        }
        Region wallRegion = new Region();
        RectF bounds = new RectF();
        wallPath.computeBounds(bounds, true);
        wallPath.transform(new Matrix());
        // The region is clipped to the path bounds. The point is truncated to int before the test.
        wallRegion.setPath(wallPath, new Region((int)bounds.left, (int)bounds.top, (int)bounds.right, (int)bounds.bottom));
        if (wallRegion.contains((int)x, (int)y)) {
            // Wall is on point
            lastPath = wallPath;
            return true;
        }

        return false;
    }

    boolean isPointOnWall(WallSegment wall, float x, float y) {
        // Uses a minimum hit width of 10 dp.
        return isPointInWallPath(wall, x, y, 10f);
    }

    private Point downPoint;
    private boolean dragging;
    private float centerX;
    private float centerY;
    private float maxScale;
    private Point3 lastPoint;
    private Path lastPath;
    private ForwardingRunnable wallTapListener;
    private ArrayList captionRects;

    private Context context;
    private FileLoader controller;
    private WallSegment selectedWall;
    private WallView activeWallView;
    private ListHistory editHistory;
    private boolean hasPendingTap;
    private float scale;
    private float scaleZonePx;
    private ObstacleType dragMode;
    private WallMaterials materials;


    /**
     * false asks about undo and true about redo. Both are false before a history exists.
     */
    public boolean canStep(boolean next) {
        if (!next)
            return editHistory != null ? editHistory.canUndo() : false;
        else
            return editHistory != null ? editHistory.canRedo() : false;
    }
}
