/*
 * Draws a heat map of interpolated values over a map image and stores the result as the map's
 * down-sampled snapshot. setMap must run first. It records the map and view, builds a 21-stop
 * green-to-red gradient, turns it into a 256-entry palette and reads the value range, the pixel
 * size and the triangulation from the map. With a non-zero heat map type, prepareVisualisation
 * samples the triangulation on a grid inside 256-px tiles. It paints each sample as a coloured
 * cell onto a copy of the map bitmap and keeps the samples in dataBuffer. It then scales that copy
 * to the down-sample image and writes it to down_sample.jpg, after backing up the first original.
 * Setting type 0 copies the backup back. The showVisualisation overloads redraw the buffered
 * samples of one tile onto a given canvas.
 */
package com.lansatec.netspot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.ArrayMap;
import android.widget.ImageView;

import com.lansatec.netspot.core.map.Map;
import com.lansatec.netspot.menu.mapview.MapViewExtended;
import app.triangulation.DelaunayMesh;
import app.triangulation.GeoPoint;
import com.lansatec.netspot.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ovh.plrapps.mapview.view.HeatMapVisualisation;

public class HeatMapVisualisationExtended extends HeatMapVisualisation {
    Map mMap;
    MapViewExtended mMapView;
    /**
     * Spacing in px between sampled grid points inside a tile; setValues lowers it to 2 for small
     * maps, and nothing here sets it back to 32.
     */
    private int mGridStepPX = 32;
    double minValue = 0;
    double maxValue = 0;
    double maxW = 0;
    double maxH = 0;
    /**
     * Triangulation that interpolates a value at any pixel position; while it is null no heat map
     * can be computed.
     */
    DelaunayMesh dt = null;
    /**
     * Samples from the last prepareVisualisation run, each tagged with its tile row and column;
     * showVisualisation draws from this list.
     */
    private List<DataPoint> dataBuffer;
    private Bitmap mShadow = null;
    private int[] colors = {Color.RED, Color.argb(255, 0, 255, 0)};
    private float[] positions = {0f, 1f};
    /**
     * 256 ARGB colours taken from the gradient, filled by tryRefresh; lookups use indices 0 to 100
     * of it.
     */
    private int[] palette = null;

    private double mRadius = 42d;
    private double mBlur = 0.85;

    /**
     * <p>
     * Alpha of the drawn heat map cells</p>
     */
    private int opacity = 90;
    private int gradienSteps = 14;
    private Paint mFill;
    private Paint mBlack;
    /**
     * Zero means no heat map: prepareVisualisation and both showVisualisation overloads return at
     * once.
     */
    private int mRequiredHeatMapType = 0;

    public HeatMapVisualisationExtended(Context context) {
        super(context);
    }

    /**
     * Define a color gradient. It requires at least 2 stops,
     * otherwise an {@link IllegalArgumentException} will be thrown
     *
     * @param colorStops A Map that contains each color and its position in the
     *                   gradient
     */
    public void setColorStops(java.util.Map<Float, Integer> colorStops) {
        if (colorStops.size() < 2) {
            throw new IllegalArgumentException("There must be at least 2 color stops");
        }
        this.colors = new int[colorStops.size()];
        this.positions = new float[colorStops.size()];

        int i = 0;
        // Colours and positions are stored in the order the map yields its keys, and
        // LinearGradient receives them in that order.
        for (float key : colorStops.keySet()) {
            this.colors[i] = colorStops.get(key);
            this.positions[i] = key;

            i++;
        }
    }


