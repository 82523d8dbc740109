/*
 * Draws access point SSID labels over the map, each stacked below its marker by the AP's level.
 * setDataSource must run before drawing, since onDraw reads settings and the viewport.
 * updateMarkerHeight pulls the current AP list from the map fragment and measures the marker icon,
 * and that height sets the label offsets. setScale and setProjector store values and trigger
 * redraws. A label's position is the AP position as a percentage of the map size times scale,
 * passed through the coordinate translator when projection is on.
 */
package app.map.labels;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.menu.mapview.MapViewFragment;

import app.graphics.ViewCapture;
import app.map.data.MapData;
import app.map.view.MapListener;
import app.map.view.MapViewport;
import app.map.view.Orientation;
import app.resources.ColorIds;

import java.util.List;

public class MapLabelView extends View implements MapListener {


    /**
     * Pixel height of the current marker icon, or 0 when the icon fails to load; iconSize and
     * labelSpacing derive from it.
     */
    float markerHeight;
    Paint textPaint = new Paint();
    Paint strokePaint = new Paint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

    /**
     * Recomputed in dp on every draw from markerHeight and the marker size setting.
     */
    float iconSize;

    float labelSpacing;

    /**
     * Multiplies percentage positions into pixels; for example, x=250 on a map size of 1000 is
     * 25%, which at scale 40 becomes 1000 px.
     */
    private float scale;

    private Context context;

    private MapData settings;

    /**
     * Taken from the map fragment's list, refreshed only by updateMarkerHeight.
     */
    private List accessPoints;
    private Orientation projector;
    private MapViewport mapView;

    private float textSize;

    public MapLabelView(Context context) {
        super(context);
        this.context = context;
        setWillNotDraw(false);
        // 12 dp converted to pixels for the screen density, and shared by both paints.
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(ContextCompat.getColor(context, ColorIds.labelText));
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setLinearText(true);
        textPaint.setSubpixelText(true);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);


        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(ContextCompat.getColor(context, ColorIds.labelStroke));
        strokePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        strokePaint.setLinearText(true);
        strokePaint.setSubpixelText(true);
        strokePaint.setTextAlign(Paint.Align.CENTER);

