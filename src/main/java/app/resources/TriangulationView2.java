/*
 * Draws an overlay for a scrollable, scalable map in one of two modes: a dashed cell grid with the
 * cell under the view centre outlined, a dashed line from the latest marker to that centre, and
 * filled scanned cells; or, when triangulation display is on, the triangle edges of a signal
 * triangulation labelled with values and coordinates. setMap and setMapView must be called before
 * the first draw, because onDraw and setLastCenterPointX dereference both. Map listener callbacks
 * for pan, orientation and redraw update flags such as panEnded and orientationUpdate and call
 * invalidate, and onDraw reads those flags on the next frame. setLastCenterPointX turns the view
 * centre into fractional map coordinates, stores them and moves the centre marker there. Drawing
 * the scanned cells also pushes their union outline into the map data as a side effect.
 */
package app.resources;

import app.cache.CacheDirectories;
import app.map.coordinates.CoordinateTranslater;
import app.map.data.MapData;
import app.map.events.MapListener;
import app.map.events.MapMotionListener;
import app.map.events.Orientation;
import app.map.labels.AccessPointInfo;
import app.map.labels.SignalKind;
import app.map.markers.MapMarker;
import app.map.tools.MarkerUtils;
import app.triangulation.SignalLink;
import app.triangulation.SignalPoint;
import app.triangulation.TriangulationResult;
import app.wifi.ChannelWidth;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.menu.mapview.MapContentView;
import com.lansatec.netspot.menu.mapview.MapViewFragment;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.lansatec.netspot.core.map.gson.MarkerGson;
import com.lansatec.netspot.menu.mapview.FrameLayoutMapView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Listens to map pan, orientation and redraw events and repaints in response; it never consumes
 * touches itself.
 */
public class TriangulationView2 extends View implements View.OnTouchListener, MapListener, MapMotionListener, CacheDirectories.MapStateSource {
    /**
     * Latest orientation from onOrientationChanged, stored even while map rotation is disabled;
     * onDraw rotates by it only when rotation is enabled.
     */
    private Orientation orientation;
    ArrayList<Path> paths;
    List<MarkerGson.Marker> markers;
    private MapData mapData;
    MapContentView mapView;
    /**
     * Canvas scale applied in onDraw; stroke widths, dash lengths and text sizes are divided by it
     * so they keep the same on-screen size at any zoom.
     */
    private float scale = 1.0f;
    /**
     * The current-cell outline and the marker line are drawn only while this is true.
     */
    private boolean panEnded = false;
    /**
     * Switches onDraw from the grid mode to the triangulation mode, and lets triangulation drawing
     * ignore drawing suppression.
     */
    private boolean showTriangulation = false;
    /**
     * A value of -1 marks "no point"; hasPoint checks only pointX.
     */
    double pointX = -1.0d;
    double pointY = -1.0d;
    private Paint defaultPaint = new Paint();
    private Paint markerLinePaint = new Paint();
    Paint gridPaint = new Paint();
    Paint valuePaint = new Paint();
    Paint labelPaint = new Paint();
    Paint fillPaint = new Paint();
    Paint gridDashPaint = new Paint();
    /**
     * Stays -1 until the first successful centre calculation; onDraw retries that calculation
     * while it is negative, and stored values are clamped to at least 0.
     */
    private double lastCenterPointX = -1.0d;
    private double lastCenterPointY = -1.0d;
    /**
     * Set by an orientation change and cleared the next time the marker line is drawn.
     */
    private boolean orientationUpdate = false;
    /**
     * When true, the grid, border, current-cell outline, marker line and scanned cells are all
     * skipped.
     */
    private boolean gridHidden = false;
    boolean drawn = false;
    private Context context;
    private float markerLineWidth;
    private float gridLineWidth;
    private float valueTextSize;
    private float labelTextSize;
    private float dashLineWidth;

