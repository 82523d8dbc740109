/*
 * Draws an overlay over a tiled map view: the cell grid and selected cells of the map data, plus,
 * while panning, the border of the cell under the view center and a dashed line from a marker to
 * that center. While sliding in triangulation mode it instead draws the triangulation mesh, with a
 * computed signal value and coordinates at each vertex. The map data, the map view and the scale
 * come in through setters, and setMap and setMapView must run before the first draw, since onDraw
 * and setLastCenterPointX dereference both. The gesture callbacks update the panning flag and the
 * rotation and then request a redraw, and onDraw reads that shared state. onDraw also records the
 * view center as a map fraction and places a center marker there.
 */
package app.map.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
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

import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;
import com.lansatec.netspot.core.map.gson.MarkerGson;
import com.lansatec.netspot.menu.mapview.FrameLayoutMapView;
import com.lansatec.netspot.menu.mapview.MapViewExtended;
import com.lansatec.netspot.menu.mapview.MapViewFragment;

import app.core.AppPaths;
import app.gesture.GestureListener;
import app.gesture.ResultCallback;
import app.gesture.RotationInfo;
import markerview.MarkerIconView;
import app.map.markers.SignalMetric;
import app.map.markers.WifiItem;
import app.map.model.MapData;
import app.scale.ScaleRenderer;
import app.tiles.TileProjection;
import app.triangulation.DelaunayMesh;
import app.triangulation.GeoPoint;
import app.triangulation.TriangulationEdge;
import app.wifi.ChannelWidth;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class MapPathView extends View
        implements View.OnTouchListener, ResultCallback, GestureListener, AppPaths.MapInteractionListener {


    /**
     * Supplies the cell layer, markers, triangulation, map size and the ready and updating flags
     * read by onDraw.
     */
    private MapData map;
    /**
     * Zoom factor applied through canvas.scale; stroke widths, dash lengths and text sizes are
     * divided by it so that they keep the same size on screen.
     */
    private float scale = 1;

    /**
     * While true, onDraw also draws the current cell's border and the dashed marker line; the grid
     * is drawn either way.
     */
    private boolean panning = false;
    /**
     * Chooses between the two drawing branches of onDraw: grid and cells when false, the
     * triangulation mesh when true.
     */
    private boolean sliding = false;

    /**
     * When true, it suppresses the grid, the cell border, the marker line and the selected-region
     * pass.
     */
    private boolean hideLines = false;


    MapViewExtended mapView;

    ArrayList<Path> paths;

    /**
     * Refreshed from the map on each panning draw that is not animated.
     */
    List markers;

    /**
     * A value of -1 means no touch point is set; clearTouchPoint restores it.
     */
    double touchX = -1, touchY = -1;

    private Paint defaultPaint = new Paint();
    private Paint markerLinePaint = new Paint();

    Paint gridPaint = new Paint();
    Paint labelPaint = new Paint();
    Paint distancePaint = new Paint();
    Paint fillPaint = new Paint();

    /**
     * Drawn over gridPaint with the same dash pattern but a phase shifted by one dash length, so
     * its segments fill the gaps of gridPaint and the two colors alternate along each line.
     */
    Paint gridPaintHairline = new Paint();


    private RotationInfo rotation;
    private Context context;



    /**
     * All sizes below are converted from dp to pixels once in the constructor and divided by scale
     * when used.
     */
    private float strokeWidthMedium;
    private float textSizeLarge;
    private float textSizeSmall;


    private float strokeWidthThin;
    private float strokeWidthHairline;

    public MapPathView(Context context) {
        super(context);

        // needed to call onDraw()
        setWillNotDraw(false);

        this.context = context;

        DisplayMetrics dm = getResources().getDisplayMetrics();

        // applyDimension converts dp to pixels; at a display density of 2.0, 1 dp gives 2 px and
        // 12 dp gives 24 px.
        strokeWidthThin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm);
        strokeWidthMedium = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dm);
        textSizeLarge = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, dm);
        textSizeSmall = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, dm);
        strokeWidthHairline = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm);


        markerLinePaint.setStyle(Paint.Style.STROKE);

        markerLinePaint.setAntiAlias(true);


        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setAntiAlias(true);
        gridPaint.setColor(ContextCompat.getColor(this.context, R.color.ns_map_grid_color));

        labelPaint.setStyle(Paint.Style.STROKE);
        labelPaint.setAntiAlias(true);

        labelPaint.setColor(Color.RED);
        labelPaint.setLinearText(true);
        labelPaint.setSubpixelText(true);


        distancePaint.setStyle(Paint.Style.STROKE);
        distancePaint.setAntiAlias(true);
        distancePaint.setColor(Color.RED);
        distancePaint.setLinearText(true);
        distancePaint.setSubpixelText(true);

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(false);

        fillPaint.setColor(ContextCompat.getColor(this.context, R.color.map_fill_color));

        gridPaintHairline.setStyle(Paint.Style.STROKE);
        gridPaintHairline.setAntiAlias(true);


        gridPaintHairline.setColor(ContextCompat.getColor(this.context, R.color.ns_map_grid_inverted_color));


        // onTouch returns false, so registering here consumes no touch events.
        this.setOnTouchListener(this);
    }


    // for debugging
    private void logTiming(String s)
    {
    }

    // for debugging
    private void logWarning(String s) {
    }

    // draw the selected cells and store the outline of their union in the map
    private void drawSelectedRegions(ArrayList layer, Canvas canvas) {
        // The layer is indexed as layer.get(column).get(row), with the row count taken from the
        // first column.
        int i, j;
        Rect rect;
        RectF rectf;
        int sx, sy;

        sx = layer.size();
        if (sx <= 0)
            return;
        sy = ((ArrayList)layer.get(0)).size();
        // The inset shrinks each cell's rectangle on every side, converted from dp and divided by
        // the zoom.
        float delta = MiscUtils.dpToPx(0) / scale ;

        if (sy <= 0)
            return;

        // Holding the layer's lock for the whole pass keeps code that synchronizes on the same
        // list from changing it mid-scan.
        synchronized (layer) {

            Region.Op op = Region.Op.UNION;

            Paint pMask = new Paint();
                pMask.setColor(ContextCompat.getColor(this.context, R.color.map_cell_selected_color));
                pMask.setStyle(Paint.Style.FILL);
                pMask.setPathEffect(null);
            Paint pBorder = new Paint();
                pBorder.setColor(Color.GREEN);
                pBorder.setStyle(Paint.Style.FILL);
                pBorder.setPathEffect(null);

            Region region = null;

            // Both selected and highlighted cells are filled and added to the outline.
            for (j = 0; j < sy; j++) {
                for (i = 0; i < sx; i++) {
                    if (((MapData.MapCell) ((ArrayList) layer.get(i)).get(j)).selected || ((MapData.MapCell) ((ArrayList) layer.get(i)).get(j)).highlighted) {

                        rect  = new Rect();
                        rectf = new RectF(((MapData.MapCell)((ArrayList) layer.get(i)).get(j)).left + delta, ((MapData.MapCell)((ArrayList) layer.get(i)).get(j)).top + delta, ((MapData.MapCell)((ArrayList) layer.get(i)).get(j)).right - delta, ((MapData.MapCell)((ArrayList) layer.get(i)).get(j)).bottom - delta);
                        canvas.drawRect(rectf, pMask);
                        // roundOut widens the float rectangle to the smallest enclosing integer
                        // Rect, since Region works only on integer rectangles.
                        rectf.roundOut(rect);
                        // The first matching cell seeds the region and later cells are unioned
                        // into it, so adjacent cells merge into one outline.
                        if (region == null) {
                            region = new Region();
                            region.set(rect);

                        }
                        else {
                            region.op(rect, op);
                        }
                    }

                }

            }

            // Passing null when no cell matched clears any outline stored by an earlier draw.
            if (region != null) {
                map.setSelectedRegionsPath(region.getBoundaryPath());
            }
            else {
                map.setSelectedRegionsPath(null);
            }

        }
    }

    @Override
    public void onStart2() {
        // A gesture start hides the panning elements until onMessage turns them back on.
        setPanning(false, "onPanBegin");
    }

    @Override
    public void onMessage(String message) {
        // A scroll change during a user gesture turns panning on once no fling, zoom or scroll is
        // running.
        if (message.equals("onScrollChanged"))
            if (mapView.isUserInteracting())
                if (!mapView.isFlinging() && !mapView.isZooming()  && !mapView.isScrolling()) {
                    setPanning(true, "onPanEnd1");
                }
      // Without user interaction and with no animation running, any message other than
      // onScrollChanged or isSliding turns panning on and recomputes the center point and marker.
      if (!mapView.isUserInteracting())
    if (!mapView.isFlinging() && !mapView.isZooming()  && !mapView.isScrolling())
        if (!message.equals("onScrollChanged"))
            if (!message.equals("isSliding")) {
                setPanning(true, "onPanEnd2");
                setLastCenterPointX("onPanEnd from " + message);
            }
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onTouch2(MotionEvent ev) {
    }

    @Override
    public void onStop2() {
    }


    private boolean rotationRedraw = false;

    @Override
    public void onResult(RotationInfo rotation) {

        // The rotation is stored even when rotation is disabled, but a redraw is only requested
        // when it is enabled.
        this.rotation = rotation;

        if (!AppState.INSTANCE.getActivity().isRotationEnabled())
            return;

        // The next non-sliding onDraw consumes this flag; in trend mode it makes the marker line
        // start at the second-to-last marker.
        rotationRedraw = true;
        invalidate(); // invalidate is for UI thread
    }


    public boolean hasTouchPoint() {
        // Only X is checked, because clearTouchPoint always resets both coordinates together.
        return touchX > -1;
    }

    public void clearTouchPoint() {
        touchX = -1; touchY = -1;
        invalidate(); // invalidate is for UI thread
    }

    public Paint getDefaultPaint() {
        return defaultPaint;
    }

    /**
     * -1 means no center has been computed yet; onDraw keeps retrying until a projection is
     * available, and once computed the values are clamped to be at least 0.
     */
    private double lastCenterPointX = -1;
    private double lastCenterPointY = -1;
    public double getLastCenterPointX() { return lastCenterPointX; }
    public double getLastCenterPointY() {
        return lastCenterPointY;
    }

    public float getScale() {
        return scale;
    }



    public void onPositionChanged(double x, double y) {
    }


    /**
     * The calling thread sleeps in 100 ms steps and logs each time; the method does not return
     * while the map keeps reporting that it is triangulating.
     */
    public void waitTriangulation() {
        while (map.isTriangulating()) {
            AppState.INSTANCE.getActivity().log("drawTriangulation() step #1");
            SystemClock.sleep(100);
        }
        invalidate(); // invalidate is for UI thread
    }

    /**
     * Set at the end of the first onDraw that gets past its early returns.
     */
    boolean drawnOnce = false;

    /**
     * Turns a map position into cell indices and draws that cell; e.g. posx 250 with scale factor
     * 1 and cell size 100 gives column 2. Style 2 strokes the border and style 1 fills the cell;
     * any other style draws nothing.
     */
    public void drawCell(float posx, float posy, Canvas canvas, ArrayList layer, int color, int style) {
        int x, y;

        Paint paint;

        if (layer.size() == 0) {
            logWarning("greenLayer.size() == 0");
            return;
        }

        x = (int) (posx * map.getScaleFactor() / map.getCellSize());
        y = (int) (posy * map.getScaleFactor() / map.getCellSize());

        // The int cast truncates toward zero, so positions between -1 and 0 after scaling still
        // pass as index 0.
        if (!((x >= 0) && (y >= 0))) {
            logWarning("!((posx >= 0) && (posy >= 0))");
            return;
        }

        // Positions past the last column or row return without drawing anything.
        if (x > (layer.size() - 1)) {
            logWarning("posx > greenLayer.size()");
            return;
        }

        if (y > (((ArrayList) layer.get(x)).size() - 1)) {
            logWarning("posy > greenLayer.get(posx).size()");
            return;
        }

        if (x == layer.size())
            x--;
        if (y == ((ArrayList) layer.get(x)).size())
            y--;


        paint = new Paint();
        paint.setColor(color);

        DisplayMetrics dm = getResources().getDisplayMetrics();

        switch (style) {
            case (2): // cell border
                paint.setStyle(Paint.Style.STROKE);
                paint.setPathEffect(null);
                // The 1.5 dp width is divided by scale, so after canvas.scale the border stays 1.5
                // dp on screen.
                paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f / scale, dm));

                canvas.drawRect(
                        ((MapData.MapCell)((ArrayList) layer.get(x)).get(y)).left,
                        ((MapData.MapCell)((ArrayList) layer.get(x)).get(y)).top,
                        ((MapData.MapCell)((ArrayList) layer.get(x)).get(y)).right,
                        ((MapData.MapCell)((ArrayList) layer.get(x)).get(y)).bottom,
                        paint);
                break;
            case (1):
                paint.setStyle(Paint.Style.FILL);
                paint.setPathEffect(null);

                canvas.drawRect( ((MapData.MapCell) ((ArrayList) layer.get(x)).get(y)).left,
                        ((MapData.MapCell) ((ArrayList) layer.get(x)).get(y)).top,
                        ((MapData.MapCell) ((ArrayList) layer.get(x)).get(y)).right,
                        ((MapData.MapCell) ((ArrayList) layer.get(x)).get(y)).bottom, paint);
                break;
        }


    }



    /**
     * The caller label is not used; only the flag is stored before the redraw.
     */
    public void setPanning(boolean panning, String whom) {
        this.panning = panning;

        invalidate();
    }

    public void setSliding(boolean sliding) {
        this.sliding = sliding;

        invalidate();
    }


    @Override
    public void onDraw(Canvas canvas) {
        // The first draw fills in the center point if no gesture has computed it yet.
        if (lastCenterPointX < 0)
            setLastCenterPointX("onDraw");

        // Only maps of type 3 get this overlay; for any other type the view stays empty.
        if (map.getMapType() != 3)
            return;

        // An updating map is not drawn, except in triangulation mode while sliding, where the mesh
        // is still drawn.
        if (!AppState.INSTANCE.getActivity().isTriangulationMode())
            if (map.isUpdating())
                return;
        if (AppState.INSTANCE.getActivity().isTriangulationMode())
            if (map.isUpdating() && !sliding)
                return;

        long startTime = System.nanoTime();

        if (!map.isReady())
            return;

        // rotation is set only in onResult; until a result is delivered the canvas is not rotated.
        // The pivot is given as a fraction of the canvas size.
        if (!sliding) {
            // The flag is read and cleared here, so only the draw right after a rotation result
            // sees it.
            boolean rotationRedrawNow = rotationRedraw;
            rotationRedraw = false;
            if (rotation != null && rotation.isActive() && AppState.INSTANCE.getActivity().isRotationEnabled())
                canvas.rotate(rotation.getAngle(), (float)(canvas.getWidth() * rotation.getPivotX()), (float)(canvas.getHeight() * rotation.getPivotY()));

            ArrayList layer = map.getCellLayer();
            // View center in the map view's content coordinates; e.g. scrollX 100, width 800 and
            // offsetX 50 give 100 + 400 - 50 = 450.
            float x0 = (mapView.getScrollX() + (mapView.getWidth() / 2.0f) - mapView.getOffsetX());
            float y0 = (mapView.getScrollY() + (mapView.getHeight() / 2.0f) - mapView.getOffsetY());

            TileProjection tileProjectionInstance = mapView.getCoordinateTranslater();
            if (tileProjectionInstance == null)
                return;
            // The projection returns fractions of the map, which are scaled to map units below;
            // e.g. 0.25 on a map 2000 wide gives posx 500.
            double left_x = tileProjectionInstance.fractionToX(x0, mapView.getScale());
            double left_y = tileProjectionInstance.fractionToY(y0, mapView.getScale());

            float posx = (float) (left_x * map.getMapWidth());
            float posy = (float) (left_y * map.getMapHeight());

            // draw a grid

            canvas.scale(scale, scale);
            canvas.save();

            if (this.panning) {
                logTiming("-------draw for " + (System.nanoTime() - startTime) / 1000000 + "mS STEP #1");

                if (!hideLines) {
                    drawCell(posx, posy, canvas, layer, ContextCompat.getColor(this.context, R.color.map_pan_cell_color), 2);
                }
                logTiming("-------draw for " + (System.nanoTime() - startTime) / 1000000 + "mS STEP #2");

                // True when the view moves by itself (fling, zoom or scroll) without the user
                // touching it; the marker line is skipped then.
                boolean animated = !mapView.isUserInteracting() && (mapView.isFlinging() || mapView.isZooming()  || mapView.isScrolling());

                float ldpix = MiscUtils.dpToPx(1);

                gridPaint.setStrokeWidth(strokeWidthThin/scale);
                gridPaintHairline.setStrokeWidth(strokeWidthHairline/scale);

                // The dashes and gaps are each 1 dp long on screen; the hairline paint uses a
                // one-dash phase so it lands in gridPaint's gaps.
                float[] dash = new float[2];
                dash[0] = ldpix/scale;
                dash[1] = ldpix/scale;
                gridPaint.setPathEffect(new DashPathEffect(dash, 0));
                gridPaintHairline.setPathEffect(new DashPathEffect(dash, ldpix/scale));

                // dashed line from the last marker to the view center
                if (!animated) {
                    markers = map.getMarkers();
                    if (markers.size() > 0) {

                        MapViewFragment newFragment = AppState.INSTANCE.getActivity().getMapViewFragment();
                        // Set only in trend mode and only on the draw that follows a rotation
                        // result; the line then starts at the second-to-last marker when there are
                        // at least two.
                        boolean NS_TREND = false;
                        if (newFragment != null )
                            if (newFragment.isTrendMode())
                                if (rotationRedrawNow)
                                    NS_TREND = true;

                        MarkerGson.Marker m;
                        if (!NS_TREND)
                            m = (MarkerGson.Marker)
                            markers.get(markers.size()-1);
                        else {
                            if (markers.size() > 1)
                                m = (MarkerGson.Marker)
                                        markers.get(markers.size()-2);
                            else
                                m = (MarkerGson.Marker)
                                        markers.get(markers.size()-1);

                        }
                        // Marker coordinates are fractions of the map; they go through the same
                        // projection as the view center, at scale 1, and are scaled back to map
                        // units.
                        float mlx0 = (float)(m.lon * map.getMapWidth());
                        float mly0 = (float)(m.lat * map.getMapHeight());

                        double mleft_x = tileProjectionInstance.fractionToX(mlx0, 1);
                        double mleft_y = tileProjectionInstance.fractionToY(mly0, 1);

                        float mlx = (float) (mleft_x * map.getMapWidth());
                        float mly = (float) (mleft_y * map.getMapHeight());


                        // Semi-transparent color in ARGB, with alpha 0xa2.
                        markerLinePaint.setColor(0xa2007aff);
                        markerLinePaint.setStrokeWidth(strokeWidthMedium/scale);
                        float[] dash2 = new float[2];
                        // Dashes and gaps are each 3 dp on screen, three times the grid dash.
                        dash2[0] = ldpix/scale * 3;
                        dash2[1] = ldpix/scale * 3;
                        markerLinePaint.setPathEffect(new DashPathEffect(dash2, 0));
                        if (!hideLines)
                            canvas.drawLine(mlx, mly, posx, posy, markerLinePaint);
                    }
                }
            }

            logTiming("-------draw for " + (System.nanoTime() - startTime) / 1000000 + "mS STEP #3");

            // The grid is drawn only once a triangulation exists.
            if (map.getTriangulation() != null) {

                int arrayCount = layer.size();
                if (arrayCount > 0) {

                    int betLength = ((ArrayList)layer.get(0)).size();

                    // the first cell starts at the map edge, which is drawn below
                    for (int i = 1; i < betLength; i++) {
                        float xStart = 0;
                        float x1 = map.getMapWidth() - xStart;
                        // Each horizontal line sits at the top of row i in column 0 and spans the
                        // full map width.
                        float cellY=((MapData.MapCell)((ArrayList) layer.get(0)).get(i)).top;

                        if (!hideLines) {
                            canvas.drawLine(xStart, cellY, x1, cellY, gridPaint);
                            canvas.drawLine(xStart, cellY, x1, cellY, gridPaintHairline);
                        }
                    }
                    // Vertical lines sit at the left edge of each column's first cell, starting
                    // from column 1.
                    for (int i = 1; i < arrayCount; i++) {
                        float cellX = ((MapData.MapCell) ((ArrayList) layer.get(i)).get(0)).left;

                        float yStart = 0;
                        float y1 = map.getMapHeight() - yStart;
                        if (!hideLines) {
                            canvas.drawLine(cellX, yStart, cellX, y1, gridPaint);
                            canvas.drawLine(cellX, yStart, cellX, y1, gridPaintHairline);
                        }
                    }
                    logTiming("-------draw for " + (System.nanoTime() - startTime) / 1000000 + "mS STEP #4");

                    // The four map edges are drawn separately, since the loops above start at
                    // index 1. The selected-region outline is only refreshed while lines are
                    // shown.
                    if (!hideLines) {
                        float x = 0;
                        canvas.drawLine(x, 0, x + map.getMapWidth(), 0, gridPaint);
                        canvas.drawLine(x, 0, x + map.getMapWidth(), 0, gridPaintHairline);
                        canvas.drawLine(x, 0, x, map.getMapHeight(), gridPaint);
                        canvas.drawLine(x, 0, x, map.getMapHeight(), gridPaintHairline);
                        canvas.drawLine(x, map.getMapHeight(), x + map.getMapWidth(), map.getMapHeight(), gridPaint);
                        canvas.drawLine(x, map.getMapHeight(), x + map.getMapWidth(), map.getMapHeight(), gridPaintHairline);
                        canvas.drawLine(x + map.getMapWidth(), 0, x + map.getMapWidth(), map.getMapHeight(), gridPaint);
                        canvas.drawLine(x + map.getMapWidth(), 0, x + map.getMapWidth(), map.getMapHeight(), gridPaintHairline);
                        drawSelectedRegions(layer, canvas);
                    }

                    logTiming("-------draw for " + (System.nanoTime() - startTime) / 1000000 + "mS STEP #5");
                }
            }

            // This branch returns here, so the triangulation drawing below runs only while
            // sliding.
            canvas.restore();

            super.onDraw(canvas);
            return;
        }

        // while sliding: draw the triangulation with values and point coordinates
        if (AppState.INSTANCE.getActivity().isTriangulationMode()) {
            // As in the grid branch, the mesh is drawn in map units scaled by the zoom.
            canvas.scale(scale, scale);
            canvas.save();

            // This item carries the triangulation data into computeValue; the other constructor
            // arguments are fixed.
            WifiItem item = new WifiItem(AppState.INSTANCE.getActivity().getTriangulationData(), "", 0, 0, ChannelWidth.MHZ_20, "", "", false, 0);
            labelPaint.setStrokeWidth(strokeWidthThin / scale);
            // This overrides the previous line, so the triangle edges are stroked at the hairline
            // width.
            labelPaint.setStrokeWidth(strokeWidthHairline / scale);
            // Text size in canvas units, also used as the vertical gap between a vertex's value
            // and its coordinate label.
            float textOffset = textSizeLarge / scale;
            labelPaint.setTextSize(textOffset);
            distancePaint.setTextSize(textSizeSmall / scale);
            fillPaint.setStrokeWidth(strokeWidthThin / scale);
            fillPaint.setStrokeWidth(strokeWidthHairline / scale);
            // Two decimal places; e.g. -67.456 prints as -67.46.
            NumberFormat format = new DecimalFormat("#0.00");

            DelaunayMesh mesh = map.getTriangulation();
            if (mesh != null && mesh.isTriangulated()) {
                Iterator pointIterator = mesh.pointIterator();
                if (pointIterator != null) {
                    int pointCount = mesh.getPointCount();
                    if (pointCount > 0) {
                        // The points are copied into an array sorted with the same comparator, so
                        // that each triangle vertex can be found by binary search.
                        GeoPoint[] points = new GeoPoint[pointCount];
                        Comparator comparator = GeoPoint.comparator();
                        // next is called exactly pointCount times, so the iterator must yield at
                        // least getPointCount points.
                        for (int i = 0; i < pointCount; i++) {
                            points[i] = (GeoPoint) pointIterator.next();
                        }
                        Arrays.sort(points, comparator);

                        Iterator triangleIterator = mesh.triangleIterator();
                        while (triangleIterator.hasNext()) {
                            TriangulationEdge triangle = (TriangulationEdge) triangleIterator.next();
                            // Excluded triangles are neither drawn nor labelled.
                            if (triangle.isExcluded())
                                continue;

                            int first = Arrays.binarySearch(points, triangle.getP1(), comparator);
                            int second = Arrays.binarySearch(points, triangle.getP2(), comparator);
                            int third = Arrays.binarySearch(points, triangle.getP3(), comparator);

                            // Any failure for one triangle, including a vertex missing from the
                            // sorted array, is printed and the loop moves on; edges drawn before
                            // the failure stay on the canvas.
                            try {
                                if (first < 0 || second < 0 || third < 0)
                                    throw new RuntimeException("wrong triangulation inner bug");

                                canvas.drawLine((float) points[first].getX(), (float) points[first].getY(),
                                        (float) points[second].getX(), (float) points[second].getY(), labelPaint);
                                canvas.drawLine((float) points[second].getX(), (float) points[second].getY(),
                                        (float) points[third].getX(), (float) points[third].getY(), labelPaint);
                                canvas.drawLine((float) points[third].getX(), (float) points[third].getY(),
                                        (float) points[first].getX(), (float) points[first].getY(), labelPaint);

                                // Each vertex value is computed for the signal metric within the
                                // current triangle, so a vertex shared by several triangles is
                                // labelled once per triangle.
                                String firstValue = format.format(mesh.computeValue(points[first], false, item, triangle,
                                        null, SignalMetric.SIGNAL, false));
                                String secondValue = format.format(mesh.computeValue(points[second], false, item, triangle,
                                        null, SignalMetric.SIGNAL, false));
                                String thirdValue = format.format(mesh.computeValue(points[third], false, item, triangle,
                                        null, SignalMetric.SIGNAL, false));
                                // Coordinates are truncated to integers; e.g. (123.9, 45.2) gives
                                // "123/45".
                                String firstLabel = (int) points[first].getX() + "/" + (int) points[first].getY();
                                String secondLabel = (int) points[second].getX() + "/" + (int) points[second].getY();
                                String thirdLabel = (int) points[third].getX() + "/" + (int) points[third].getY();

                                // Each value is drawn at its vertex, with the coordinate label one
                                // text height below it.
                                canvas.drawText(firstValue, (float) points[first].getX(),
                                        (float) points[first].getY(), labelPaint);
                                canvas.drawText(firstLabel, (float) points[first].getX(),
                                        (float) points[first].getY() + textOffset, distancePaint);
                                canvas.drawText(secondValue, (float) points[second].getX(),
                                        (float) points[second].getY(), labelPaint);
                                canvas.drawText(secondLabel, (float) points[second].getX(),
                                        (float) points[second].getY() + textOffset, distancePaint);
                                canvas.drawText(thirdValue, (float) points[third].getX(),
                                        (float) points[third].getY(), labelPaint);
                                canvas.drawText(thirdLabel, (float) points[third].getX(),
                                        (float) points[third].getY() + textOffset, distancePaint);
                            } catch (Exception e) {
                                System.out.println("------exception: " + e.getMessage());
                            }
                        }
                    }
                }
            }
            canvas.restore();
        }

            // Reached while sliding, whether or not triangulation mode is on.
            super.onDraw(canvas);


            if (!drawnOnce)
                drawnOnce = true;

    }



    @Override
    public boolean onTouch(View v, MotionEvent event) {
            // Returning false leaves every touch event to other handlers.
            return false;
    }

    @Override
    public void onRefresh() {
        // A refresh only requests a redraw and does not change any state.
        invalidate();
    }



    /**
     * Computes both the X and Y center fractions, despite the method's name, and moves the center
     * marker when the fragment, frame layout and marker all exist. Without a projection, nothing
     * changes.
     */
    public void setLastCenterPointX(String whom) {
            float x0 = (mapView.getScrollX() + (mapView.getWidth() / 2.0f) - mapView.getOffsetX());
            float y0 = (mapView.getScrollY() + (mapView.getHeight() / 2.0f) - mapView.getOffsetY());

            TileProjection tileProjectionInstance = mapView.getCoordinateTranslater();
            if (tileProjectionInstance != null) {
                lastCenterPointX = tileProjectionInstance.fractionToX(x0, mapView.getScale());
                // Only negative values are clamped; values above 1 are kept as they are.
                if (lastCenterPointX < 0)
                    lastCenterPointX = 0;

                lastCenterPointY = tileProjectionInstance.fractionToY(y0, mapView.getScale());
                if (lastCenterPointY < 0)
                    lastCenterPointY = 0;


                MapViewFragment fragment = AppState.INSTANCE.getActivity().getMapViewFragment();
                FrameLayoutMapView frameLayoutMapView = null;
                if (fragment != null) {
                    frameLayoutMapView = fragment.getFrameLayoutMapView();
                }
                MarkerIconView marker = null;
                if (frameLayoutMapView != null) {
                    marker = frameLayoutMapView.getCenterMarker();
                }

                if (marker != null) {
                    // The marker is placed from the clamped fractions just stored.
                    ScaleRenderer.placeMarker(mapView, marker, lastCenterPointX, lastCenterPointY);
                }

            }
    }

    public void setMap(MapData map) {
        this.map = map;
    }
    public void setMapView(MapViewExtended mapView) {
        this.mapView = mapView;
    }
    public void setPath(ArrayList<Path> paths) {
        this.paths = paths;
    }
    /**
     * Unlike the other setters, setScale requests a redraw, since every stroke and text size
     * depends on it.
     */
    public void setScale(float scale) {
        this.scale = scale;
        invalidate();
    }
}
