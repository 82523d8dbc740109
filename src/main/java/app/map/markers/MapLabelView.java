/*
 * Draws each access point's SSID as text just below its marker on the map. bind must supply the
 * scan settings and map view before any draw. loadMarkerBitmap supplies the access point list and
 * the marker height that the offsets are computed from, setScale sets the zoom used to place
 * labels, and onResult stores the rotation projection. Labels appear only while visualization and
 * AP titles are on and the activity is not in the background.
 */
package app.map.markers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;

import java.util.List;

import com.lansatec.netspot.util.FileUtils;
import ovh.plrapps.mapview.MapView;
import app.gesture.ResultCallback;
import ovh.plrapps.mapview.ReferentialData;
import com.lansatec.netspot.core.map.Map;
import app.tiles.TileProjection;
import androidx.core.content.ContextCompat;
import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;
import com.lansatec.netspot.menu.mapview.MapViewFragment;

// SSID / AP title labels shown near markers on the map
public class MapLabelView extends View implements ResultCallback {

    /**
     * markerRadius and labelOffset are in dp and are recomputed on every draw; markerHeight is the
     * icon's height in pixels.
     */
    float markerRadius;
    float markerHeight;
    float labelOffset;

    private Context context;
    private float textSize;

    Paint textPaint = new Paint();
    Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);

    private List<AccessPoint> apList;
    private MapView mapView;
    private ReferentialData projection;
    private float mapScale;
    private Map scanSettings;

    public MapLabelView(Context context) {
        super(context);
        this.context = context;
        setWillNotDraw(false); // call onDraw
        // 12 dp converted to pixels for the current screen density and used for both paints.
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(ContextCompat.getColor(context, R.color.white));
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setLinearText(true);
        textPaint.setSubpixelText(true);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(ContextCompat.getColor(context, R.color.light_theme_chart_line));
        strokePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        strokePaint.setLinearText(true);
        strokePaint.setSubpixelText(true);
        strokePaint.setTextAlign(Paint.Align.CENTER);

        float tSize = textSize;
        textPaint.setTextSize(tSize);
        textPaint.setShadowLayer(3, 0.5f, 0.5f, 0xff000000);
        strokePaint.setTextSize(tSize);

    }

    private Point getCenter() {
        float x = mapView.getScrollX() + mapView.getWidth() / 2.0f - mapView.getOffsetX();
        float y = mapView.getScrollY() + mapView.getHeight() / 2.0f - mapView.getOffsetY();
        TileProjection projection = mapView.getCoordinateTranslater();
        double fractionX = projection.fractionToX(x, mapView.getScale());
        double fractionY = projection.fractionToY(y, mapView.getScale());
        int centerTileX = projection.xToTileCell(fractionX, mapView.getScale());
        int centerTileY = projection.yToTileCell(fractionY, mapView.getScale());
        return new Point(centerTileX, centerTileY);
    }

    /**
     * Each scale change triggers a redraw, so the labels track the zoom.
     */
    public void setScale(float scale) {
        this.mapScale = scale;
        invalidate();
    }

    public void bind(Map scanSettings, MapView mapView) {
        this.scanSettings = scanSettings;
        this.mapView = mapView;
    }

    public void loadMarkerBitmap() {
        MapViewFragment view = AppState.INSTANCE.getActivity().getMapViewFragment();
        if (view != null) {
            apList = view.getSampleList();
        }
        MarkerSizeType sizeType = AppState.INSTANCE.getSettings().getMarkersSizeType();
        // The icon is decoded only to read its height and is recycled right away. A failed decode
        // leaves the height at zero, which puts labels exactly at the marker position.
        Bitmap icon = android.graphics.BitmapFactory.decodeResource(getResources(), sizeType.getMultiIconRes());
        markerHeight = (icon != null) ? (float) icon.getHeight() : 0;
        if (icon != null) {
            icon.recycle();
        }
    }

    @Override
    public void onResult(ReferentialData rInfo) {
        this.projection = rInfo;
        if (!AppState.INSTANCE.getActivity().getRotationEnabled()) {
            return;
        }
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // scanSettings is used before the try, so bind must have been called. With visualization
        // off, no labels are drawn.
        if (!scanSettings.checkStoredShowVisualization()) {
            super.onDraw(canvas);
            return;
        }
        // Any exception below, such as a missing projection before the first onResult, ends the
        // label pass silently; super.onDraw still runs.
        try {
            if (AppState.INSTANCE.getActivity().isInBackground()) {
                //if inactive, don't draw
                return;
            }
            if (projection.isRotationEnabled() && (AppState.INSTANCE.getActivity().getRotationEnabled())) {
                float cw, ch, cx, cy;
                cw = canvas.getWidth();
                cx = (float) projection.getCenterX();
                ch = canvas.getHeight();
                cy = (float) projection.getCenterY();
                float theta = -projection.getAngle();
            }

            // Example: a marker height of 38 dp gives a radius of 38 / 1.9 = 20 and an offset of
            // 20 / 1.5 ≈ 13.3. SMALL markers raise these to 20 / 0.95 ≈ 21.1 and 20 / 1.2 ≈ 16.7,
            // while MEDIUM raises only the radius.
            markerRadius = MiscUtils.pxToDp(markerHeight) / 1.9f;
            labelOffset = (MiscUtils.pxToDp(markerHeight) / 1.9f) / 1.5f;

            if (AppState.INSTANCE.getSettings().getMarkersSizeType() == MarkerSizeType.SMALL) {
                markerRadius = markerRadius / 0.95f;
                labelOffset = (MiscUtils.pxToDp(markerHeight) / 1.9f) / 1.2f;
            } else if (AppState.INSTANCE.getSettings().getMarkersSizeType() == MarkerSizeType.MEDIUM) {
                markerRadius = markerRadius / 0.95f;
            }

            if (scanSettings.checkStoredShowVisualization() && AppState.INSTANCE.getSettings().getVisAPTitles() == 1) { // if user wants titles shown and this mode is active
                if (apList != null) {
                    strokePaint.setStrokeWidth(1);
                    for (AccessPoint ap : apList) {
                        // The label drops by the marker radius plus one labelOffset per channel
                        // unit. A channel of 0 sits right under the marker, and higher values
                        // place it lower.
                        float bandOffset = MiscUtils.dpToPx(markerRadius) + MiscUtils.dpToPx(labelOffset) * ap.getChannel();
                        // Stored positions are divided by the px-to-centimetre ratio, multiplied
                        // by 100 and then by mapScale. Example: posX 500, ratio 50 and mapScale
                        // 0.5 give 500 / 50 * 100 * 0.5 = 500 pixels.
                        double posX = ((ap.getPosX() / scanSettings.getPx2centimeterRatio()) * 100);
                        double posY = ((ap.getPosY() / scanSettings.getPx2centimeterRatio()) * 100);
                        String ssid = ap.getSsid();
                        if (projection.isRotationEnabled() && (AppState.INSTANCE.getActivity().getRotationEnabled())) {
                            TileProjection translater = mapView.getCoordinateTranslater();
                            // With rotation on, the scaled point goes through the map's translater
                            // with the stored projection, so labels follow the rotated map. The
                            // downward offset is added after projection, so it stays vertical on
                            // screen.
                            double x8 = translater.projectX(projection, ((float) posX * mapScale), ((float) posY * mapScale));
                            double y8 = translater.projectY(projection, ((float) posX * mapScale), ((float) posY * mapScale));
                            float px = (float) x8;
                            float py = (float) y8 + bandOffset;
                            canvas.drawText(ssid, px, py, textPaint);
                        } else {
                            float px = ((float) posX * mapScale);
                            float py = ((float) posY * mapScale) + bandOffset;
                            canvas.drawText(ssid, px, py, textPaint);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        super.onDraw(canvas);
    }
}
