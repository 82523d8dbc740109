/*
 * Draws the survey overlay on top of a tiled map view: dashed grid lines and a border, tinted
 * cells that are ready or hold a marker, a stroked outline around the cell under the view centre,
 * and a dotted line from the newest marker to that centre. A debug mode instead draws the
 * triangulation's triangles with interpolated signal values. Pan, referential and triangulation
 * callbacks only set flags and call invalidate(); onDraw reads mShouldDrawFull, mSkipAllDrawing,
 * mRefDataInvalidate and overlayDisabled to choose what to paint. setMap and setMapView must be
 * called before the first draw, because onDraw and setLastCenterPointX dereference mMap and
 * mMapView without null checks.
 */
package com.lansatec.netspot;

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
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.lansatec.netspot.core.map.Map;
import com.lansatec.netspot.core.map.gson.MarkerGson;
import com.lansatec.netspot.core.map.maploader.MapLoader;
import com.lansatec.netspot.menu.mapview.FrameLayoutMapView;
import com.lansatec.netspot.menu.mapview.MapViewExtended;
import com.lansatec.netspot.menu.mapview.MapViewFragment;
import com.lansatec.netspot.menu.mapview.components.MovableMarker;
import app.triangulation.DelaunayMesh;
import app.triangulation.GeoPoint;
import app.triangulation.TriangulationEdge;
import app.map.markers.WifiItem;
import app.map.markers.SignalMetric;
import com.lansatec.netspot.wifi.band.WiFiWidth;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import ovh.plrapps.mapview.PanEndListener;
import ovh.plrapps.mapview.ReferentialData;
import ovh.plrapps.mapview.ReferentialListener;
import ovh.plrapps.mapview.api.MarkerApiKt;
import app.tiles.TileProjection;

