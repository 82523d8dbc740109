/*
 * Builds a heatmap bitmap and the access-point markers for a map, on a background thread.
 * doInBackground can reset the map's triangulation first, and has the map fragment reload its
 * signal points and networks. It then rebuilds the map's AP marker list and asks the heatmap
 * overlay for a bitmap. That bitmap is scaled down to about a million pixels, blurred with
 * RenderScript and written to heatmap.png, and the outcome goes to the listener. setStop raises a
 * flag that each step checks through checkStop, which ends the run early. The class also holds
 * helpers that close an isoline path along the map border and build a color palette by
 * interpolating in HSV space.
 */
package com.lansatec.netspot.core.map.maploader.tasks;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.AsyncTask;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import app.map.overlay.HeatmapOverlay;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;
import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.core.map.Map;
import com.lansatec.netspot.core.map.gson.MarkerGson;
import com.lansatec.netspot.core.map.maploader.MapLoader;
import com.lansatec.netspot.menu.mapview.MapViewExtended;
import com.lansatec.netspot.menu.mapview.MapViewFragment;
import com.lansatec.netspot.menu.mapview.MarkerLayer;
import app.triangulation.GeoPoint;
import com.lansatec.netspot.util.FileUtils;
import app.map.markers.AccessPoint;
import com.lansatec.netspot.visualization.Networks;
import app.map.markers.SignalMetric;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The listener is cast to MapViewFragment, so it must be one or be null. Every listener callback
 * is made from doInBackground, so it runs on the worker thread.
 */
public class MapCreateIsolinesTask extends AsyncTask<File, Void, Void> {

    public static final float DEFAULT_ISOLINES_COUNT = 0;

    private ArrayList<Lines> LinesArray = new ArrayList<>();
    private Paint pathPaint = new Paint();
    private Paint pathOut = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Map mMap;
    private MapLoader.CreateIsolinesListener mCreateIsolinesListener;
    private ArrayList<MapCreateIsolinesTask.SignalColor> colorArrays = new ArrayList<>();
    private ArrayList<MapCreateIsolinesTask.SignalColor> colorArraysNewGradient = new ArrayList<>();
    /**
     * Cursor for lineTo: the end of the last segment added. closePathCustom seeds it with the
     * path's finish point.
     */
    private GeoPoint currentPointInPath = null;

    private HeatmapOverlay mHeatMap;
    /**
     * Starts false. When true, the path paint strokes instead of filling, and the heatmap is
     * neither scaled nor blurred.
     */
    private boolean onlyOneIsoline = false;
    private float isolinesCount = DEFAULT_ISOLINES_COUNT;
    private List<Networks> mSelectedNetworks;
    private boolean mNeedTriangulationReset;
    private SignalMetric mVisualizationType;
    /**
     * Cancellation flag. It is raised once by setStop and read between the steps of
     * doInBackground.
     */
    private boolean checkStopLocal;
    private long startTime;

    /**
     * Segments collected while closing one path. closePathCustom replaces this with a new list on
     * each call, so a list returned earlier is not changed by later calls.
     */
    private ArrayList<MapCreateIsolinesTask.Lines> LinesArrayForCustomClose;

    /**
     * Pairs a Path with the signal value it traces, plus three flags stored exactly as passed to
     * the constructor.
     */
    public static class IsolinePath {
        private Path path;
        private double value;
        private boolean poChasovoy;
        private boolean initialPoChasovoy;

        private boolean fakePath;

        public IsolinePath(Path path, double value, boolean poChasovoy, boolean fakePath, boolean initialPoChasovoy) {
            this.path = path;
            this.value = value;
            this.poChasovoy = poChasovoy;
            this.fakePath = fakePath;
            this.initialPoChasovoy = initialPoChasovoy;
        }


    }

    /**
     * One boundary segment. Both endpoints are rounded through roundedCoordinates, so they compare
     * equal with other rounded points.
     */
    public static class Lines {
        public GeoPoint pathStartPoint;
        public GeoPoint pathEndPoint;
        private int direction;