    public TriangulationView2(Context context) {
        super(context);
        // A View skips onDraw by default unless told otherwise; this makes the overlay actually
        // paint.
        setWillNotDraw(false);
        this.context = context;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so 2 dp becomes pixels for this display; at
        // density 3.0 the marker line is 6 px wide before the scale division in onDraw.
        this.markerLineWidth = TypedValue.applyDimension(1, 2.0f, displayMetrics);
        Paint.Style style = Paint.Style.STROKE;
        this.markerLinePaint.setStyle(style);
        this.markerLinePaint.setAntiAlias(true);
        this.gridLineWidth = TypedValue.applyDimension(1, 1.0f, displayMetrics);
        this.gridPaint.setStyle(style);
        this.gridPaint.setAntiAlias(true);
        this.gridPaint.setColor(ContextCompat.getColor(this.context, ColorIds.grid_line));
        this.valuePaint.setStyle(style);
        this.valuePaint.setAntiAlias(true);
        this.valuePaint.setColor(-65536);
        this.valuePaint.setLinearText(true);
        this.valuePaint.setSubpixelText(true);
        this.valueTextSize = TypedValue.applyDimension(1, 12.0f, displayMetrics);
        this.labelTextSize = TypedValue.applyDimension(1, 12.0f, displayMetrics);
        this.labelPaint.setStyle(style);
        this.labelPaint.setAntiAlias(true);
        this.labelPaint.setColor(-65536);
        this.labelPaint.setLinearText(true);
        this.labelPaint.setSubpixelText(true);
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setAntiAlias(false);
        this.fillPaint.setColor(ContextCompat.getColor(this.context, ColorIds.triangle_fill));
        this.dashLineWidth = TypedValue.applyDimension(1, 1.0f, displayMetrics);
        this.gridDashPaint.setStyle(style);
        this.gridDashPaint.setAntiAlias(true);
        this.gridDashPaint.setColor(ContextCompat.getColor(this.context, ColorIds.grid_line_dash));
        // Registers itself as touch listener; onTouch returns false, so touches continue to the
        // view's normal handling.
        super.setOnTouchListener(this);
    }

    private void trace(String str) {
    }

    /**
     * Fills every scanned or measured cell and hands the outline of their union to the map data.
     */
    private void drawScannedCells(ArrayList<ArrayList<MapData.MapCell>> cells, Canvas canvas) {
        // Cells are indexed as cells[column][row]; the row count comes from the first column, so
        // every column is expected to be at least that long.
        int columns = cells.size();
        if (columns > 0) {
            int rows = cells.get(0).size();
            // Inset is in canvas units, hence the division by scale, and shrinks each cell
            // rectangle on all four sides.
            float inset = MiscUtils.dpToPx(0.0f) / this.scale;
            if (rows > 0) {
                // Holds the list's monitor while reading, so code that locks the same list cannot
                // change it mid-iteration.
                synchronized (cells) {
                    Region.Op op = Region.Op.UNION;
                    Paint paint = new Paint();
                    paint.setColor(ContextCompat.getColor(this.context, ColorIds.scanned_cell));
                    Paint.Style style = Paint.Style.FILL;
                    paint.setStyle(style);
                    paint.setPathEffect(null);
                    Paint greenPaint = new Paint();
                    greenPaint.setColor(-16711936);
                    greenPaint.setStyle(style);
                    greenPaint.setPathEffect(null);
                    Region region = null;
                    for (int row = 0; row < rows; row++) {
                        for (int column = 0; column < columns; column++) {
                            MapData.MapCell cell = cells.get(column).get(row);
                            if (cell.scanned || cell.measured) {
                                Rect rect = new Rect();
                                RectF rectF = new RectF(cell.left + inset, cell.top + inset, cell.right - inset, cell.bottom - inset);
                                canvas.drawRect(rectF, paint);
                                // Region only accepts integer rectangles; roundOut widens the
                                // float rectangle to the smallest Rect that covers it.
                                rectF.roundOut(rect);
                                // The first marked cell seeds the region and every later one is
                                // unioned in, so the boundary path outlines all marked cells
                                // together.
                                if (region == null) {
                                    region = new Region();
                                    region.set(rect);
                                } else {
                                    region.op(rect, op);
                                }
                            }
                        }
                    }
                    // With no scanned or measured cell the boundary is cleared; with zero columns
                    // or rows this point is never reached and the previous boundary stays.
                    if (region != null) {
                        this.mapData.setBoundaryPath(region.getBoundaryPath());
                    } else {
                        this.mapData.setBoundaryPath(null);
                    }
                }
            }
        }
    }