        textPaint.setTextSize(textSize);
        textPaint.setShadowLayer(3.0f, 0.5f, 0.5f, Color.BLACK);
        strokePaint.setTextSize(textSize);
    }


    /**
     * Takes the viewport's visible centre (scroll plus half size, minus offset) and passes it
     * through the coordinate translator at the current scale, in both directions.
     */
    private Point getCenter() {
        float xctl = this.mapView.getScrollX() + this.mapView.getWidth() / 2.0F - this.mapView.getOffsetX();
        float yctl = this.mapView.getScrollY() + this.mapView.getHeight() / 2.0F - this.mapView.getOffsetY();
        a2.a_2 ctl = this.mapView.getCoordinateTranslater();
        double cxori = ctl.i(xctl, this.mapView.getScale());
        double cyori = ctl.j(yctl, this.mapView.getScale());
        int cxtl = ctl.k(cxori, this.mapView.getScale());
        int cytl = ctl.m(cyori, this.mapView.getScale());
        return new Point(cxtl, cytl);
    }

    public void setScale(float scale) {
        this.scale = scale;
        invalidate();
    }


    public void setDataSource(MapData settings, MapViewport mapView) {
        this.settings = settings;
        this.mapView = mapView;
    }


    /**
     * Loads the marker bitmap only to read its height, then recycles it. A height of 0 collapses
     * all labels to the same offset above the level term.
     */
    public void updateMarkerHeight() {
        MapViewFragment f = AppState.INSTANCE.getActivity().getMapViewFragment();
        if (f != null) this.accessPoints = f.getAccessPoints();

        MarkersSizeType currentSize = AppState.INSTANCE.getSettings().getMarkersSizeType();
        Bitmap bmpTemplate = ViewCapture.loadBitmap(getContext(),currentSize.getIconId());
        this.markerHeight = bmpTemplate != null ? bmpTemplate.getHeight() : 0;
        if (bmpTemplate != null) bmpTemplate.recycle();
    }


    /**
     * The projector is always stored, but a redraw is requested only in projection mode.
     */
    @Override
    public void setProjector(Orientation projector) {
        this.projector = projector;
        if (!AppState.INSTANCE.getActivity().isProjectionMode()) return;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // settings must be set through setDataSource first; an unloaded map gets only the default
        // drawing.
        if (!this.settings.isLoaded()) {
            super.onDraw(canvas);
            return;
        }

        try {
            // Returning inside the try also skips super.onDraw while drawing is paused.
            if (AppState.INSTANCE.getActivity().isDrawingPaused()) return;
            if (projector.isEnabled() && AppState.INSTANCE.getActivity().isProjectionMode()) {
                canvas.getWidth();
                projector.getHorizon();
                canvas.getHeight();
                projector.getVerticalOffset();
                projector.getPitch();
            }

            // For example, a markerHeight of 76 dp gives iconSize 40 and labelSpacing about 26.7.
            // SMALL raises these to about 42.1 and 33.3; MEDIUM changes only iconSize, to about
            // 42.1.
            iconSize = MiscUtils.pxToDp(this.markerHeight) / 1.9f;

            labelSpacing = (MiscUtils.pxToDp(this.markerHeight) / 1.9f) / 1.5f;

            if (AppState.INSTANCE.getSettings().getMarkersSizeType() == MarkersSizeType.SMALL) {
                iconSize = iconSize / 0.95f;
                labelSpacing = (MiscUtils.pxToDp(this.markerHeight) / 1.9f) / 1.2f;
            } else if (AppState.INSTANCE.getSettings().getMarkersSizeType() == MarkersSizeType.MEDIUM) {
                iconSize = iconSize / 0.95f;
            }

            //Paint with shadow
            if (this.settings.isLoaded() && AppState.INSTANCE.getSettings().getVisAPTitles() == 1 && this.accessPoints != null) {

                strokePaint.setStrokeWidth(1.0f * 1);

                for (Object O : this.accessPoints) {
                    AccessPoint result = (AccessPoint) O;
                    // Vertical pixel offset below the AP point: icon size plus level rows. With
                    // iconSize 40 dp, spacing 26.7 dp and level 2, it is about 93.3 dp.
                    float backgroundPixelY = MiscUtils.dpToPx(iconSize) + MiscUtils.dpToPx(labelSpacing) * (float) result.getLevel();

                    double xCenterScreenPercent = result.getPositionX() / (double) this.settings.getMapSize() * 100.0D;
                    double yCenterScreenPercent = result.getPositionY() / (double) this.settings.getMapSize() * 100.0D;
                    String label = result.getSsid();

                    if (projector.isEnabled() && AppState.INSTANCE.getActivity().isProjectionMode()) {

                        a2.a_2 ctl = this.mapView.getCoordinateTranslater();

                        float cxti = (float) xCenterScreenPercent * this.scale;
                        float cyti = (float) yCenterScreenPercent * this.scale;

                        // In projection mode the translator maps both coordinates through the
                        // projector, and the level offset is added to the projected y only.
                        double x = ctl.e(this.projector, cxti, cyti);
                        float y = backgroundPixelY + (float) ctl.f(this.projector, (cxti), (cyti));

                        canvas.drawText(label, (float) x, y, textPaint);
                    } else {
                        float x = (float) xCenterScreenPercent * this.scale;
                        float y = backgroundPixelY + (float) yCenterScreenPercent * this.scale;


                        canvas.drawText(label, x, y, textPaint);
                    }


                }
            }
        } catch (Exception e) {
            // A failed label draw is logged rather than thrown, so super.onDraw below still runs.
            Log.e("MapLabelView", "Failed to draw access point labels", e);
        }


        super.onDraw(canvas);
    }
}