        public Lines(GeoPoint pathStartPoint, GeoPoint pathEndPoint, int direction) {
            this.pathStartPoint = pathStartPoint.roundedCoordinates();
            this.pathEndPoint = pathEndPoint.roundedCoordinates();
            this.direction = direction;
        }
    }

    /**
     * A color pair. In colorArraysNewGradient the pair is the start and end of one palette
     * section. In colorArrays fromColor is always 0.
     */
    public static class SignalColor {
        public int fromColor;
        public int color;

        public SignalColor(int fromColor, int color) {
            this.fromColor = fromColor;
            this.color = color;
        }
    }

    public MapCreateIsolinesTask(Map map, MapLoader.CreateIsolinesListener listener, MapViewExtended mapView,
                                 HeatmapOverlay heatmap,
                                 List<Networks> mSelectedNetworks , SignalMetric visualizationType, boolean needTriangulationReset) {
        // Start time for the elapsed-millisecond figures in the debug messages.
        startTime = System.nanoTime();

        mMap = map;
        mCreateIsolinesListener = listener;

        mHeatMap = heatmap;
        this.mSelectedNetworks = mSelectedNetworks;
        this.mVisualizationType = visualizationType;

        pathPaint.setStyle(onlyOneIsoline ? Paint.Style.STROKE : Paint.Style.FILL);
        pathPaint.setAntiAlias(true);

        pathPaint.setColor(Color.RED);
        pathOut.setStyle(Paint.Style.FILL);
        pathOut.setColor(MiscUtils.getThemeColor(R.attr.colorVisualizationGreyOut));
        // A listener that is not a MapViewFragment throws ClassCastException here. A null listener
        // passes the cast and skips the block below.
        MapViewFragment activity = (MapViewFragment)mCreateIsolinesListener;
        mNeedTriangulationReset = needTriangulationReset;

        if (activity != null) {
            MapViewExtended view = activity.getMapView();
            if (view!= null){
                view.getMaxScale();
            }

        }

        // Stroke width is 3 px in triangulation debug mode, otherwise 1 px.
        pathPaint.setStrokeWidth(AppState.INSTANCE.getActivity().isTriangulationDebug() ?
                3 : 1);

        checkStopLocal = false;
    }

    /**
     * Safe to call more than once. Only the first call raises the flag and cancels the heatmap
     * overlay, which must be non-null.
     */
    public void setStop() {
        if (!checkStopLocal) {
            checkStopLocal = true;
            mHeatMap.cancel();
        }
    }

    /**
     * While the flag is set, each call reports a cancelled run to the listener (first flag false,
     * second true). Callers return right after a true result, so a stop is normally reported once.
     */
    private boolean checkStop() {
        if (checkStopLocal) {
            mCreateIsolinesListener.onCreateIsolines(false, true, 0, 0, "checkStop");
        }
        return checkStopLocal;
    }