    private void debug(String str) {
    }

    @Override
    public void onPanBegin() {
        // Any new pan hides the current-cell outline and marker line until a pan end is reported.
        setPanEnded(false, "onPanBegin");
    }

    @Override
    public void onPanEnd(String str) {
        // A scroll-change report counts as the end only once scrolling has finished and no drag,
        // fling or scale is active; this path does not recompute the centre point.
        if (str.equals("onScrollChanged") && this.mapView.isScrollFinished() && !this.mapView.isDragging() && !this.mapView.isFlinging() && !this.mapView.isScaling()) {
            setPanEnded(true, "onPanEnd1");
        }
        // Other sources end the pan while the scroller is still unfinished but no gesture is
        // active, and also refresh the stored centre and the centre marker; "isSliding" reports
        // are ignored here.
        if (!this.mapView.isScrollFinished() && !this.mapView.isDragging() && !this.mapView.isFlinging() && !this.mapView.isScaling() && !str.equals("onScrollChanged") && !str.equals("isSliding")) {
            setPanEnded(true, "onPanEnd2");
            setLastCenterPointX("onPanEnd from " + str);
        }
    }

    @Override
    public void onMapTouch(MotionEvent motionEvent) {
    }

    @Override
    public void onMapDestroy() {
    }

    @Override
    public void onOrientationChanged(Orientation orientation) {
        // Stored before the rotation check so the latest value is ready if rotation is enabled
        // later; only an enabled rotation flags an update and repaints.
        this.orientation = orientation;
        if (!AppState.INSTANCE.getActivity().isMapRotationEnabled()) {
            return;
        }
        this.orientationUpdate = true;
        invalidate();
    }

    public boolean hasPoint() {
        // Only X is tested, relying on clearPoint resetting both coordinates to -1 together.
        return this.pointX > -1.0d;
    }

    public void clearPoint() {
        this.pointX = -1.0d;
        this.pointY = -1.0d;
        invalidate();
    }

    public Paint getDefaultPaint() {
        return this.defaultPaint;
    }

    public double getLastCenterPointX() {
        return this.lastCenterPointX;
    }

    public double getLastCenterPointY() {
        return this.lastCenterPointY;
    }

    public float getScale() {
        return this.scale;
    }

    public void onPositionUpdate(double d, double d2) {
    }

    /**
     * Waits until the map data has finished its calculation, then redraws.
     */
    public void drawTriangulation() {
        // Polls every 100 ms on the calling thread and blocks it until the map data stops
        // calculating, then requests a repaint.
        while (this.mapData.isCalculating()) {
            AppState.INSTANCE.getActivity().log("drawTriangulation() step #1");
            SystemClock.sleep(100L);
        }
        invalidate();
    }