    /**
     * Sets the heat map type; 0 restores the original down-sampled image,
     * any other value recalculates the visualisation
     *
     * @param heat_map_type required heat map type
     */
    public void setRequiredHeatMapType(int heat_map_type) {
        mRequiredHeatMapType = heat_map_type;
        // Any non-zero type triggers a full recomputation, which writes the heat map into
        // down_sample.jpg.
        if (heat_map_type != 0)
            prepareVisualisation();
        else {
            ImageView downSampleImage = AppState.INSTANCE.getActivity().getMapViewFragment().getDownSampleImage();
            if (downSampleImage != null) {

                File file = new File(mMap.getConfigFile().getParentFile(), "down_sample_original.jpg");
                File destination = new File(mMap.getConfigFile().getParentFile(), "down_sample.jpg");
                // Nothing is restored until a backup exists; prepareVisualisation creates it the
                // first time it overwrites down_sample.jpg.
                if (file.exists()) {
                    try {
                        FileUtils.copyFile(file, destination);
                        // The down-sample view is removed before updateSnapshotView is asked to
                        // refresh the snapshot from the file.
                        mMapView.removeView(downSampleImage);
                        AppState.INSTANCE.getActivity().getMapViewFragment().updateSnapshotView("setRequiredHeatMapType");

                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * Set initial values for calculation and visualisation
     *
     * @param map
     * @param mapView
     */
    public void setMap(Map map, MapViewExtended mapView) {

        mMap = map;
        mMapView = mapView;
        /*
         *
         * Create default gradient here
         *
         * */

        java.util.Map<Float, Integer> curColorStops = new ArrayMap<Float, Integer>();
        // Stop i sits at position i/20 with value 14*i on a 0 to 100 scale. Thus i=0 gives pure
        // green, i=5 (value 70) a colour 70% of the way to red in HSV, and from i=8 (value 112) on
        // every stop is pure red.
        for (int i = 0; i < 21; i++) {
            int color = doGradient(gradienSteps * i, 0, 100, Color.GREEN, Color.RED);
            curColorStops.put(i / 20F, color);
        }
        setColorStops(curColorStops);
        // The palette has to exist before colorAt or any drawing method looks up colours.
        tryRefresh();

        /*
         *
         * setting up paint
         *
         * */


        mFill = new Paint();
        mFill.setStyle(Paint.Style.FILL);

        minValue = mMap.getMinValue();
        maxValue = mMap.getMaxValue();
        maxW = mMap.getWidthPx();
        maxH = mMap.getHeightPx();


        // The triangulation may still be null here; prepareVisualisation tries to fetch it again
        // before it gives up.
        dt = mMap.getTriangulation();
    }

    private static int doGradient(double value, double min, double max,
                                  int min_color, int max_color) {
        if (value >= max) {
            return max_color;
        }
        if (value <= min) {
            return min_color;
        }
        float[] hsv_min = new float[3];
        float[] hsv_max = new float[3];
        // The colour is interpolated separately in hue, saturation and value. For value 70 on
        // 0..100, ratio is 0.7.
        float ratio = (float) ((value - min) / (max - min));

        Color.RGBToHSV(Color.red(min_color), Color.green(min_color),
                Color.blue(min_color), hsv_min);
        Color.RGBToHSV(Color.red(max_color), Color.green(max_color),
                Color.blue(max_color), hsv_max);

        float[] result = new float[3];
        for (int i = 0; i < 3; i++) {
            result[i] = interpolate(hsv_min[i], hsv_max[i], ratio);

        }
        return Color.HSVToColor(result);
    }

    private static float interpolate(float a, float b, float proportion) {
        return (a + ((b - a) * proportion));
    }

    /**
     * Builds the color palette from the current gradient
     */
    private void tryRefresh() {

        int width = (int) 256;
        Bitmap bitmap = Bitmap.createBitmap((int) width, 1, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        LinearGradient gradient = new LinearGradient(0f, 0f, width, 1,
                this.colors, this.positions, Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(gradient);

        // A 256x1 bitmap is painted along the gradient and read back pixel by pixel, so palette[i]
        // holds the gradient colour at i/256 of its length.
        canvas.drawLine(0, 0, width, 1, paint);
        this.palette = new int[width];

        bitmap.getPixels(this.palette, 0, width, 0, 0, width, 1);
    }

    /**
     * The colour a value is painted with on the map (the legend's label takes it): the palette
     * entry of its place between the map's minimum and maximum, clamped, at the cells' opacity;
     * opaque white (-1) before a palette is built.
     */
    public int colorAt(double value) {
        if (palette == null) return -1;
        // Values are clamped to the map's range before scaling. With min -90 and max -30, a value
        // of -60 gives ratio 0.5 and palette index 50; the top byte is replaced by opacity.
        double ratio = (Math.max(minValue, Math.min(value, maxValue)) - minValue) / (maxValue - minValue);
        return (opacity & 0xff) << 24 | (palette[(int) (ratio * 100)] & 0x00ffffff);
    }

    public void prepareVisualisation() {
        if (mRequiredHeatMapType == 0)
            return;

        // A triangulation missing at setMap time is fetched again here, together with the range
        // and the size it belongs to.
        if (dt == null) {
            dt = mMap.getTriangulation();
            minValue = mMap.getMinValue();
            maxValue = mMap.getMaxValue();
            maxW = mMap.getWidthPx();
            maxH = mMap.getHeightPx();
            if (dt == null) return;
        }

        // The buffer is replaced even when the checks below return early, so an aborted run leaves
        // no samples to draw.
        dataBuffer = new ArrayList<>();


        // A map without width, scale or radius is not drawn.
        if (mMap.getWidthPx() == 0 || mMap.getPx2centimeterRatio() == 0 || mMap.getRadius() == 0)
            return;

        Bitmap source_bitmap;

        source_bitmap = mMap.getMap();
        // The cells are painted onto a mutable copy; the map's own bitmap is recycled right after
        // and must not be used again.
        Bitmap bitmap = source_bitmap.copy(source_bitmap.getConfig(), true);
        source_bitmap.recycle();
        Canvas canvas = new Canvas(bitmap);

        // The map is covered by 256-px tiles. With maxW 600, k_w is 2 and tiles 0, 1 and 2 are
        // drawn; with maxW 512, tile 2 begins at 512 and is skipped by the check below.
        int k_w = (int) (maxW / 256.0);
        int k_h;
        for (int w_i = 0; w_i <= k_w; w_i++) {
            if (256 * w_i < maxW) {
                k_h = (int) (maxH / 256.0);
                for (int h_i = 0; h_i <= k_h; h_i++) {
                    if (256 * h_i < maxH) {
                        setValues(h_i, w_i, canvas);
                    }
                }
            }
        }

        ImageView downSampleImage = AppState.INSTANCE.getActivity().getMapViewFragment().getDownSampleImage();
        Bitmap downSampleBitmap = null;
        try {
            // The result is scaled to the size of the bitmap currently shown in the down-sample
            // view. If that view, its drawable or the scaling fails, including running out of
            // memory, the painted copy is recycled and nothing is written.
            downSampleBitmap = ((BitmapDrawable) downSampleImage.getDrawable()).getBitmap();
            bitmap = MiscUtils.scaleBitmap(bitmap, downSampleBitmap.getWidth(), downSampleBitmap.getHeight());

        } catch (OutOfMemoryError | Exception e) {
            if (null != bitmap) {
                bitmap.recycle();
            }
            return;
        }


        if (downSampleImage != null) {

            File destination = new File(mMap.getConfigFile().getParentFile(), "down_sample.jpg");
            File source = new File(mMap.getConfigFile().getParentFile(), "down_sample_original.jpg");
            // The original snapshot is backed up only once, so repeated heat map runs never
            // overwrite the backup with an earlier heat map.
            if (destination.exists() && !source.exists()) {
                try {
                    FileUtils.copyFile(destination, source);
                } catch (IOException e) {
                }
            }
            try {

                // Quality 85 JPEG replaces down_sample.jpg. The view is removed and its old bitmap
                // recycled only after the write succeeds.
                try (FileOutputStream fos = new FileOutputStream(destination)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                }
                mMapView.removeView(downSampleImage);
                if (null != downSampleBitmap)
                    downSampleBitmap.recycle();
                AppState.INSTANCE.getActivity().getMapViewFragment().updateSnapshotView("prepareVisualisation");
                bitmap.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Samples one tile on a square grid. Each point gets the triangulation's value at its absolute
     * pixel position, or 0 if interpolation throws. The point is painted at once onto the
     * full-size canvas and kept in dataBuffer with coordinates relative to the tile.
     */
    private void setValues(int h_i, int w_i, Canvas canvas) {
        GeoPoint currentPoint = new GeoPoint();
        double currentValue;
        double currentValueW;
        double currentValueH;
        DataPoint point;

        // Uses the tile count of the whole map. For 600x400 px it is int(2.34*1.56) = 3, below 10,
        // so the grid step drops to 2 for a denser sampling.
        if ((int) (maxW / 256.0 * (maxH / 256.0)) < 10) {
            mGridStepPX = 2;
        }


        // Both bounds include 256, so a tile's last row and column sample the same pixels as the
        // next tile's first. Points beyond the map's width or height end the loop.
        for (int h_ij = 0; h_ij <= 256; h_ij = h_ij + mGridStepPX) {
            currentValueH = (h_i * 256 + h_ij) / 1;
            if (currentValueH > maxH)
                break;
            for (int w_ij = 0; w_ij <= 256; w_ij = w_ij + mGridStepPX) {
                currentValueW = (w_i * 256 + w_ij) / 1;
                if (currentValueW > maxW)
                    break;
                currentPoint.setX(currentValueW);
                currentPoint.setY(currentValueH);
                try {
                    currentValue = dt.interpolateValue(currentPoint, false);
                } catch (Exception e) {
                    System.out.println("-------showVisualisation error: " + e);
                    currentValue = 0;
                }
                point = new DataPoint(w_ij, h_ij, currentValue, h_i, w_i);
                // Fixed mode draws at absolute bitmap coordinates, which is required because the
                // canvas spans the whole map.
                drawTransparentNewInc(canvas, null, minValue, maxValue, null, null, h_i, w_i, point, true, 0);
                dataBuffer.add(point);
            }
        }
    }

    @Override
    public void showVisualisation(Canvas canvas, android.graphics.Paint paint, Rect viewPort, int h_i, int w_i, float mapState) {
        if (mRequiredHeatMapType == 0)
            return;

        drawTransparentNew(canvas, dataBuffer, minValue, maxValue, viewPort, paint, h_i, w_i, 0);
    }

    @Override
    public void showVisualisation(Canvas canvas, int h_i, int w_i, int mapState) {
        if (mRequiredHeatMapType == 0)
            return;

        drawTransparentNew(canvas, dataBuffer, minValue, maxValue, null, null, h_i, w_i, mapState);
    }

    private void drawTransparentNewInc(Canvas canvas, List<DataPoint> points,
                                       double min, double max, Rect boundsRect, android.graphics.Paint paint, int h_i, int w_i, final DataPoint point, boolean fixed, int mapState) {
        boolean mark = false;

        // Points from other tiles are skipped, so a caller may pass the whole buffer for one tile.
        if ((point.row == h_i && point.column == w_i)) {
            mark = true;
        }

        if (!mark) return;


        // A mapState of 0 is treated as 1 to avoid dividing by zero.
        if (0 == mapState)
            mapState = 1;


        // Fixed mode adds the tile offset, so tile 1 with x 10 draws at 266. Otherwise the
        // tile-relative coordinate is divided by mapState to match a scaled tile.
        double drawX = !fixed ? point.x / mapState : (w_i * 256 + point.x);
        double drawY = !fixed ? point.y / mapState : (h_i * 256 + point.y);

        // The palette lookup repeats colorAt, so cells and legend use the same colour for a given
        // value.
        final double ratio = (Math.max(min, Math.min(point.value, max)) - min) / (max - min);
        android.graphics.Paint tmpPaint = new android.graphics.Paint();
        tmpPaint.setStyle(android.graphics.Paint.Style.FILL);

        tmpPaint.setColor((opacity & 0xff) << 24 | (palette[(int) (ratio * 100)] & 0x00ffffff));
        // Float division. A step of 32 at mapState 1 gives 16, at mapState 3 about 5.33, and a
        // step of 2 at mapState 2 gives 0.5.
        float halfRectSize = mGridStepPX / 2f / mapState;

        float viewImageOffset = 0;
        float leftRectSize;
        float rightRectSize;
        float topRectSize;
        float bottomRectSize;
        canvas.getWidth();

        if (fixed) {
            // Clip the cell to the borders of the current 256px tile
            leftRectSize = point.x < halfRectSize ? (float) point.x : halfRectSize;
            // Cells are cut at the tile borders. With a half size of 16, a point at x 0 extends 0
            // px to the left, and a point at x 256 ends on the next tile's border and extends 0 px
            // to the right.
            rightRectSize = drawX + halfRectSize > (w_i + 1) * 256 ? (float) ((w_i + 1) * 256 - drawX) : halfRectSize;
            topRectSize = point.y < halfRectSize ? (float) point.y : halfRectSize;
            bottomRectSize = drawY + halfRectSize > (h_i + 1) * 256 ? (float) ((h_i + 1) * 256 - drawY) : halfRectSize;

            canvas.drawRect(
                    (float) (drawX - leftRectSize),
                    (float) (drawY - topRectSize),
                    (float) (drawX + rightRectSize),
                    (float) (drawY + bottomRectSize),
                    tmpPaint);

        } else {

            // In scaled mode the square is not clipped and is centred on the point, with sides of
            // one grid step divided by mapState.
            double heatRectSize = halfRectSize > 2 ? halfRectSize + viewImageOffset : halfRectSize;
            double deltaSize = 0;
            canvas.drawRect(
                    (float) (drawX - heatRectSize + deltaSize),
                    (float) (drawY - heatRectSize + deltaSize),
                    (float) (drawX + heatRectSize - deltaSize),
                    (float) (drawY + heatRectSize - deltaSize),
                    tmpPaint);
        }


    }

    private void drawTransparentNew(Canvas canvas, List<DataPoint> points,
                                    double min, double max, Rect boundsRect, android.graphics.Paint paint, int h_i, int w_i, int mapState) {

        // Nothing is drawn before the first prepareVisualisation run fills the buffer.
        if (points == null)
            return;

        for (DataPoint point : points) {
            drawTransparentNewInc(canvas, points, min, max, null, null, h_i, w_i, point, false, mapState);
        }

    }

    /**
     * Alternative renderer: clears the canvas, then draws each point as a radial blob whose
     * darkness follows the point's position in the value range.
     */
    private void drawTransparent(Canvas canvas, List<DataPoint> points,
                                 android.graphics.Paint paint, double min, double max) {
        double currentWidth;
        double currentHeight;
        double currentValue;
        // With mBlur 0.85 the gradient spans 0.15 of the radius: for radius 42, colour fades over
        // 6.3 px inside a circle of radius 84.
        double proportion = 1 - mBlur;
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);

        for (DataPoint point : points) {
            currentWidth = point.x;
            currentHeight = point.y;
            currentValue = point.value;

            double ratio = (Math.max(min, Math.min(currentValue, max)) - min)
                    / (max - min);

            drawDataPoint(canvas, currentWidth, currentHeight, currentValue,
                    mRadius, proportion, ratio);
        }

    }


    private void drawDataPoint(Canvas canvas, double x, double y, double value,
                               double radius, double blur, double alpha) {
        // Alpha scales with the value ratio, so the minimum draws fully transparent and the
        // maximum opaque black.
        int color = Color.argb((int) (255 * alpha), 0, 0, 0);


        if (blur == 1) {
            canvas.drawCircle((float) x, (float) y, (float) radius, mBlack);
        } else {
            RadialGradient gradient = new RadialGradient((float) x,
                    (float) y, (float) (radius * blur),
                    new int[]{color, Color.argb(0, 0, 0, 0)}, null,
                    Shader.TileMode.CLAMP);
            mFill.setShader(gradient);
            canvas.drawCircle((float) x, (float) y, (float) (2 * radius), mFill);
        }
    }

    /**
     * One grid sample. x and y are relative to the tile at row and column, each tile being 256 px.
     */
    public static class DataPoint {
        public double x;
        public double y;
        public double value;

        public int row;
        public int column;
        public Object userData = null;
        public Object trianglesCoordinates = null;

        public DataPoint(double x, double y, double value, int h_i, int w_i) {
            this.x = x;
            this.y = y;
            this.row = h_i;
            this.column = w_i;
            this.value = value;
        }
    }


}