    @Override
    protected Void doInBackground(File... files) {
        debugPrintWarning("-------задержка перед doInBackground: " + (System.nanoTime()-startTime )/1000000 + " millisecond  -------------------");

        if (mNeedTriangulationReset){
            // A failed triangulation reset ends the run and is reported as cancelled, not as an
            // error.
            if (!mMap.setTriangulation("createIsolines", false)) {
                setStop();
                if (checkStop()) return null;
            }
        }
        if (checkStop()) return null;

        mMap.getTriangulation();
        // Chooses the blur radius used further down.
        boolean mNewAlgoritm = AppState.INSTANCE.getActivity().isNewAlgoritm();

        if (mCreateIsolinesListener != null){
            Bitmap heatmapBitmap = null;

            int origW = 0, origH = 0;

            if (mHeatMap != null){

                MapViewFragment activity = (MapViewFragment)mCreateIsolinesListener;
                if (activity != null) {
                    // настроим метки (MAC -адреса роутеров в сетке изоплетов)
                    debugPrintWarning("-------before setAPPositions()");
                    // Signal points are loaded before getPointList, so the list reflects the
                    // current data.
                    activity.loadSignalPoints();
                    debugPrintWarning("-------setAPPositions() complete");
                    if (checkStop()) return null;

                    List<AccessPoint> accessPoints = activity.getPointList();
                    if (checkStop()) return null;
                    // With no networks selected, every overlay network becomes the selection. It
                    // is saved, points and networks are reloaded for the map's snapshot id, and
                    // the heatmap then uses it.
                    if (mSelectedNetworks == null || mSelectedNetworks.size() == 0) {
                        List<Networks> nets = activity.getOverlayItems();

                        activity.saveSelectedNetworks(nets);

                        activity.loadSignalPoints();

                        activity.loadSelectedNetworks();

                        mSelectedNetworks = nets;

                        long snapshotIds = mMap.getSnapshotsID();
                        activity.loadNetworks(snapshotIds);

                    }
                    debugPrintWarning("-------after mSelectedNetworks.size() == 0");
                    if (checkStop()) return null;
                    // в сетке изоплетов
                    activity.getMapView().getAPCaptionsOverlayView().loadMarkerBitmap();
                    activity.getMapView().getAPCaptionsOverlayView().postInvalidate();

                    // Old AP markers are cleared before the loop re-adds one marker per point, so
                    // repeated runs do not duplicate them.
                    mMap.clearMarkersAP();

                    debugPrintWarning("-------after clearMarkersAP()");

                    // Sorts by channel, descending, so points on higher channels get the lower
                    // marker IDs.
                    Collections.sort(accessPoints, new Comparator<AccessPoint>() {
                        @Override
                        public int compare(AccessPoint o1, AccessPoint o2) {
                            if (o2.getChannel() < o1.getChannel()) return -1;
                            if (o2.getChannel() == o1.getChannel()) return 0;
                            return 1;
                        }
                    });

                    int markerID = 0;
                    for (AccessPoint point : accessPoints) {
                        // Breaks out silently. The checkStop after the loop sends the cancellation
                        // report.
                        if (checkStopLocal) break;

                        // Coordinates are normalised by the map size: width in pixels times the
                        // ratio, divided by 100. For example, widthPx 2000 and ratio 5 give 100,
                        // so a point at x = 50 gets lon 0.5. lat uses the height the same way.
                        double widthOnMeter = (double) mMap.getWidthPx() * mMap.getPx2centimeterRatio() / 100 ;
                        double heightPx = mMap.getHeightPx();

                        float px2centimeterRatio = mMap.getPx2centimeterRatio();

                        MarkerGson.Marker marker = new MarkerGson.Marker();
                        marker.markerID = markerID;
                        double x = point.getPosX();
                        double y = point.getPosY();
                        marker.lon = x / widthOnMeter;
                        marker.lat = y/ (heightPx * px2centimeterRatio / 100);
                        marker.BSSID = point.getBssid();
                        marker.countAnotherMarkerInSamePosition = point.getChannel();

                        marker.setDoNotShow(point.isPinned());
                        marker.setStackIcon(point.isHighlighted());
                        marker.wifiBand = point.getBand();
                        mMap.addMarkerAP(marker);

                        // IDs run 0, 1, 2… in sorted order.
                        markerID++;

                    }
                    if (checkStop()) return null;

                    // зарисуем бублики над каждыми точками в списке LayMarkerAP
                    MarkerLayer markerLayer = activity.getMapPresenter();
                    if (markerLayer != null){
                        markerLayer.drawAPMarkers();
                    }

                }

                if (checkStop()) return null;

                heatmapBitmap = mHeatMap.prepareVisualization(true, mSelectedNetworks, "create isolines", mVisualizationType, null, null, -1);


                // The original size is kept only when a bitmap was produced. Otherwise both stay 0
                // and the null check below returns.
                if (heatmapBitmap != null) {
                    origW = heatmapBitmap.getWidth();
                    origH = heatmapBitmap.getHeight();
                }

            }

            //Return if no heatmap
            if (heatmapBitmap == null) {
                // This also covers a missing heatmap overlay, since heatmapBitmap then stays null.
                // Either way the run is reported as failed and not cancelled.
                mCreateIsolinesListener.onCreateIsolines(false, false, 0, 0, "MapCreateIsolines null heatmap bitmap");
                return null;
            }


            // допустим пусть число пикселов картинки не будет привышать 1000 000 - более больших хипмап всё равно не бывает на экране
            int pixelsCount = origW * origH;
            int pixelMaxCount = 1000000;
            // Integer division comes before the square root. For a 4000×3000 bitmap, 12 000 000 /
            // 1 000 000 = 12, sqrt gives 3.46, and 3 yields 1333×1000. Any image under one million
            // pixels gives 0, which is replaced by 1 so there is no scaling.
            int scale = (int) Math.sqrt(pixelsCount / pixelMaxCount);
            if (scale == 0) scale = 1;

            int bitmapW = origW / scale;
            int bitmapH = origH / scale;

            try {
                if (!onlyOneIsoline){
                    heatmapBitmap = MiscUtils.scaleBitmap(heatmapBitmap, bitmapW, bitmapH);

                    //Blur
                    if (!AppState.INSTANCE.getActivity().isAndroid8Algoritm()) {
                        // Gaussian blur with ScriptIntrinsicBlur on the scaled bitmap. The result
                        // is copied back into the same bitmap, so later steps see the blurred
                        // image.
                        RenderScript rs = RenderScript.create(AppState.INSTANCE.getActivity());
                        final Allocation input = Allocation.createFromBitmap(rs, heatmapBitmap); //use this constructor for best performance, because it uses USAGE_SHARED mode which reuses memory
                        final Allocation output = Allocation.createTyped(rs, input.getType());
                        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                        script.setInput(input);
                        // ScriptIntrinsicBlur accepts radii up to 25, so the new algorithm uses
                        // the largest radius allowed.
                        script.setRadius(mNewAlgoritm ? 25f : 20f);
                        script.forEach(output);
                        output.copyTo(heatmapBitmap);
                        // Releases the RenderScript context made for this one blur.
                        rs.destroy();
                    }
                }

                if (checkStop()) return null;
                // The file is written before the success callback, so it is complete when the
                // listener hears of success.
                if (heatmapBitmap != null) FileUtils.saveBitmapToFile(heatmapBitmap, MapLoader.DEFAULT_APP_DIR_PATH + "heatmap.png");


                if (checkStop()) return null;
                mCreateIsolinesListener.onCreateIsolines(true, false, 0, 0, "MapCreateIsolines show heatmap bitmap");


                debugPrintWarning("-------понадобилось времени на визуализацию: " + (System.nanoTime()-startTime )/1000000 + " millisecond  -------------------");

            } catch (Exception e) {
                // Any exception from scaling, blurring or saving is reported as a failure, with
                // both flags false.
                e.printStackTrace();
                mCreateIsolinesListener.onCreateIsolines(false, false, 0, 0, "MapCreateIsolines heatmap bitmap error");
            }
        }

        return null;
    }