    /**
     * Draws the grid cell under the given map point, filled (style 1) or outlined (style 2).
     */
    public void drawCell(float x, float y, Canvas canvas, ArrayList<ArrayList<MapData.MapCell>> cells, int color, int style) {
        if (cells.size() == 0) {
            debug("greenLayer.size() == 0");
            return;
        }
        // Converts a map coordinate to a cell index by scaling and truncating toward zero; with
        // gridFactor 1 and cell size 100, x = 250 gives column 2, and x = -50 also gives 0 because
        // -0.5 truncates to 0.
        int posX = (int) (x * this.mapData.getGridFactor() / this.mapData.getCellSize());
        int posY = (int) (y * this.mapData.getGridFactor() / this.mapData.getCellSize());
        // Negative indexes draw nothing.
        if (posX >= 0 && posY >= 0) {
            // Indexes past the last column or past the end of that column draw nothing.
            if (posX > cells.size() - 1) {
                debug("posx > greenLayer.size()");
                return;
            }
            if (posY > cells.get(posX).size() - 1) {
                debug("posy > greenLayer.get(posx).size()");
                return;
            }
            if (posX == cells.size()) {
                posX--;
            }
            if (posY == cells.get(posX).size()) {
                posY--;
            }
            Paint paint = new Paint();
            paint.setColor(color);
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            MapData.MapCell cell = cells.get(posX).get(posY);
            // Any style other than 1 (fill) or 2 (outline) draws nothing.
            if (style != 1) {
                if (style != 2) {
                    return;
                }
                paint.setStyle(Paint.Style.STROKE);
                paint.setPathEffect(null);
                // The 1.5 dp width is divided by scale so the outline stays 1.5 dp on screen after
                // the canvas is scaled.
                paint.setStrokeWidth(TypedValue.applyDimension(1, 1.5f / this.scale, displayMetrics));
                canvas.drawRect(cell.left, cell.top, cell.right, cell.bottom, paint);
                return;
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setPathEffect(null);
            canvas.drawRect(cell.left, cell.top, cell.right, cell.bottom, paint);
            return;
        }
        debug("!((posx >= 0) && (posy >= 0))");
    }

    /**
     * The source string is not used; every call repaints.
     */
    public void setPanEnded(boolean panEnded, String source) {
        this.panEnded = panEnded;
        invalidate();
    }

    public void setShowTriangulation(boolean showTriangulation) {
        this.showTriangulation = showTriangulation;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The first frame fills in the centre point, and later frames retry until the coordinate
        // translater is available.
        if (this.lastCenterPointX < 0.0d) {
            setLastCenterPointX("onDraw");
        }
        // Nothing is drawn unless the map data reports state 3.
        if (this.mapData.getState() == 3) {
            AppState appState = AppState.INSTANCE;
            // With triangulation disabled, drawing happens only when not suppressed; with it
            // enabled, showTriangulation also forces drawing despite suppression.
            if (!appState.getActivity().isTriangulationEnabled() ? !this.mapData.isDrawingSuppressed() : !this.mapData.isDrawingSuppressed() || this.showTriangulation) {
                long nanoTime = System.nanoTime();
                if (this.mapData.isGridReady()) {
                    if (!this.showTriangulation) {
                        // The pivot is a fraction of the canvas size; a pivot of 0.5 on a 1080 px
                        // wide canvas rotates about x = 540.
                        if (this.orientation != null && this.orientation.hasRotation() && appState.getActivity().isMapRotationEnabled()) {
                            canvas.rotate(this.orientation.getAngle(), (float) (canvas.getWidth() * this.orientation.getPivotX()), (float) (canvas.getHeight() * this.orientation.getPivotY()));
                        }
                        ArrayList<ArrayList<MapData.MapCell>> cells = this.mapData.getCells();
                        // Centre of the visible viewport in content coordinates; scrollX 400,
                        // width 1000 and offset 100 give 800.
                        float centerX = this.mapView.getScrollX() + this.mapView.getWidth() / 2.0f - this.mapView.getOffsetX();
                        float centerY = this.mapView.getScrollY() + this.mapView.getHeight() / 2.0f - this.mapView.getOffsetY();
                        CoordinateTranslater coordinateTranslater = this.mapView.getCoordinateTranslater();
                        if (coordinateTranslater == null) {
                            return;
                        }
                        // The translater turns the viewport centre into a 0..1 fraction at the
                        // current map scale, and the fraction times the map size gives map units;
                        // 0.25 on a 2000-unit map gives 500.
                        double relativeX = coordinateTranslater.fractionToX(centerX, this.mapView.getScale());
                        double relativeY = coordinateTranslater.fractionToY(centerY, this.mapView.getScale());
                        float mapX = (float) (relativeX * this.mapData.getMapWidth());
                        float mapY = (float) (relativeY * this.mapData.getMapHeight());
                        // save comes after scale and any rotation, so the later restore does not
                        // undo either of them.
                        canvas.scale(this.scale, this.scale);
                        canvas.save();
                        if (this.panEnded) {
                            trace("-------draw for " + (System.nanoTime() - nanoTime) / 1000000L + "mS STEP #1");
                            if (!this.gridHidden) {
                                drawCell(mapX, mapY, canvas, cells, ContextCompat.getColor(this.context, ColorIds.current_cell), 2);
                            }
                            trace("-------draw for " + (System.nanoTime() - nanoTime) / 1000000L + "mS STEP #2");
                            // Markers are not refreshed and the marker line is skipped while the
                            // map is dragged, flung or scaled before the scroller finishes.
                            boolean moving = !this.mapView.isScrollFinished() && (this.mapView.isDragging() || this.mapView.isFlinging() || this.mapView.isScaling());
                            // One dp of dash in canvas units, so dashes keep their on-screen
                            // length at any zoom.
                            float dash = MiscUtils.dpToPx(1.0f) / this.scale;
                            this.gridPaint.setStrokeWidth(this.gridLineWidth / this.scale);
                            this.gridDashPaint.setStrokeWidth(this.dashLineWidth / this.scale);
                            // the two grid paints dash in alternating phases
                            this.gridPaint.setPathEffect(new DashPathEffect(new float[]{dash, dash}, 0.0f));
                            // With a dash of 3, gridPaint covers 0-3, 6-9, … and the phase-shifted
                            // gridDashPaint covers 3-6, 9-12, …, so each line shows both colours
                            // with no gap.
                            this.gridDashPaint.setPathEffect(new DashPathEffect(new float[]{dash, dash}, dash));
                            // The marker list is re-read only when not moving and is kept in the
                            // field; the line needs at least one marker.
                            if (!moving && (this.markers = this.mapData.getMarkers()).size() > 0) {
                                MapViewFragment fragment = appState.getActivity().getMapViewFragment();
                                // While scanning, an orientation update makes the line start at
                                // the second-to-last marker instead of the last one.
                                boolean skipLast = fragment != null && fragment.isScanning() && this.orientationUpdate;
                                // The update flag is consumed here even when it did not change the
                                // chosen marker.
                                this.orientationUpdate = false;
                                List<MarkerGson.Marker> markerList = this.markers;
                                // With 5 markers and skipLast set, index 3 is used; with a single
                                // marker, index 0 is used regardless of skipLast.
                                MarkerGson.Marker marker = markerList.get(markerList.size() - (skipLast && this.markers.size() > 1 ? 2 : 1));
                                // Marker lon and lat are treated as fractions of map width and
                                // height; the result is passed through the translater at scale 1
                                // and scaled back to map units as the line start.
                                float markerX = (float) (this.mapData.getMapWidth() * marker.lon);
                                float markerY = (float) (this.mapData.getMapHeight() * marker.lat);
                                double markerRelativeX = coordinateTranslater.fractionToX(markerX, 1.0f);
                                double markerRelativeY = coordinateTranslater.fractionToY(markerY, 1.0f);
                                float lineStartX = (float) (markerRelativeX * this.mapData.getMapWidth());
                                float lineStartY = (float) (markerRelativeY * this.mapData.getMapHeight());
                                this.markerLinePaint.setColor(-1577026817);
                                this.markerLinePaint.setStrokeWidth(this.markerLineWidth / this.scale);
                                // Marker dashes are three times the grid dash length.
                                float markerDash = 3.0f * dash;
                                this.markerLinePaint.setPathEffect(new DashPathEffect(new float[]{markerDash, markerDash}, 0.0f));
                                if (!this.gridHidden) {
                                    canvas.drawLine(lineStartX, lineStartY, mapX, mapY, this.markerLinePaint);
                                }
                            }
                        }
                        trace("-------draw for " + (System.nanoTime() - nanoTime) / 1000000L + "mS STEP #3");
                        // Grid lines and scanned cells are drawn only once a triangulation exists.
                        if (this.mapData.getTriangulation() != null) {
                            int columns = cells.size();
                            if (columns > 0) {
                                int rows = cells.get(0).size();
                                // Inner horizontal lines start at row 1 and use each row's top
                                // edge from the first column; the outer border is drawn separately
                                // below, and each line is drawn once per dash paint.
                                for (int row = 1; row < rows; row++) {
                                    float width = this.mapData.getMapWidth();
                                    float top = cells.get(0).get(row).top;
                                    if (!this.gridHidden) {
                                        float start = 0;
                                        float end = width - start;
                                        canvas.drawLine(start, top, end, top, this.gridPaint);
                                        canvas.drawLine(start, top, end, top, this.gridDashPaint);
                                    }
                                }
                                // Inner vertical lines start at column 1 and use each column's
                                // left edge from its first cell.
                                for (int column = 1; column < columns; column++) {
                                    float left = cells.get(column).get(0).left;
                                    float height = this.mapData.getMapHeight();
                                    if (!this.gridHidden) {
                                        float start = 0;
                                        float end = height - start;
                                        canvas.drawLine(left, start, left, end, this.gridPaint);
                                        canvas.drawLine(left, start, left, end, this.gridDashPaint);
                                    }
                                }
                                trace("-------draw for " + (System.nanoTime() - nanoTime) / 1000000L + "mS STEP #4");
                                // The four map edges are drawn with both dash paints, then scanned
                                // cells are filled on top of the grid, which also refreshes the
                                // boundary path only while the grid is shown.
                                if (!this.gridHidden) {
                                    canvas.drawLine(0.0f, 0.0f, this.mapData.getMapWidth(), 0.0f, this.gridPaint);
                                    canvas.drawLine(0.0f, 0.0f, this.mapData.getMapWidth(), 0.0f, this.gridDashPaint);
                                    canvas.drawLine(0.0f, 0.0f, 0.0f, this.mapData.getMapHeight(), this.gridPaint);
                                    canvas.drawLine(0.0f, 0.0f, 0.0f, this.mapData.getMapHeight(), this.gridDashPaint);
                                    canvas.drawLine(0.0f, this.mapData.getMapHeight(), this.mapData.getMapWidth(), this.mapData.getMapHeight(), this.gridPaint);
                                    canvas.drawLine(0.0f, this.mapData.getMapHeight(), this.mapData.getMapWidth(), this.mapData.getMapHeight(), this.gridDashPaint);
                                    canvas.drawLine(this.mapData.getMapWidth(), 0.0f, this.mapData.getMapWidth(), this.mapData.getMapHeight(), this.gridPaint);
                                    canvas.drawLine(this.mapData.getMapWidth(), 0.0f, this.mapData.getMapWidth(), this.mapData.getMapHeight(), this.gridDashPaint);
                                    drawScannedCells(cells, canvas);
                                }
                                trace("-------draw for " + (System.nanoTime() - nanoTime) / 1000000L + "mS STEP #5");
                            }
                        }
                        canvas.restore();
                        // Reached only in grid mode; triangulation mode calls it further down.
                        super.onDraw(canvas);
                        return;
                    }
                    // With triangulation disabled, this mode draws nothing of its own apart from
                    // the base View drawing.
                    if (appState.getActivity().isTriangulationEnabled()) {
                        canvas.scale(this.scale, this.scale);
                        canvas.save();
                        // Built from the activity's access point name with the other fields empty
                        // or zero, and passed to every valueAt call below.
                        AccessPointInfo accessPointInfo = new AccessPointInfo(appState.getActivity().getAccessPointName(), "", 0, 0, ChannelWidth.MHZ_20, "", "", false, 0);
                        this.valuePaint.setStrokeWidth(this.gridLineWidth / this.scale);
                        this.valuePaint.setStrokeWidth(this.dashLineWidth / this.scale);
                        // The scaled text size also serves as the vertical offset that puts the
                        // coordinate label one line below the value.
                        float textSize = this.valueTextSize / this.scale;
                        this.valuePaint.setTextSize(textSize);
                        this.labelPaint.setTextSize(this.labelTextSize / this.scale);
                        this.fillPaint.setStrokeWidth(this.gridLineWidth / this.scale);
                        this.fillPaint.setStrokeWidth(this.dashLineWidth / this.scale);
                        // Two decimals, so -67.456 becomes "-67.46"; the separator follows the
                        // default locale.
                        NumberFormat decimalFormat = new DecimalFormat("#0.00");
                        TriangulationResult triangulation = this.mapData.getTriangulation();
                        if (triangulation != null && triangulation.isBuilt()) {
                            Iterator pointIterator = triangulation.pointIterator();
                            if (pointIterator != null) {
                                int pointCount = triangulation.getPointCount();
                                if (pointCount > 0) {
                                    // Points are copied into an array and sorted with the same
                                    // comparator used by the binary searches, so each triangle
                                    // vertex can be located; the loop expects the iterator to
                                    // yield at least pointCount points.
                                    SignalPoint[] signalPointArr = new SignalPoint[pointCount];
                                    Comparator comparator = SignalPoint.comparator();
                                    for (int i = 0; i < pointCount; i++) {
                                        signalPointArr[i] = (SignalPoint) pointIterator.next();
                                    }
                                    Arrays.sort(signalPointArr, comparator);
                                    Iterator triangleIterator = triangulation.triangleIterator();
                                    while (triangleIterator.hasNext()) {
                                        SignalLink signalLink = (SignalLink) triangleIterator.next();
                                        // Triangles flagged as excluded are neither outlined nor
                                        // labelled.
                                        if (!signalLink.isExcluded()) {
                                            int binarySearch = Arrays.binarySearch(signalPointArr, signalLink.getFirstPoint(), comparator);
                                            int binarySearch2 = Arrays.binarySearch(signalPointArr, signalLink.getSecondPoint(), comparator);
                                            int binarySearch3 = Arrays.binarySearch(signalPointArr, signalLink.getThirdPoint(), comparator);
                                            try {
                                                // The non-short-circuit OR checks all three indexes;
                                                // any vertex not found throws, the catch below logs
                                                // it, and only that triangle is skipped.
                                                if ((binarySearch < 0) | (binarySearch2 < 0) | (binarySearch3 < 0)) {
                                                    throw new RuntimeException("wrong triangulation inner bug");
                                                }
                                                // Outlines the triangle as three edges: first to
                                                // second, second to third, third back to first.
                                                canvas.drawLine((float) signalPointArr[binarySearch].getX(), (float) signalPointArr[binarySearch].getY(), (float) signalPointArr[binarySearch2].getX(), (float) signalPointArr[binarySearch2].getY(), this.valuePaint);
                                                canvas.drawLine((float) signalPointArr[binarySearch2].getX(), (float) signalPointArr[binarySearch2].getY(), (float) signalPointArr[binarySearch3].getX(), (float) signalPointArr[binarySearch3].getY(), this.valuePaint);
                                                canvas.drawLine((float) signalPointArr[binarySearch3].getX(), (float) signalPointArr[binarySearch3].getY(), (float) signalPointArr[binarySearch].getX(), (float) signalPointArr[binarySearch].getY(), this.valuePaint);
                                                // Each vertex gets its own signal value computed for
                                                // this triangle.
                                                String format = decimalFormat.format(triangulation.valueAt(signalPointArr[binarySearch], false, accessPointInfo, signalLink, null, SignalKind.SIGNAL, false));
                                                String format2 = decimalFormat.format(triangulation.valueAt(signalPointArr[binarySearch2], false, accessPointInfo, signalLink, null, SignalKind.SIGNAL, false));
                                                String format3 = decimalFormat.format(triangulation.valueAt(signalPointArr[binarySearch3], false, accessPointInfo, signalLink, null, SignalKind.SIGNAL, false));
                                                // Coordinate labels are truncated to ints, so (12.7,
                                                // 40.2) is shown as "12/40".
                                                String str = ((int) signalPointArr[binarySearch].getX()) + "/" + ((int) signalPointArr[binarySearch].getY());
                                                String str2 = ((int) signalPointArr[binarySearch2].getX()) + "/" + ((int) signalPointArr[binarySearch2].getY());
                                                String str3 = ((int) signalPointArr[binarySearch3].getX()) + "/" + ((int) signalPointArr[binarySearch3].getY());
                                                // Values are drawn at the vertex position and
                                                // coordinate labels one text line lower.
                                                canvas.drawText(format, (float) signalPointArr[binarySearch].getX(), (float) signalPointArr[binarySearch].getY(), this.valuePaint);
                                                canvas.drawText(str, (float) signalPointArr[binarySearch].getX(), (float) signalPointArr[binarySearch].getY() + textSize, this.labelPaint);
                                                canvas.drawText(format2, (float) signalPointArr[binarySearch2].getX(), (float) signalPointArr[binarySearch2].getY(), this.valuePaint);
                                                canvas.drawText(str2, (float) signalPointArr[binarySearch2].getX(), (float) signalPointArr[binarySearch2].getY() + textSize, this.labelPaint);
                                                canvas.drawText(format3, (float) signalPointArr[binarySearch3].getX(), (float) signalPointArr[binarySearch3].getY(), this.valuePaint);
                                                canvas.drawText(str3, (float) signalPointArr[binarySearch3].getX(), (float) signalPointArr[binarySearch3].getY() + textSize, this.labelPaint);
                                            } catch (Exception e) {
                                                // Failures are printed to standard output and
                                                // drawing continues with the next triangle.
                                                System.out.println("------exception: " + e.getMessage());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        canvas.restore();
                    }
                    super.onDraw(canvas);
                    // Marks that at least one frame reached this point.
                    if (!this.drawn) {
                        this.drawn = true;
                    }
                }
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returning false leaves every touch unconsumed.
        return false;
    }

    @Override
    public void onRedraw() {
        invalidate();
    }

    public void setLastCenterPointX(String str) {
        // Same viewport-centre calculation as onDraw: scroll plus half the view size minus the
        // content offset.
        float scrollX = this.mapView.getScrollX() + this.mapView.getWidth() / 2.0f - this.mapView.getOffsetX();
        float scrollY = this.mapView.getScrollY() + this.mapView.getHeight() / 2.0f - this.mapView.getOffsetY();
        CoordinateTranslater coordinateTranslater = this.mapView.getCoordinateTranslater();
        // Without a translater nothing is updated, so a centre still at -1 keeps being retried on
        // every frame.
        if (coordinateTranslater != null) {
            // Negative fractions are clamped to 0, so a centre left of or above the map is stored
            // as 0.
            if ((this.lastCenterPointX = coordinateTranslater.fractionToX(scrollX, this.mapView.getScale())) < 0.0d) {
                this.lastCenterPointX = 0.0d;
            }
            if ((this.lastCenterPointY = coordinateTranslater.fractionToY(scrollY, this.mapView.getScale())) < 0.0d) {
                this.lastCenterPointY = 0.0d;
            }
            // The centre marker is moved only when the fragment, its map view and the marker all
            // exist; the str argument is not used.
            MapViewFragment fragment = AppState.INSTANCE.getActivity().getMapViewFragment();
            FrameLayoutMapView frameLayoutMapView;
            if (fragment != null) {
                frameLayoutMapView = fragment.getMapView2();
            } else {
                frameLayoutMapView = null;
            }
            MapMarker centerMarker = frameLayoutMapView != null ? frameLayoutMapView.getCenterMarker() : null;
            if (centerMarker != null) {
                MarkerUtils.moveMarker(this.mapView, centerMarker, this.lastCenterPointX, this.lastCenterPointY);
            }
        }
    }

    public void setMap(MapData mapData) {
        this.mapData = mapData;
    }

    public void setMapView(MapContentView mapContentView) {
        this.mapView = mapContentView;
    }

    public void setPath(ArrayList<Path> arrayList) {
        this.paths = arrayList;
    }

    /**
     * Repaints so grid strokes and text are redrawn for the new scale.
     */
    public void setScale(float scale) {
        this.scale = scale;
        invalidate();
    }

    @Override
    public void onIdle() {
    }
}
