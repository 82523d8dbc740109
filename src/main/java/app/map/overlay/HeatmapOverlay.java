/*
 * Renders a signal heatmap for a floor map into one Bitmap. prepareVisualization builds a palette
 * from the configured color ramp. It then either walks the map in 256 px tiles, sampling the map's
 * triangulation every tileStep pixels and painting a translucent square per sample, or paints one
 * square per precomputed predicted point. Color lookup goes through fields set during that call:
 * minValue and maxValue, tileStep and the 256-entry paletteLookup. attach must come first to
 * supply the map model, and cancel stops the loops early, though the partly drawn bitmap is still
 * returned.
 */
package app.map.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.ArrayMap;

import androidx.core.graphics.ColorUtils;

import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;
import com.lansatec.netspot.menu.mapview.MapViewExtended;
import com.lansatec.netspot.menu.mapview.MapViewFragment;
import com.lansatec.predictive.Heatmap;

import com.lansatec.netspot.core.map.maploader.tasks.MapCreateIsolinesTask;
import app.map.markers.SignalMetric;
import app.map.markers.WifiItem;
import app.triangulation.DelaunayMesh;
import app.triangulation.GeoPoint;
import com.lansatec.netspot.wifi.band.WiFiWidth;
import ovh.plrapps.mapview.view.HeatMapVisualization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class HeatmapOverlay  extends HeatMapVisualization {

    com.lansatec.netspot.core.map.Map mapModel;
    MapViewExtended mapView;

    /**
     * Range that sample values are clamped to before palette lookup; reassigned by each
     * prepareVisualization call.
     */
    double minValue = 0;
    double maxValue = 0;
    /**
     * Bitmap size in pixels, widened by the absolute offset margins when offset bounds are
     * enabled.
     */
    double mapWidth = 0;
    double mapHeight = 0;

    private Paint fillPaint;
    private Paint strokePaint;

    private Paint textPaint = new Paint();

    private List points;

    DelaunayMesh calculator = null;
    private List accessPoints;
    private WifiItem scanSettings;

    /**
     * Alpha byte, out of 255, written into every palette color, so squares cover the map at about
     * 63% opacity.
     */
    private static int alpha = 160;
    /**
     * Pixel spacing between samples inside a tile; each sample's square reaches tileStep / 2 from
     * its centre on every side.
     */
    private int tileStep = 32;

    private Bitmap bitmap = null;

    private SignalMetric heatmapMode;

    /**
     * Gradient stops read by buildPaletteLookup; blue to red until setColorStops replaces them.
     */
    private int[] colorStopColors = new int[]{
            Color.BLUE,
            Color.RED
    };
    private float[] colorStopPositions = new float[]{0f, 1f};
    /**
     * 256 colors sampled from the gradient; null until buildPaletteLookup runs, and every color
     * lookup dereferences it.
     */
    private int[] paletteLookup = null;
    private int sampleCount = 0;

    /**
     * Set by cancel and checked between samples; cleared at the start of prepareVisualization.
     */
    private boolean cancelled = false;


    private Context context;

    public HeatmapOverlay(Context context) {
        super(context);
        this.context = context;
        this.strokePaint = new Paint();

        // Fixed scan descriptor with this device's address and zero or empty other fields, passed
        // to every interpolateValue call.
        scanSettings = new WifiItem(AppState.INSTANCE.getActivity().getDeviceAddress(), "", 0, 0, WiFiWidth.MHZ_20, "", "", false, 0);
    }

    private boolean isCancelled(String where) {
        return cancelled;
    }


    /**
     * Returns valueColor at or below min and maxValueColor at or above max; in between, value
     * itself, not its position in the range, is the blend ratio, which fits the callers here, all
     * of which pass min 0 and max 1.
     */
    private static int lerpColor(double value, double min, double max, int valueColor, int maxValueColor) {
        if (value >=max) {
            return maxValueColor;
        }
        if (value <= min) {
            return valueColor;
        }

        return ColorUtils.blendARGB(valueColor, maxValueColor, (float) (value));
    }

    /**
     * Paints one tile sample as a translucent square. In tile mode tilex is the grid row and tiley
     * the column, so the horizontal pixel is 256 * tiley + op.x; otherwise the coordinates are
     * divided by zoom.
     */
    private void drawPoint(Canvas canvas, List points, double renderRegionMinX, double renderRegionMaxX, Rect mapSize, Paint fillPaint, int tilex, int tiley, DataPoint op, boolean renderTile, int zoom) {
        // Draws only points that belong to the tile being rendered.
        if ((op.tileX != tilex)||(op.tileY != tiley)) {
            return;
        }
        // A zoom of 0 is treated as 1 so the divisions below stay defined.
        if (zoom==0) zoom = 1;

        double x;
        double y;
        if (renderTile) {
            x = 256 * tiley + op.x ;
            y = 256 * tilex + op.y ;
        } else {
            x = op.x/zoom;
            y = op.y/zoom;
        }


        double v = (Math.min(op.value, renderRegionMaxX));
        v = Math.max(renderRegionMinX, v);


        // Maps the clamped value to 0..1 and indexes the palette at rel * 100. If min equals max,
        // rel is NaN and the int cast yields index 0.
        double rel = (v - renderRegionMinX) / (renderRegionMaxX - renderRegionMinX);
        int color = paletteLookup[(int) ( rel * 100)];

        Paint localFillPaint = new Paint();
        localFillPaint.setStyle(Paint.Style.FILL);

        // Keeps the RGB bits and replaces the alpha byte with 160, for example 0xFF3050FF becomes
        // 0xA03050FF.
        int colorToDraw = (color & 0xFF_FF_FF | ((alpha & 0xFF) << 24)); //get transparent color
        localFillPaint.setColor(colorToDraw);


        // Integer division: tileStep 32 at zoom 1 gives 16, so squares of neighbouring samples
        // just meet, and zoom 2 gives 8.
        float pixelSize = tileStep / 2 / zoom;
        canvas.getWidth();
        float leftpadding = pixelSize;
        float rightPadding = pixelSize;
        float bottomPadding = pixelSize;
        float topPadding = pixelSize;
        if (renderTile){
            // keep the square inside its 256 px tile
            leftpadding =  op.x < pixelSize ? (float) op.x : pixelSize;
            // Example with tileStep 32: op.x 0 gives left padding 0, so the first column draws
            // only the right half of its square; at op.x 256, x sits on the tile's right edge and
            // right padding becomes 0.
            rightPadding = (((tiley +1)* 256) >= (x + pixelSize)) ? pixelSize : (float) ( (tiley +1)* 256 - x);
            bottomPadding = op.y < pixelSize ? (float) op.y : pixelSize;
            topPadding = (((tilex +1)* 256) >= (y + pixelSize)) ? pixelSize : (float)( (tilex +1)* 256 - y);

        }
        canvas.drawRect((float) (x - leftpadding), (float) (y - bottomPadding), (float) (x + rightPadding), (float) (y + topPadding), localFillPaint);
    }

    /**
     * Paints one predicted point as a translucent square centred on op.x, op.y and colored as in
     * drawPoint; the half-side is pointSize * 100 / the map's px-to-centimeter ratio, and without
     * scaleRadius the square shrinks by 2 px on each side.
     */
    private void drawMarker(Canvas canvas,
                            double minValue,
                            double maxValue,
                            DataPoint op,
                            boolean scaleRadius,
                            float pointSize) {


        double x = op.x;
        double y = op.y;

        double v = (Math.min(op.value, maxValue));
        v = Math.max(minValue, v);


        double rel = (v - minValue) / (maxValue - minValue);
        int color = paletteLookup[(int) ( rel * 100)];
        strokePaint.setColor((color & 0xFF_FF_FF | ((alpha & 0xFF) << 24))); //get transparent color

        float maxPointSize = 100;
        float pointsize=pointSize*maxPointSize/mapModel.getPx2centimeterRatio();
        if (scaleRadius) {
            canvas.drawRect((float) (x - pointsize), (float) (y - pointsize), (float) (x + pointsize), (float) (y + pointsize),  strokePaint);
        } else {
            double pSize = pointsize>2 ? pointsize+0 : pointsize;
            canvas.drawRect((float) (x - pSize+2), (float) (y - pSize+2), (float) (x + pSize-2), (float) (y + pSize-2),  strokePaint);
        }

    }

    /**
     * Builds 25 stops keyed 0/24 through 24/24. The first ten sample the ramp evenly: stop s takes
     * position s / 9 * ramp size, whose integer part picks the segment and whose fraction is the
     * blend. The other fifteen repeat the last segment's end color.
     */
    private static Map<Float, Integer> buildColorStops(int rampType, SignalMetric valueType) {
        // ArrayMap keeps entries ordered by key hash, and for non-negative Floats that order is
        // ascending by value, which the gradient positions later rely on.
        Map<Float, Integer> map = new ArrayMap<>();

        ArrayList<MapCreateIsolinesTask.SignalColor> colorRamp = getColorRamp(rampType, valueType);
        int i = 0;
        int stopIndex = 0;
        int keyIndex = 0;

        // ten interpolated stops, keyed in steps of 1/24
        while (stopIndex <= 9.0F) {
            // Example with two segments: stop 4 has position 0.889, so under key 4/24 goes segment
            // 0 blended 89% toward its end color.
            float key = keyIndex / 24.0F;
            keyIndex++;
            float curVal = stopIndex / 9.0F;
            float leftOverRel = colorRamp.size() * curVal;
            int leftOverRelInt = (int) (curVal * colorRamp.size());
            // A position equal to the ramp size is clamped to the last segment; with two segments,
            // stop 9 gives position 2, segment 1 and fraction 1, which is that segment's end
            // color. An empty ramp makes the index -1, and get throws.
            if (leftOverRelInt >= colorRamp.size() || leftOverRelInt < 0 || leftOverRelInt > 100f) {
                leftOverRelInt = colorRamp.size() - 1;

            }

            int c = lerpColor(leftOverRel - leftOverRelInt, 0, 1, colorRamp.get(leftOverRelInt).fromColor, colorRamp.get(leftOverRelInt).color);
            map.put(key, c);
            stopIndex++;
        }

        // fill the remaining keys up to 24/24 with the last color
        int numExistingValues = map.size();
        // With ten keys already present this runs i = 0..14, adding keys 10/24 through 24/24.
        for (; i <= 24.0F - numExistingValues; ++i) {
            float key = keyIndex / 24.0F;
            keyIndex++;
            int c = (lerpColor(1, 0, 1, colorRamp.get(colorRamp.size() - 1).fromColor, colorRamp.get(colorRamp.size() - 1).color));
            map.put(key, c);
        }

        return map;
    }

    /**
     * Draws a horizontal 256 px gradient bar whose height is given in dp. Only the first ten
     * entries in key order are used, placed at positions 0, 0.1 up to 0.9, so the bar reaches the
     * tenth color at 90% and holds it to the right edge. With fewer than ten entries, unfilled
     * slots keep color value 1 at position 1.
     */
    public static Bitmap createGradientBitmap(Map<Float, Integer> colors, int rampType, boolean showBorder, int height) {

        Bitmap bitmap = Bitmap.createBitmap((int) 256, (int) MiscUtils.dpToPx(height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Border mode paints a rounded card-background rectangle with 2 dp corners and clips all
        // later drawing to it.
        if (showBorder) {
            Paint pBackground = new Paint();
            pBackground.setAntiAlias(true);
            pBackground.setColor(MiscUtils.getThemeColor(R.attr.card_bg));
            float corner = MiscUtils.dpToPx(2);
            float[] radii = {corner, corner, corner, corner, corner, corner, corner, corner,};
            Path path = new Path();
            RectF r = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            path.addRoundRect(r, radii, Path.Direction.CW);
            canvas.drawPath(path, pBackground);
            canvas.clipPath(path);
        }

        int numColors = 10;
        int[] colorsIntVertical = new int[numColors];
        Arrays.fill(colorsIntVertical, 1);

        float[] distances = new float[numColors];
        Arrays.fill(distances, 1f);

        int i = 0;
        for (Float dist : colors.keySet()) {
            if (i < numColors) {
                colorsIntVertical[i] = colors.get(dist);
                distances[i] = ((float) i) / numColors;
            }
            i++;
        }

        Shader s = new LinearGradient(0, 0, 256, 1, colorsIntVertical, distances, Shader.TileMode.CLAMP);

        Paint barPaint = new Paint();
        // Without a border the bar sits on white, and alpha 230 lets that white show slightly
        // through the gradient.
        if (!showBorder) {
            barPaint.setColor(Color.WHITE);
            canvas.drawPaint(barPaint);
            barPaint.setAlpha(230);
        }
        barPaint.setStyle(Paint.Style.FILL);
        barPaint.setShader(s);
        barPaint.setStrokeWidth(MiscUtils.dpToPx(height));
        // A line as thick as the bitmap, drawn along its middle, fills the whole height.
        canvas.drawLine(0, MiscUtils.dpToPx(height) / 2, 256, MiscUtils.dpToPx(height) / 2, barPaint);

        return bitmap;
    }

    /**
     * Each SignalColor is one segment: fromColor the start color, color the end color, each end equal to
     * the next start. An unknown rampType yields an empty list.
     */
    public static ArrayList<MapCreateIsolinesTask.SignalColor> getColorRamp(int rampType, SignalMetric valueType) {
        ArrayList<MapCreateIsolinesTask.SignalColor> colorRamp = new ArrayList<MapCreateIsolinesTask.SignalColor>();
        switch (rampType) {
            case 1:
                colorRamp.add(new MapCreateIsolinesTask.SignalColor(Color.argb(255, 30, 52, 255),  Color.argb(255, 21, 151, 252)));
                colorRamp.add(new MapCreateIsolinesTask.SignalColor(Color.argb(255, 21, 151, 252), Color.argb(255, 2, 202, 202)));
                colorRamp.add(new MapCreateIsolinesTask.SignalColor(Color.argb(255, 2, 202, 202), Color.argb(255, 21, 216, 28)));
                colorRamp.add(new MapCreateIsolinesTask.SignalColor(Color.argb(255, 21, 216, 28), Color.argb(255, 255, 204, 0)));
                colorRamp.add(new MapCreateIsolinesTask.SignalColor(Color.argb(255, 255, 204, 0),  Color.argb(255, 255, 149, 0)));
                colorRamp.add(new MapCreateIsolinesTask.SignalColor(Color.argb(255, 255, 149, 0),  Color.argb(255, 255, 59, 48)));
                break;
            case 2:
                colorRamp.add(new MapCreateIsolinesTask.SignalColor(Color.argb(255, 255, 59, 48),  Color.argb(255, 255, 204, 0)));
                colorRamp.add(new MapCreateIsolinesTask.SignalColor(Color.argb(255, 255, 204, 0),  Color.argb(255, 21, 216, 28)));
                break;
            case 3:
                colorRamp.add(new MapCreateIsolinesTask.SignalColor(Color.argb(255, 30, 52, 255), Color.argb(255, 21, 151, 252)));
                colorRamp.add(new MapCreateIsolinesTask.SignalColor(Color.argb(255, 21, 151, 252), Color.argb(255, 255, 59, 48)));
                break;
        }

        // Noise ramps run backwards: segment order is reversed and each segment's ends are
        // swapped, so the gradient starts at the former last color.
        if (valueType == SignalMetric.NOISE) {
            Collections.reverse(colorRamp);
            for (int i = 0; i < colorRamp.size(); i++) {
                int swap = colorRamp.get(i).fromColor;
                colorRamp.get(i).fromColor = colorRamp.get(i).color;
                colorRamp.get(i).color = swap;
            }
        }
        return colorRamp;
    }

    /**
     * Legend bar, 18 dp high with a border, built from the same stops that prepareVisualization
     * uses.
     */
    public static Bitmap createLegendBitmap(int rampType, SignalMetric valueType) {
        Map<Float, Integer> colorStops = buildColorStops(rampType, valueType);
        Bitmap b = createGradientBitmap(colorStops, rampType, true, 18);
        return b;
    }


    /**
     * Samples one 256 px tile of the triangulation on a tileStep grid, then draws and records
     * every sample. tilex is the grid row and tiley the column: calculationTileX is a vertical
     * pixel and calculationTileY a horizontal one, both shifted by the offset margins and clamped
     * to the map size. Both loops include 256, so edge samples coincide with the neighbouring
     * tile's first ones.
     */
    private void renderTiles(int tilex, int tiley, Canvas canvas, int dx, int dy) {
        GeoPoint tp = new GeoPoint();

        // Offsets apply only when offset bounds are enabled, matching how prepareVisualization
        // sized the bitmap.
        if (!AppState.INSTANCE.getActivity().isOffsetBoundsEnabled()) {
            dx = 0;
            dy = 0;
        }

        // Small maps are sampled far more densely: a 1000 x 600 px map gives 3.9 * 2.3 = 9 tiles,
        // so tileStep drops to 4, which means 65 samples per axis per tile instead of 9. The field
        // keeps this value until the next prepareVisualization.
        int numTiles = (int) ((mapWidth / 256.0) * (mapHeight / 256.0));
        if (numTiles<10) tileStep=4;
        double tMaxValue = heatmapMode.getMaxLimit();

        for (int x = 0; x <= 256 && !isCancelled("heatmap setValues step #3"); x += tileStep) {
            double calculationTileX = tilex * 256 + x + dy;
            calculationTileX = calculationTileX > mapHeight ? mapHeight : calculationTileX;
            // Starting value for each pass of the outer loop; when interpolation throws, tValue
            // keeps the previous sample's value, or this limit for the first sample.
            double tValue = heatmapMode.getMaxLimit();
            for (int y = 0; y <= 256 && !isCancelled("heatmap setValues step #4"); y += tileStep) {
                double calculationTileY = tiley * 256 + y + dx;
                calculationTileY = calculationTileY > mapWidth ? mapWidth : calculationTileY;

                tp.setX(calculationTileY);
                tp.setY(calculationTileX);
                try {
                    tValue = calculator.interpolateValue(tp, false, scanSettings, null, accessPoints, heatmapMode,  true);
                    tMaxValue = Math.max(tMaxValue, tValue);
                } catch (Exception e) {
                }
                // Stored as (horizontal, vertical) offsets within the tile, the reverse of the
                // loop variable names.
                DataPoint opdp = new DataPoint(y, x, tValue, tilex, tiley);
                drawPoint(canvas, null, minValue, maxValue, null, null, tilex, tiley, opdp, true,  0);
                points.add(opdp);

            }
        }

    }

    /**
     * Renders the current stops as a 256 x 1 gradient and reads its pixels into paletteLookup;
     * this must follow setColorStops and come before any drawing or colorAt.
     */
    private void buildPaletteLookup() {
        int width = (int) 256f;
        Bitmap lookupBitmap = Bitmap.createBitmap(width, 1, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(lookupBitmap);
        Shader s = new LinearGradient(0, 0, 256, 1, colorStopColors, colorStopPositions, Shader.TileMode.CLAMP);
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setShader(s);
        c.drawLine(0, 0, 256, 1, p);
        paletteLookup = new int[width];
        lookupBitmap.getPixels(paletteLookup, 0, width, 0, 0, width, 1);
    }

    /**
     * Draws nothing here; the heatmap pixels live in the Bitmap that prepareVisualization returns.
     */
    @Override
    public void showVisualization(Canvas canvas, int mapSize, int scrollX, int scrollY) {
    }


    /**
     * One rendered sample: x and y are pixels inside its tile for tile samples, or scaled map
     * coordinates for predicted points, which carry tileX and tileY of -1.
     */
    public static class DataPoint {
        public double x;
        public double y;
        public double value;
        public Object tag = null;
        public Object extra = null;
        public int tileX;
        public int tileY;

        public DataPoint(double x, double y, double value, int tileX, int tileY) {
            this.x = x;
            this.y = y;
            this.tileX = tileX;
            this.tileY = tileY;

            this.value = value;
        }
    }

    /**
     * Uses the same clamp and lookup as drawPoint and returns the color with alpha 160. Any
     * exception, such as paletteLookup still being null, yields -1, which as a color int is opaque
     * white.
     */
    public int colorAt(double value) {
        try {
            if (value < minValue) {
                value = minValue;
            }
            if (value > maxValue) {
                value = maxValue;
            }
            double rel = (value - minValue) / ((maxValue) - (minValue));
            int color = (paletteLookup[(int) ( rel * 100)]);
            return (color & 0xFF_FF_FF | ((alpha & 0xFF) << 24)); //get transparent color
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Renders the whole heatmap and returns it, or returns null when inputs are missing. A null
     * dataPointsSML selects tile mode, which interpolates from the map's triangulation; otherwise
     * each predicted point becomes one square.
     */
    public Bitmap prepareVisualization(boolean simmpleCanvas,
                                       List accessPoints, String where,
                                       SignalMetric mode,
                                       List<Heatmap.DataPointCalculatedCompact> dataPointsSML,
                                       ArrayList heatmapModeSymbols,
                                       float pointSize
    ) {
        cancelled = false;
        boolean tiledView = dataPointsSML == null;

       // Returns null unless simmpleCanvas is set or sampleCount is non-zero.
       if (sampleCount == 0 &&  !simmpleCanvas) {
           return null;
       }
        System.nanoTime();


        this.heatmapMode = mode;
        Map<Float, Integer> newColorStops = buildColorStops(AppState.INSTANCE.getSettings().getHeatmapType(), heatmapMode);
       if (newColorStops == null)
           return null;
        setColorStops(newColorStops);
        buildPaletteLookup();


        Bitmap legendBitmap = createGradientBitmap(newColorStops, 0, false, (int) 24);
        MapViewFragment mapFullFragment = AppState.INSTANCE.getActivity().getMapViewFragment();
        // The legend bar is pushed before the map checks below, so it updates even when no heatmap
        // is rendered.
        if (mapFullFragment != null && legendBitmap != null)
            mapFullFragment.updateAimImage(legendBitmap);


        this.accessPoints = accessPoints;
        if (tiledView) {
            // Tile mode needs both the triangulation and the map offset; if either is missing it
            // returns null.
            calculator = mapModel.getTriangulation();
              if (calculator == null)
                    return null;

           if (mapModel.getOffset() == null) {
                return null;
            }
            if (mapModel.getOffset() == null) {
                return null;
            }
        }


        // Margins come from the map offset in tile mode only; predicted points use none.
        int marginX = tiledView ? (int) mapModel.getOffset().getX() : 0;
        int marginY = tiledView ? (int) mapModel.getOffset().getY() : 0;
        if (AppState.INSTANCE.getActivity().isOffsetBoundsEnabled()) {
            mapWidth = mapModel.getWidthPx() + (Math.abs(marginX));
            mapHeight = mapModel.getHeightPx() + (Math.abs(marginY));
        } else {
            mapWidth = mapModel.getWidthPx();
            mapHeight = mapModel.getHeightPx();
        }


        minValue = heatmapMode.getMaxValue();
        maxValue = heatmapMode.getMinValue();

        // Sampling gets denser as maxValue - minValue narrows: 32 px, then 16 below 10, then 8
        // below 3. Predicted mode sets 0, since drawMarker sizes its squares from pointSize.
        if (tiledView) {
            tileStep = 32;
            if (maxValue-minValue<10) tileStep = 16;
            if (maxValue-minValue<3) tileStep = 8;
        } else {
            tileStep = 0;

        }

        points = new ArrayList<DataPoint>();
        // Zero width or ratio, or tile mode with no markers, yields null after points has been
        // reset.
        if (mapModel.getWidthPx() == 0 || mapModel.getPx2centimeterRatio() == 0 || (tiledView && mapModel.getMarkers().size() == 0)) {
            return null;
        }
        Bitmap b = Bitmap.createBitmap((int) mapWidth, (int) mapHeight, MiscUtils.DEFAULT_CONFIG);
        Canvas canvas = new Canvas(b);

        String strMfRenderTiles = (String) AppState.INSTANCE.getActivity().getResources().getText(R.string.heatmap_render_tiles);

        // Progress total counts a partial tile per axis: a 1000 x 600 map gives (2.3 + 1) * (3.9 +
        // 1) = 16, while the loops render 4 columns by 3 rows, which is 12; the final setProgress
        // fills the bar to the total.
        int numTiles = (int) ((mapHeight / 256.0 + 1.0) * (mapWidth / 256.0 + 1.0));

        mapModel.setProgressTotal(numTiles, "отрисовка прозрачных квадратиков");
        mapModel.setProgress( 0,  strMfRenderTiles);

        textPaint.setColor(Color.BLUE);
        textPaint.setTextSize((float) MiscUtils.dpToPx(2));
        textPaint.setLinearText(true);
        textPaint.setAntiAlias(true);

        if (tiledView) {//tiles
            int numGridColumns = (int) (mapWidth / 256f);
            int numGridRows = (int) (mapHeight / 256f);
            int stepsDone = 0;

            // Visits columns 0..numGridColumns and rows 0..numGridRows, keeping those whose origin
            // lies inside the map; a cancel breaks the row loop, and the outer condition then
            // stops.
            for (int x = 0; x <= numGridColumns && !isCancelled("heatmap step #1"); x++) {

                if (x * 256 < mapWidth) {
                    for (int y = 0; y <= numGridRows; y++) {
                        if (y * 256 < mapHeight) {
                            stepsDone++;
                            if (isCancelled("heatmap step #2"))
                                break;
                            // Passed as (row, column), the order renderTiles expects.
                            renderTiles(y, x, canvas, marginX, marginY);
                            mapModel.setProgress(  stepsDone,  strMfRenderTiles);
                        }
                    }
                }
            }
        } else { // predicted points

            strokePaint.setStyle(Paint.Style.FILL);

            int[] sizeOf = new int[]{
                    dataPointsSML.size()
            };

            int totalSteps = sizeOf[0];
            // Progress moves in about 50 ticks: 1234 points give a divider of 24 and a total of
            // 51, updated whenever stepsDone / 24 changes; fewer than 50 points use divider 1.
            int divider = 50;
            int predictionsDone = totalSteps / 50;

            if (predictionsDone == 0) predictionsDone = 1;
            divider = predictionsDone;

            numTiles = totalSteps / divider;
            mapModel.setProgressTotal(numTiles, "отрисовка прозрачных квадратиков");


            int stepsDone = 0;
            int stepsColored = 0;

            for (int index = 0; index < sizeOf[0] && !isCancelled("predictiveheatmap step #1"); ++index) {
                // Coordinates are scaled by 100 / the px-to-centimeter ratio, the same factor
                // drawMarker applies to pointSize.
                double centerX = dataPointsSML.get(index).getX() * 100.0 / mapModel.getPx2centimeterRatio();
                double centerY = dataPointsSML.get(index).getY() * 100.0 / mapModel.getPx2centimeterRatio();
                // SIGNAL mode colors points by signal, and any other mode by SIR.
                double valueX = heatmapMode == SignalMetric.SIGNAL ? dataPointsSML.get(index).getSignal() : dataPointsSML.get(index).getSir();

                DataPoint dp;
                dp = new DataPoint(centerX, centerY, valueX, -1, -1);

                drawMarker(canvas, minValue, maxValue, dp, true, pointSize);

                stepsDone++;
                int tickCount = stepsDone / divider;
                if (tickCount != stepsColored) {
                    stepsColored = tickCount;
                    mapModel.setProgress( tickCount,  strMfRenderTiles);
                }
            }
        }


        // Progress is set to its total on finish, also after a cancel, and a cancelled call still
        // returns the partly drawn bitmap.
        mapModel.setProgress( numTiles,  strMfRenderTiles);
        if (mapFullFragment != null) {
            mapFullFragment.updateBottomHint2("prepareVisualization");
        }
        return b;
    }

    /**
     * Copies the stops into parallel color and position arrays in the map's iteration order, which
     * must be ascending for the gradient; an ArrayMap with non-negative keys gives that order.
     * Fewer than two stops throws, and buildPaletteLookup must run afterwards for the change to
     * reach drawing.
     */
    public void setColorStops(Map<Float, Integer> colorStops) {
        if (colorStops.size() < 2) {
            throw new IllegalArgumentException("There must be at least 2 color stops");
        }
        this.colorStopColors = new int[colorStops.size()];
        this.colorStopPositions = new float[colorStops.size()];
        int i = 0;
        for (float dist : colorStops.keySet()) {
            colorStopColors[i] = colorStops.get(dist);
            colorStopPositions[i] = dist;
            ++i;
        }
    }

    /**
     * Must come before prepareVisualization, which reads mapModel throughout.
     */
    public void attach(com.lansatec.netspot.core.map.Map mapData, MapViewExtended mapViewExtended) {
        mapModel = mapData;
        mapView = mapViewExtended;
        this.fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Stays set until the next prepareVisualization clears it; the sampling and drawing loops
     * check it between steps.
     */
    public void cancel() {
        if (!cancelled) {
            cancelled = true;
        }
    }
}