    private void debugPrint(String msg) {
    }

    private void debugPrintWarning(String msg) {
    }

    /**
     * Adds a segment from the cursor to (currentX, currentY) and moves the cursor there.
     * closePathCustom must have set the cursor and the list first.
     */
    private void lineTo(double currentX, double currentY) {
        GeoPoint pathEndPoint = new GeoPoint (currentX, currentY);
        MapCreateIsolinesTask.Lines line = new MapCreateIsolinesTask.Lines(currentPointInPath, pathEndPoint, 1);
        currentPointInPath = pathEndPoint;
        LinesArrayForCustomClose.add(line); // добавляем новый отрезок в массив отрезков
    }


    /**
     * Returns the segments that close an open path along the map border, walking from the finish
     * point back to the start through the corners. The walk always goes left → bottom → right →
     * top. The result is empty when either end is off the border.
     */
    private ArrayList<MapCreateIsolinesTask.Lines> closePathCustom (GeoPoint startPointOfPath, GeoPoint finishPointOfPath) {
        currentPointInPath = finishPointOfPath;
        LinesArrayForCustomClose = new ArrayList<>();
        // рассчитываем границы полигона
        double yBottom = GeoPoint.round(mMap.getPointBL().y(),4); // координата нижней стороны
        double xRight = GeoPoint.round(mMap.getPointTR().x(),4); // координата правой стороны
        double xLeft = GeoPoint.round(mMap.getPointTL().x(),4); // координата левой стороны
        double yTop = GeoPoint.round(mMap.getPointTL().y(),4);

        double startPointOfPathX = startPointOfPath.x();
        double startPointOfPathY = startPointOfPath.y();
        double finishPointOfPathX = finishPointOfPath.x();
        double finishPointOfPathY = finishPointOfPath.y();

        // замыкаем только если обе точки пути лежат на границах поля
        if ((startPointOfPathX != xLeft && startPointOfPathX != xRight && startPointOfPathY != yTop && startPointOfPathY != yBottom)
                || (finishPointOfPathX != xLeft && finishPointOfPathX != xRight && finishPointOfPathY != yTop && finishPointOfPathY != yBottom)) {
            debugPrint("-------не будем замыкать start " + startPointOfPath + " end " + finishPointOfPath + " ( диагональ поля " + mMap.getPointTL() + " на " + mMap.getPointBR() + ")" );
            System.out.println("-------    " + xLeft + " != " + (int)finishPointOfPath.x());
            return LinesArrayForCustomClose;
        }

        boolean startPointNear_xLeft = false;
        boolean startPointNear_xRight = false;
        boolean startPointNear_yTop = false;
        boolean startPointNear_yBottom = false;

        boolean endPointNear_xLeft = false;
        boolean endPointNear_xRight = false;
        boolean endPointNear_yTop = false;
        boolean endPointNear_yBottom = false;

        // определим где находится стартовая точка
        if (startPointOfPathX == xLeft) startPointNear_xLeft = true;
        else if (startPointOfPathX == xRight) startPointNear_xRight = true;
        else if (startPointOfPathY == yBottom) startPointNear_yBottom = true;
        else if (startPointOfPathY == yTop) startPointNear_yTop = true;
        else {
            debugPrint("Такого же не может быть step #1?");
        }


        // определим где находится конечная точка
        if (finishPointOfPathX == xLeft) endPointNear_xLeft = true;
        else if (finishPointOfPathX == xRight) endPointNear_xRight = true;
        else if (finishPointOfPathY == yBottom) endPointNear_yBottom = true;
        else if (finishPointOfPathY == yTop) endPointNear_yTop = true;
        else {
            debugPrint("Такого же не может быть step #2?");
        }

        // обходим углы поля от конечной точки пути к стартовой
        if (endPointNear_xLeft) {
            // Both ends on the same edge: a single segment straight back to the start.
            if (startPointNear_xLeft) {
                lineTo(startPointOfPathX, startPointOfPathY);
            }
            else if (startPointNear_xRight) {
                if (finishPointOfPathY != yBottom) lineTo(xLeft,yBottom);
                lineTo(xRight,yBottom);
                if (startPointOfPathY != yBottom) lineTo(startPointOfPathX, startPointOfPathY);
            }
            else if (startPointNear_yBottom) {
                if (finishPointOfPathY != yBottom) lineTo(xLeft,yBottom);
                if (startPointOfPathX != xLeft) lineTo(startPointOfPathX, startPointOfPathY);
            }
            else if (startPointNear_yTop) {
                if (finishPointOfPathY != yBottom) lineTo(xLeft,yBottom);
                lineTo(xRight,yBottom);
                lineTo(xRight,yTop);
                if (startPointOfPathX != xRight) lineTo(startPointOfPathX, startPointOfPathY);
            }
            else {
                debugPrint("Такого же не может быть step #3?");
            }
        }
        else if (endPointNear_xRight) {
            if (startPointNear_xLeft) {
                if (finishPointOfPathY != yTop) lineTo(xRight,yTop);
                lineTo(xLeft,yTop);
                if (startPointOfPathY != yTop) lineTo(startPointOfPathX, startPointOfPathY);
            }
            else if (startPointNear_xRight) {
                lineTo(startPointOfPathX, startPointOfPathY);
            }
            else if (startPointNear_yBottom) {
                if (finishPointOfPathY != yTop) lineTo(xRight,yTop);
                lineTo(xLeft,yTop);
                lineTo(xLeft,yBottom);
                if (startPointOfPathX != xLeft) lineTo(startPointOfPathX, startPointOfPathY);
            }
            else if (startPointNear_yTop) {
                if (finishPointOfPathY != yTop) lineTo(xRight,yTop);
                if (startPointOfPathX != xRight) lineTo(startPointOfPathX, startPointOfPathY);
            }
            else {
                debugPrint("Такого же не может быть step #4?");
            }
        }
        else if (endPointNear_yBottom) {
            if (startPointNear_xLeft) {
                if (finishPointOfPathX != xRight) lineTo(xRight,yBottom);
                lineTo(xRight,yTop);
                lineTo(xLeft,yTop);
                if (startPointOfPathY != yTop) lineTo(startPointOfPathX, startPointOfPathY);
            }
            else if (startPointNear_xRight) {
                if (finishPointOfPathX != xRight) lineTo(xRight,yBottom);
                if (startPointOfPathY != yBottom) lineTo(startPointOfPathX, startPointOfPathY);
            }
            else if (startPointNear_yBottom) {
                lineTo(startPointOfPathX, startPointOfPathY);
            }
            else if (startPointNear_yTop) {
                if (finishPointOfPathX != xRight) lineTo(xRight,yBottom);
                lineTo(xRight,yTop);
                if (startPointOfPathX != xRight) lineTo(startPointOfPathX, startPointOfPathY);
            }
            else {
                debugPrint("Такого же не может быть step #5?");
            }
        }
        else if (endPointNear_yTop) {
            if (startPointNear_xLeft) {
                if (finishPointOfPathX != xLeft) lineTo(xLeft,yTop);
                if (startPointOfPathY != yTop) lineTo(startPointOfPathX, startPointOfPathY);
            }
            else if (startPointNear_xRight) {
                if (finishPointOfPathX != xLeft) lineTo(xLeft,yTop);
                lineTo(xLeft,yBottom);
                lineTo(xRight,yBottom);
                if (startPointOfPathY != yBottom) lineTo(startPointOfPathX, startPointOfPathY);
            }
            else if (startPointNear_yBottom) {
                if (finishPointOfPathX != xLeft) lineTo(xLeft,yTop);
                lineTo(xLeft,yBottom);
                if (startPointOfPathX != xLeft) lineTo(startPointOfPathX, startPointOfPathY);
            }
            else if (startPointNear_yTop) {
                lineTo(startPointOfPathX, startPointOfPathY);
            }
            else {
                debugPrint("Такого же не может быть step #6?");
            }
        }
        else {
            debugPrint("Такого же не может быть step #7?");
        }
        return LinesArrayForCustomClose;
    }