public class HeatMapOverlayView extends View implements
        View.OnTouchListener,
        ReferentialListener,
        PanEndListener,
        MapLoader.TriangulationChangesListener {
    /**
     * Only the non-update case reacts: it shows a short toast naming the thread id and schedules a
     * redraw; update notifications are ignored.
     */
    public void onPrepareHeatMapData(int threadId, boolean isUpdate) {
        if (!isUpdate){
            String s = "Успешно закончился поток " + threadId;
            Toast.makeText(getContext(), s, Toast.LENGTH_SHORT).show();
            invalidate();
        }
    }

    @Override
    public void onCustomSingleTapUp(MotionEvent event) {
    }

    @Override
    public void onMarkerDelete() {
    }

    @Override
    public void onSliding() {
    }

    @Override
    public void onTriangulationChanges() {
        // Redraws whenever the triangulation changes, so the grid and the debug triangles follow
        // the new mesh on the next frame.
        invalidate();
    }

    /**
     * Zoom factor applied to the canvas in onDraw; stroke widths, dash lengths and text sizes are
     * divided by it so they keep a constant size on screen.
     */
    private float mScale = 1.0f;
    ArrayList<Path> mPathArray;
    public void setPath(ArrayList<Path> path){ this.mPathArray = path; }

    @Override
    public void onReferentialChanged(ReferentialData referentialData) {
        // The referential data is stored even when rotation is off, so a later draw can still
        // rotate with the newest angle.
        this.mRefData = referentialData;
        boolean rotationEnabled = AppState.INSTANCE.getActivity().getRotationEnabled();
        if (!rotationEnabled) return;
        // One-shot flag that onDraw reads and clears; while scanning, it makes the marker line
        // start from the second-to-last marker.
        mRefDataInvalidate = true;
        invalidate();
    }

    @Override
    public void onPanEnd(String fromWhere) {
        // First case: the scroll came from onScrollChanged while the user is still dragging, with
        // no slide, scale or fling, so the full overlay is redrawn during the drag.
        if ((fromWhere.equals("onScrollChanged")) && (mMapView.isDragging()) && (!mMapView.isSliding()) && (!mMapView.isScaling()) && (!mMapView.isFlinging())){
            refresh(true, "onPanEnd1");
        }
        // Second case: the map is completely idle and the event came from neither a scroll nor a
        // slide. The overlay is fully redrawn and the stored centre point is recomputed.
        if ((!mMapView.isDragging()) && (!mMapView.isSliding()) && (!mMapView.isScaling()) && (!mMapView.isFlinging()) && (!fromWhere.equals("onScrollChanged")) && (!fromWhere.equals("isSliding"))){
            refresh(true, "onPanEnd2");
            setLastCenterPointX("onPanEnd from " + fromWhere);
        }
    }

    @Override
    public void onPanBegin() {
        // Full drawing (current-cell outline and marker line) is turned off while a pan runs; the
        // grid and tinted cells are still drawn.
        refresh(false, "onPanBegin");
    }

    private Map mMap;

    /**
     * Coordinates of a pending marker; -1 is the sentinel for "no marker", checked by
     * checkMarkerAlwaysExists and restored by clearSquare.
     */
    double newMarkerX = -1;
    double newMarkerY = -1;

    /**
     * Unscaled stroke width of the dotted marker line in pixels, converted once from 2 dp; onDraw
     * divides it by mScale.
     */
    private float mStrokeWidthDefault;
    private Paint mDefaultPaint = new Paint();
    private Paint mDefaultDotLinePaint = new Paint();
    private float mBackgroundPaintWidthDefault;
    /**
     * Dashed under-layer for grid lines; paintS is drawn over it with the dash phase shifted by
     * one dash, so the two colours alternate along each line.
     */
    Paint backgroundPaintS = new Paint();
    Paint paintS = new Paint();

    /**
     * Draws triangle edges and signal values in debug mode.
     */
    Paint redPaint = new Paint();
    private float mTextSizeDefault;
    /**
     * Draws the coordinate label under each signal value in debug mode.
     */
    Paint textPaint = new Paint();
    private float mTextAddSizeDefault;

    /**
     * Fill paint that is set up here and given a stroke width in debug mode.
     */
    Paint pathPaint = new Paint();
    private float mPaintWidthDefault;

    private ReferentialData mRefData;

    public float getScale() {
        return mScale;
    }

    /**
     * Setting the scale redraws at once, because every scaled width in onDraw depends on it.
     */
    public void setScale(float mScale) {
        this.mScale = mScale;
        invalidate();
    }

    private Context mContext;

    public Paint getDefaultPaint() {
        return mDefaultPaint;
    }

    public void setMap(Map m) {
        mMap = m;
    }

    public void clear() {
        invalidate();
    }

    public HeatMapOverlayView(Context context){
        super(context);

        // Makes sure the view's onDraw is called; without it nothing of the overlay would appear.
        setWillNotDraw(false);

        mContext = context;

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Default sizes are converted from dp to pixels once, here; on a 3x density screen 2 dp
        // becomes 6 px.
        mStrokeWidthDefault = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, displayMetrics);
        mDefaultDotLinePaint.setStyle(Paint.Style.STROKE);
        mDefaultDotLinePaint.setAntiAlias(true);

        mBackgroundPaintWidthDefault = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics);
        //default color is surveyGridBackgroundLineColor
        backgroundPaintS.setStyle(Paint.Style.STROKE);
        backgroundPaintS.setAntiAlias(true);
        backgroundPaintS.setColor(ContextCompat.getColor(mContext, R.color.surveyGridBackgroundLineColor));

        redPaint.setStyle(Paint.Style.STROKE);
        redPaint.setAntiAlias(true);
        redPaint.setColor(Color.RED);
        redPaint.setLinearText(true);
        redPaint.setSubpixelText(true);

        mTextSizeDefault = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, displayMetrics);
        mTextAddSizeDefault = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, displayMetrics);

        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.RED);
        textPaint.setLinearText(true);
        textPaint.setSubpixelText(true);

        pathPaint.setStyle(Paint.Style.FILL);
        pathPaint.setAntiAlias(false);
        pathPaint.setColor(ContextCompat.getColor(mContext, R.color.success_color));

        mPaintWidthDefault = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics);
        //default color is surveyGridLineColor
        paintS.setStyle(Paint.Style.STROKE);
        paintS.setAntiAlias(true);
        paintS.setColor(ContextCompat.getColor(mContext, R.color.surveyGridLineColor));

        // The view registers itself as its own touch listener; onTouch returns false, so touches
        // are not consumed.
        super.setOnTouchListener(this);
    }

    MapViewExtended mMapView;
    public void setMapView(MapViewExtended view) {
        mMapView = view;
    }

    public void drawSquare(double pX, double pY) {
    }

    boolean stopForSaveView = false;

    /**
     * Blocks the calling thread, polling every 100 ms and logging each pass, until the map reports
     * that triangulation has finished, then schedules a redraw.
     */
    public void drawTriangulation() {
        while (mMap.areTriangulationInProccess()){
            AppState.INSTANCE.getActivity().log("drawTriangulation() step #1");
            SystemClock.sleep(100);
        }
        invalidate();
    }

    /**
     * Marks the grid cell that contains map pixel (pX, pY). The cell index is the pixel coordinate
     * multiplied by the map's px-to-centimetre ratio and divided by the radius: pX = 300, ratio 2,
     * radius 100 gives column 6. Type 1 fills the cell, type 2 strokes its outline, and any other
     * type draws nothing. Out-of-range or negative indices are passed to greenLayerSizeError and
     * drawing stops.
     */
    public void fillAreaNew(float pX, float pY, Canvas canvas,
                            ArrayList<ArrayList<Map.MapSquare>> greenLayer, int color, int type){
        if (greenLayer.size() == 0){
            greenLayerSizeError("greenLayer.size() == 0");
            return;
        }
        // greenLayer is indexed column first, then row, so posx selects the outer list and posy
        // the inner one.
        int posx = (int) (pX * mMap.getPx2centimeterRatio() / mMap.getRadius());
        int posy = (int) (pY * mMap.getPx2centimeterRatio() / mMap.getRadius());
        if (!((posx >= 0) && (posy >= 0))) {
            greenLayerSizeError("!((posx >= 0) && (posy >= 0))");
            return;
        }
        if (posx > greenLayer.size()-1) {
            greenLayerSizeError("posx > greenLayer.size()");
            return;
        }
        // The row bound is checked against the chosen column's own size, so columns of unequal
        // length are still handled.
        if (posy > greenLayer.get(posx).size()-1) {
            greenLayerSizeError("posy > greenLayer.get(posx).size()");
            return;
        }
        if (posx == greenLayer.size()) posx--;
        if (posy == greenLayer.get(posx).size()) posy--;
        Paint paint = new Paint();
        paint.setColor(color);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        switch (type){
            case 1:
                paint.setStyle(Paint.Style.FILL);
                paint.setPathEffect(null);
                canvas.drawRect(greenLayer.get(posx).get(posy).X0, greenLayer.get(posx).get(posy).Y0,
                        greenLayer.get(posx).get(posy).X1, greenLayer.get(posx).get(posy).Y1, paint);
                break;
            case 2:
                paint.setStyle(Paint.Style.STROKE);
                paint.setPathEffect(null);
                float k = 1.5f;
                // The outline width of 1.5 dp is divided by mScale before conversion, because the
                // canvas is already scaled; at mScale 2 it becomes 0.75 dp in canvas units and
                // still looks like 1.5 dp on screen.
                float paintS = k / mScale;
                paintS = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paintS, displayMetrics);
                paint.setStrokeWidth(paintS);
                canvas.drawRect(greenLayer.get(posx).get(posy).X0, greenLayer.get(posx).get(posy).Y0,
                        greenLayer.get(posx).get(posy).X1, greenLayer.get(posx).get(posy).Y1, paint);
                break;
        }
    }

    private void greenLayerSizeError(String fromWhere){
    }

    /**
     * True when a pending marker position is set; only the X value is tested, against the -1
     * sentinel.
     */
    public boolean checkMarkerAlwaysExists(){
        return ((newMarkerX > -1));
    }

    public void clearSquare() {
        newMarkerX = -1;
        newMarkerY = -1;
        invalidate();
    }

    private boolean mShouldDrawFull = false;
    private boolean mSkipAllDrawing = false;
    private boolean mRefDataInvalidate = false;
    private boolean overlayDisabled = false;
    List<MarkerGson.Marker> mMarkers;
    /**
     * The tag argument is not used; only the flag matters, and it decides on the next draw whether
     * the current-cell outline and marker line are painted.
     */
    public void refresh(boolean shouldDrawFull, String tag) {
        mShouldDrawFull = shouldDrawFull;
        invalidate();
    }
    /**
     * When true and a triangulation exists, onDraw skips the normal overlay and falls through to
     * the debug section.
     */
    public void refreshSkipAllDrawing(boolean skipAllDrawing) {
        mSkipAllDrawing = skipAllDrawing;
        invalidate();
    }
    /**
     * Tints every cell that is ready or holds a marker and merges these cells into one Region. The
     * Region's boundary path is given to the map as the outer outline of the visualized area, or
     * null when no cell qualifies. The row count comes from column 0, so every column must have at
     * least that many rows.
     */
    private void drawGreenLayerReady(ArrayList<ArrayList<Map.MapSquare>> greenLayer, Canvas canvas) {
        if (greenLayer.size() > 0 && greenLayer.get(0).size() > 0) {
            float offset = MiscUtils.dpToPx(0) / mScale;
            Path outerPath = null;
            // The list's monitor is held for the whole scan, so other code that synchronizes on
            // the same list cannot run against it mid-scan.
            synchronized (greenLayer) {
                Region.Op action = Region.Op.UNION;
                Paint paint = new Paint();
                paint.setColor(ContextCompat.getColor(mContext, R.color.surveyFilledAreaColor));
                paint.setStyle(Paint.Style.FILL);
                paint.setPathEffect(null);
                Paint paint1 = new Paint();
                paint1.setColor(Color.GREEN);
                paint1.setStyle(Paint.Style.FILL);
                paint1.setPathEffect(null);
                // Cells are read row by row (y outer, x inner), but the union does not depend on
                // order.
                int yMax = greenLayer.get(0).size();
                int xMax = greenLayer.size();
                Region region = null;
                for(int y = 0; y < yMax; y++){
                    for (int x = 0; x < xMax; x++) {
                        if (greenLayer.get(x).get(y).ready || greenLayer.get(x).get(y).hasMarker) {
                            Rect rect = new Rect();
                            // Each cell rectangle is inset by offset on every side before it is
                            // painted.
                            RectF rectF = new RectF(greenLayer.get(x).get(y).X0 + offset,
                                    greenLayer.get(x).get(y).Y0 + offset,
                                    greenLayer.get(x).get(y).X1 - offset,
                                    greenLayer.get(x).get(y).Y1 - offset);
                            canvas.drawRect(rectF, paint);
                            // roundOut widens the float rectangle to whole pixels, so a Region,
                            // which works in integer coordinates, fully covers the painted cell.
                            rectF.roundOut(rect);
                            // The first qualifying cell seeds the region; later cells are merged
                            // with UNION.
                            if (region == null) {
                                region = new Region();
                                region.set(rect);
                            } else {
                                region.op(rect, action);
                            }
                        }
                    }
                }
                if (region != null) {
                    outerPath = region.getBoundaryPath();
                    mMap.setVisualizationOuterPath(outerPath);
                } else {
                    mMap.setVisualizationOuterPath(null);
                }
            }
        }
    }
    /**
     * Darkens every grid cell with the theme's overlay colour except the cell that contains map
     * pixel (x, y), which is left uncovered. The cell index is worked out the same way as in
     * fillAreaNew.
     */
    private void drawGreenLayerOverlay(float x, float y, ArrayList<ArrayList<Map.MapSquare>> greenLayer, Canvas canvas) {
        int posx = (int) (x * mMap.getPx2centimeterRatio() / mMap.getRadius());
        int posy = (int) (y * mMap.getPx2centimeterRatio() / mMap.getRadius());
        int xMax = greenLayer.size();
        if (xMax > 0) {
            int yMax = greenLayer.get(0).size();
            if (yMax > 0) {
                synchronized (greenLayer) {
                    Paint paint = new Paint();
                    int colorMapDarkOverlay = MiscUtils.getThemeColor(R.attr.colorMapDarkOverlay);
                    paint.setColor(colorMapDarkOverlay);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setPathEffect(null);
                    for (int y0 = 0; y0 < yMax; y0++) {
                        for (int x0 = 0; x0 < xMax; x0++) {
                            boolean isDash = posx == x0 && posy == y0;
                            if (!isDash){
                                canvas.drawRect(greenLayer.get(x0).get(y0).X0, greenLayer.get(x0).get(y0).Y0,
                                        greenLayer.get(x0).get(y0).X1, greenLayer.get(x0).get(y0).Y1, paint);                            }
                        }
                    }

                }
            }
        }
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the touch event unconsumed, so the map underneath still receives
        // it.
        return false;
    }

    /**
     * The map position under the view centre as returned by the coordinate translater, clamped to
     * be non-negative; -1 means not yet computed, and onDraw uses that to trigger the first
     * calculation.
     */
    private double lastCenterPointX = -1;
    private double lastCenterPointY = -1;
    /**
     * Despite its name, this sets both coordinates. The screen centre in scrolled content is
     * scroll plus half the size minus the map offset: scrollX 400, width 1080, offsetX 0 gives
     * 940. The translater converts that at the current map scale. The centre marker view is moved
     * only when the fragment, its frame layout and the marker all exist; the tag argument is not
     * used.
     */
    public void setLastCenterPointX(String fromWhere) {
        float scrollX = mMapView.getScrollX();
        float w2 = mMapView.getWidth() / 2F;
        float offsetX = mMapView.getOffsetX();
        float posX = scrollX + w2 - offsetX;
        float scrollY = mMapView.getScrollY();
        float h2 = mMapView.getHeight() / 2F;
        float offsetY = mMapView.getOffsetY();
        float posY = scrollY + h2 - offsetY;
        TileProjection coordTrans = mMapView.getCoordinateTranslater();
        if (coordTrans != null) {
            lastCenterPointX = coordTrans.fractionToX(posX, mMapView.getScale());
            if (lastCenterPointX < 0) lastCenterPointX = 0;
            lastCenterPointY = coordTrans.fractionToY(posY, mMapView.getScale());
            if (lastCenterPointY < 0) lastCenterPointY = 0;
            MainActivity mainActivity = AppState.INSTANCE.getActivity();
            MapViewFragment mapViewFragment = mainActivity.getMapViewFragment();
            FrameLayoutMapView frameLayoutMapView = null;
            if (mapViewFragment != null) frameLayoutMapView = mapViewFragment.getMapView2();
            View centerMarker = null;
            if (frameLayoutMapView != null) centerMarker = frameLayoutMapView.getCenterMarker();
            if (centerMarker != null) {
                MarkerApiKt.moveMarkerFloat(mMapView, centerMarker, lastCenterPointX, lastCenterPointY);
            }
        }
    }

    /**
     * Each call flips the flag instead of setting it, so two calls restore the previous state.
     * While the flag is set, grid lines, cell tints and both overlays are skipped.
     */
    public void setOverlayDisabled() {
        overlayDisabled = !overlayDisabled;
    }

    public double getLastCenterPointX() {
        return lastCenterPointX;
    }

    public double getLastCenterPointY() {
        return lastCenterPointY;
    }

    private void debug(String s){
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The referential flag is copied and cleared before any early return, so every referential
        // change affects at most one frame.
        boolean refDataInvalidate = mRefDataInvalidate;
        mRefDataInvalidate = false;
        if (lastCenterPointX < 0) setLastCenterPointX("onDraw");
        // Nothing is drawn unless the project stage is 3.
        if (mMap.getProjectStage() != 3){
            return;
        }
        // Outside debug mode, a stored "show visualization" setting hides the overlay. In debug
        // mode it hides it only when skip-all-drawing is off, so the debug triangles can still be
        // shown.
        if (!AppState.INSTANCE.getActivity().isTriangulationDebug()){
            if (mMap.checkStoredShowVisualization()) return;
        } else {
            if ((mMap.checkStoredShowVisualization()) && (!mSkipAllDrawing)) return;
        }
        long t1 = System.nanoTime();
        if (mMap.areTriangulationDefined()) {
            if (!mSkipAllDrawing) {
                boolean rotationEnabled = AppState.INSTANCE.getActivity().getRotationEnabled();
                if ((mRefData != null) && (mRefData.isRotationEnabled()) && (rotationEnabled)) {
                    // Rotates around the referential centre, given as fractions of the canvas
                    // size: centre 0.5/0.5 on a 1000×800 canvas pivots at (500, 400).
                    canvas.rotate(mRefData.getAngle(), (float) (canvas.getWidth() * mRefData.getCenterX()), (float) (canvas.getHeight() * mRefData.getCenterY()));
                }
                ArrayList<ArrayList<Map.MapSquare>> gl = mMap.getGreenLayer();
                float scrollX = mMapView.getScrollX();
                float w2 = mMapView.getWidth() / 2F;
                float offsetX = mMapView.getOffsetX();
                float posX = scrollX + w2 - offsetX;
                float scrollY = mMapView.getScrollY();
                float h2 = mMapView.getHeight() / 2F;
                float offsetY = mMapView.getOffsetY();
                float posY = scrollY + h2 - offsetY;
                TileProjection coordTrans = mMapView.getCoordinateTranslater();
                if (coordTrans == null) return;
                // The translater result is treated as a fraction of the map and multiplied by the
                // map's pixel size: 0.25 of a 2000 px wide map gives w = 500.
                double relativePosX = coordTrans.fractionToX(posX, mMapView.getScale());
                double relativePosY = coordTrans.fractionToY(posY, mMapView.getScale());
                float w = (float) (relativePosX * mMap.getWidthPx());
                float h = (float) (relativePosY * mMap.getHeightPx());
                // The scale is applied before save(), so restore() at the end undoes only later
                // changes and keeps this scale.
                canvas.scale(mScale, mScale);
                canvas.save();
                if (mShouldDrawFull) {
                    debug("-------draw for " + ((System.nanoTime() - t1) / 1000000) + "mS STEP #1");
                    if (!overlayDisabled) {
                        int color = ContextCompat.getColor(mContext, R.color.surveyCurrentAreaStrokeColor);
                        fillAreaNew(w, h, canvas, gl, color, 2);
                    }
                    debug("-------draw for " + ((System.nanoTime() - t1) / 1000000) + "mS STEP #2");
                    // The marker line is skipped while the map slides, scales or flings without a
                    // drag, which avoids fetching markers on those frames.
                    boolean forFastPerformance = !mMapView.isDragging() && (mMapView.isSliding() || mMapView.isScaling() || mMapView.isFlinging());
                    float d2 = MiscUtils.dpToPx(1);
                    float dash = d2 / mScale;
                    backgroundPaintS.setStrokeWidth(mBackgroundPaintWidthDefault / mScale);
                    paintS.setStrokeWidth(mPaintWidthDefault / mScale);
                    // Both dashes have length dash (1 dp divided by mScale, e.g. 3 px / 2 = 1.5).
                    // The foreground's phase is shifted by one dash, so its dashes fall in the
                    // under-layer's gaps.
                    backgroundPaintS.setPathEffect(new DashPathEffect(new float[]{dash, dash}, 0));
                    paintS.setPathEffect(new DashPathEffect(new float[]{dash, dash}, dash));
                    if (!forFastPerformance) {
                        mMarkers = mMap.getMarkers();
                        if (mMarkers.size() > 0) {
                            MainActivity mainActivity = AppState.INSTANCE.getActivity();
                            MapViewFragment mapViewFragment = mainActivity.getMapViewFragment();
                            boolean scanningNow = mapViewFragment != null && mapViewFragment.isScanning();
                            boolean refData = refDataInvalidate;
                            boolean hasMarker = scanningNow && refData;
                            int markerId = 1;
                            // The line normally starts at the last marker. While scanning with a
                            // pending referential change and at least two markers, it uses the
                            // second-to-last: with 5 markers that is index 3.
                            if ((hasMarker) && (mMarkers.size() > 1)) markerId = 2;
                            MarkerGson.Marker marker = mMarkers.get(mMarkers.size() - markerId);
                            // Marker lon/lat are multiplied by the map size to get pixels, passed
                            // through the translater at scale 1, and multiplied by the map size
                            // again, so they share the same space as the centre point (w, h).
                            float x = (float) (mMap.getWidthPx() * marker.lon);
                            float y = (float) (mMap.getHeightPx() * marker.lat);
                            relativePosX = coordTrans.fractionToX(x, 1);
                            relativePosY = coordTrans.fractionToY(y, 1);
                            x = (float) (relativePosX * mMap.getWidthPx());
                            y = (float) (relativePosY * mMap.getHeightPx());

                            mDefaultDotLinePaint.setColor(0xA2007AFF);
                            float strokeWidth = mStrokeWidthDefault / mScale;
                            mDefaultDotLinePaint.setStrokeWidth(strokeWidth);
                            float dot = dash * 3;
                            // The dotted marker line uses dashes three times the grid dash length,
                            // so it stands out from the grid pattern.
                            mDefaultDotLinePaint.setPathEffect(new DashPathEffect(new float[]{dot, dot}, 0));
                            if (!overlayDisabled) {
                                canvas.drawLine(x, y, w, h, mDefaultDotLinePaint);
                            }
                        }

                    }
                }

                debug("-------draw for " + ((System.nanoTime() - t1) / 1000000) + "mS STEP #3");
                if (mMap.getTriangulation() != null) {
                    if (gl.size() > 0) {
                        int xMax = gl.size();
                        int yMax = gl.get(0).size();
                        // Interior row lines start at row 1, because the top edge is drawn as part
                        // of the border below. Each line's y is taken from column 0's cell top.
                        for (int y = 1; y < yMax; y++) {
                            float x1 = 0;
                            float x2 = mMap.getWidthPx();
                            float y1 = gl.get(0).get(y).Y0;
                            float y2 = gl.get(0).get(y).Y0;
                            if (!overlayDisabled) {
                                canvas.drawLine(x1, y1, x2, y2, backgroundPaintS);
                                canvas.drawLine(x1, y1, x2, y2, paintS);
                            }
                        }
                        // Interior column lines start at column 1; each x is taken from row 0's
                        // cell left edge.
                        for (int x = 1; x < xMax; x++) {
                            float x1 = gl.get(x).get(0).X0;
                            float x2 = gl.get(x).get(0).X0;
                            float y1 = 0;
                            float y2 = mMap.getHeightPx();
                            if (!overlayDisabled) {
                                canvas.drawLine(x1, y1, x2, y2, backgroundPaintS);
                                canvas.drawLine(x1, y1, x2, y2, paintS);
                            }
                        }
                        debug("-------draw for " + ((System.nanoTime() - t1) / 1000000) + "mS STEP #4");
                        if (!overlayDisabled) {
                            // The four border lines are drawn in the same two-pass dashed style as
                            // the grid.
                            canvas.drawLine(0, 0, mMap.getWidthPx(), 0, backgroundPaintS);
                            canvas.drawLine(0, 0, mMap.getWidthPx(), 0, paintS);
                            canvas.drawLine(0, 0, 0, mMap.getHeightPx(), backgroundPaintS);
                            canvas.drawLine(0, 0, 0, mMap.getHeightPx(), paintS);
                            canvas.drawLine(0, mMap.getHeightPx(), mMap.getWidthPx(), mMap.getHeightPx(), backgroundPaintS);
                            canvas.drawLine(0, mMap.getHeightPx(), mMap.getWidthPx(), mMap.getHeightPx(), paintS);
                            canvas.drawLine(mMap.getWidthPx(), 0, mMap.getWidthPx(), mMap.getHeightPx(), backgroundPaintS);
                            canvas.drawLine(mMap.getWidthPx(), 0, mMap.getWidthPx(), mMap.getHeightPx(), paintS);
                            // The tinted cells are painted after the grid lines, so they lie over
                            // them.
                            drawGreenLayerReady(gl, canvas);
                        }
                        debug("-------draw for " + ((System.nanoTime() - t1) / 1000000) + "mS STEP #5");
                    }
                }
                canvas.restore();
                // The normal overlay ends here; the debug section below is reached only when the
                // triangulation exists and skip-all-drawing is set.
                super.onDraw(canvas);
                return;
            }
        } else return;

        // Debug drawing labels each closed triangle's corners with the interpolated signal value
        // for the debug network, plus the corner's integer coordinates.
        if (AppState.INSTANCE.getActivity().isTriangulationDebug()) {
            canvas.scale(mScale, mScale);
            canvas.save();
            // The debug BSSID is wrapped in a WifiItem object so that findValue can look up the
            // signal values for that network.
            WifiItem networkInfo = new WifiItem(AppState.INSTANCE.getActivity().getDebugBSSID(), "", 0, 0, WiFiWidth.MHZ_20, "", "", false, 0);
            redPaint.setStrokeWidth(mBackgroundPaintWidthDefault / mScale);
            redPaint.setStrokeWidth(mPaintWidthDefault / mScale);
            float textSize = mTextSizeDefault / mScale;
            redPaint.setTextSize(textSize);
            textPaint.setTextSize(mTextAddSizeDefault / mScale);
            pathPaint.setStrokeWidth(mBackgroundPaintWidthDefault / mScale);
            pathPaint.setStrokeWidth(mPaintWidthDefault / mScale);

            NumberFormat decimalFormat = new DecimalFormat("#0.00");
            DelaunayMesh dt = mMap.getTriangulation();
            // At least three vertices are needed before any triangle can exist.
            if (dt != null && dt.getVertexCount() > 2) {
                Iterator<GeoPoint> pointIterator = dt.iteratePoints();
                if (pointIterator != null) {
                    int pointSize = dt.getVertexCount();
                    if (pointSize > 0) {
                        // The vertices are copied into an array and sorted with the same
                        // comparator that binarySearch uses; searching with a different order
                        // would give wrong or negative indices.
                        GeoPoint[] points = new GeoPoint[pointSize];
                        Comparator comparator = GeoPoint.comparator();

                        for (int i = 0; i < pointSize; i++) {
                            points[i] = pointIterator.next();
                        }

                        Arrays.sort(points, comparator);
                        Iterator<TriangulationEdge> iterTriangles = dt.getTriangles();
                        while (iterTriangles.hasNext()) {
                            TriangulationEdge triangle = iterTriangles.next();
                            // Open triangles are skipped; only closed ones are drawn and labelled.
                            if (!triangle.isOpen()) {
                                int p1Pos = Arrays.binarySearch(points, triangle.firstVertex(), comparator),
                                        p2Pos = Arrays.binarySearch(points, triangle.secondVertex(), comparator),
                                        p3Pos = Arrays.binarySearch(points, triangle.thirdVertex(), comparator);

                                // a negative result means a vertex was not found among the sorted points
                                if ((p1Pos | p2Pos | p3Pos) < 0)
                                    try {
                                        throw new RuntimeException("wrong triangulation inner bug");
                                    } catch (final Exception e) {
                                        System.out.println("------exception: " + e.getMessage());
                                    }
                                else {
                                    try {
                                        canvas.drawLine((float) points[p1Pos].x(), (float) points[p1Pos].y(), (float) points[p2Pos].x(), (float) points[p2Pos].y(), redPaint);
                                        canvas.drawLine((float) points[p2Pos].x(), (float) points[p2Pos].y(), (float) points[p3Pos].x(), (float) points[p3Pos].y(), redPaint);
                                        canvas.drawLine((float) points[p3Pos].x(), (float) points[p3Pos].y(), (float) points[p1Pos].x(), (float) points[p1Pos].y(), redPaint);

                                        // Each value is formatted with at least one integer digit
                                        // and two decimals: -67.5 becomes "-67.50".
                                        String s1 = decimalFormat.format(dt.interpolateValue(points[p1Pos], false, networkInfo, triangle, null, SignalMetric.SIGNAL, false));
                                        String s2 = decimalFormat.format(dt.interpolateValue(points[p2Pos], false, networkInfo, triangle, null, SignalMetric.SIGNAL, false));
                                        String s3 = decimalFormat.format(dt.interpolateValue(points[p3Pos], false, networkInfo, triangle, null, SignalMetric.SIGNAL, false));

                                        String sa1 = ((int) points[p1Pos].x()) + "/" + ((int) points[p1Pos].y());
                                        String sa2 = ((int) points[p2Pos].x()) + "/" + ((int) points[p2Pos].y());
                                        String sa3 = ((int) points[p3Pos].x()) + "/" + ((int) points[p3Pos].y());
                                        canvas.drawText(s1, (float) points[p1Pos].x(), (float) points[p1Pos].y(), redPaint);
                                        // The coordinate label is drawn one text height below the
                                        // signal value, so the two do not overlap.
                                        canvas.drawText(sa1, (float) points[p1Pos].x(), (float) points[p1Pos].y() + textSize, textPaint);
                                        canvas.drawText(s2, (float) points[p2Pos].x(), (float) points[p2Pos].y(), redPaint);
                                        canvas.drawText(sa2, (float) points[p2Pos].x(), (float) points[p2Pos].y() + textSize, textPaint);
                                        canvas.drawText(s3, (float) points[p3Pos].x(), (float) points[p3Pos].y(), redPaint);
                                        canvas.drawText(sa3, (float) points[p3Pos].x(), (float) points[p3Pos].y() + textSize, textPaint);
                                    } catch (final Exception e) {
                                        System.out.println("------exception: " + e.getMessage());
                                    }
                                }
                            }
                        }
                    }
                }
            }
            canvas.restore();
        }
        super.onDraw(canvas);
        // The flag becomes true after the first frame that reaches this point and stays true.
        if (!stopForSaveView) {
            stopForSaveView = true;
        }
    }
}