    /**
     * Linear interpolation. A proportion of 0 gives a, 1 gives b, and 0.5 gives the midpoint.
     */
    private static float interpolate(float a, float b, float proportion) {
        return (a + ((b - a) * proportion));
    }
    /**
     * Values at or past the limits return the end colors unchanged. Between them, each HSV channel
     * is interpolated. For example, value 5 with min 0 and max 10 gives frac 0.5. Hue is
     * interpolated linearly, without wrapping round 360. The result is fully opaque.
     */
    private static int doGradient(double value, double min, double max, int minColor, int maxColor) {
        if (value >= max)
            return maxColor;
        if (value <= min)
            return minColor;

        float[] hsvmin = new float[3];
        float[] hsvmax = new float[3];
        float frac = (float) ((value - min) / (max-min));

        Color.RGBToHSV(Color.red(minColor), Color.green(minColor), Color.blue(minColor), hsvmin);
        Color.RGBToHSV(Color.red(maxColor), Color.green(maxColor), Color.blue(maxColor), hsvmax);

        float[] retval = new float[3];
        for (int i = 0; i < 3; i++) {
            retval[i] = interpolate(hsvmin[i], hsvmax[i], frac);
        }
        return Color.HSVToColor(retval);
    }

    /**
     * Appends to colorArrays without clearing it, so it must run once per task. mVisualizationType
     * must be set first.
     */
    private void setColors() {

        colorArraysNewGradient.add(new MapCreateIsolinesTask.SignalColor(Color.argb(255,30,52,255), Color.argb(255, 21, 151, 252)));
        colorArraysNewGradient.add(new MapCreateIsolinesTask.SignalColor(Color.argb(255,21,151,252), Color.argb(255, 2, 202, 202)));
        colorArraysNewGradient.add(new MapCreateIsolinesTask.SignalColor(Color.argb(255,2,202,202), Color.argb(255, 21, 216, 28)));
        colorArraysNewGradient.add(new MapCreateIsolinesTask.SignalColor(Color.argb(255,21,216,28), Color.argb(255, 255, 204, 0)));
        colorArraysNewGradient.add(new MapCreateIsolinesTask.SignalColor(Color.argb(255,255,204,0), Color.argb(255, 255, 149, 0)));
        colorArraysNewGradient.add(new MapCreateIsolinesTask.SignalColor(Color.argb(255,255,149,0), Color.argb(255, 255, 59, 48)));

        int numberOfPallet = 5;
        // Integer division. For example, a default of -30 and a threshold of -90 give 60 / 5 = 12
        // steps per section. A negative difference gives a negative size, and then no colors are
        // added.
        int sizeOfSectionOfPallete = (mVisualizationType.getDefaultValue() - mVisualizationType.getThreshold()) / numberOfPallet;

        // инициализируем массив colorArrays. Тут цвет задан константой, fromColor обозначает условно цвет фона (прозрачный)
        for (int i =0; i <= numberOfPallet; i++){
            for (int j =0; j <= sizeOfSectionOfPallete; j++){
                int intermediateColor = doGradient(j, 0, sizeOfSectionOfPallete,colorArraysNewGradient.get(i).fromColor, colorArraysNewGradient.get(i).color);
                colorArrays.add(new MapCreateIsolinesTask.SignalColor(0, intermediateColor));
            }
        }
    }

    /**
     * id signal color
     */
    private int getGradientColor(double value, double min, double max) {
        // value is clamped to [min, max], then mapped to an index by equal-width buckets. With min
        // -90, max -30 and 78 colors, each bucket is about 0.77. A value of -60 gives index 39,
        // and value = max gives 78, which is clamped to 77. When max equals min, 0/0 is NaN and
        // (int) NaN is 0, so the first color is returned.
        if (value < min) value = min;
        if (value > max) value = max;
        double id = (value - min) / ((max - min) / colorArrays.size());
        if ((int) id >= colorArrays.size()) id = colorArrays.size() - 1;
        return colorArrays.get((int) id).color;
    }

    /**
     * The lowest color of the palette, taken from the start of its first section.
     */
    private int getColorBack(){
        return colorArrays.get(0).color;
    }
}
