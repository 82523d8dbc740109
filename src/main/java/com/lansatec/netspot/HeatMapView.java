package com.lansatec.netspot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.View;

import com.lansatec.netspot.core.map.Map;
import com.lansatec.netspot.menu.mapview.FrameLayoutMapView;
import com.lansatec.netspot.menu.mapview.MapViewExtended;

import java.util.Locale;

/**
 * Layer of the survey map frame that shows where the screen centre (the aim) lies on a planning
 * map: its position in metres (or feet, by the units setting), as MapViewExtended reports it on
 * every scroll. Nothing is shown while no position is known (no planning model yet).
 */
public class HeatMapView extends View {

    private Map map;
    private MapViewExtended mapView;
    private FrameLayoutMapView rootView;
    private float scale = 1f;
    private PointF center;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public HeatMapView(Context context) {
        super(context);
        setWillNotDraw(false);
        float density = context.getResources().getDisplayMetrics().density;
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(12 * density);
        backgroundPaint.setColor(Color.argb(160, 0, 0, 0));
    }

    public void setData(Map map, MapViewExtended mapView) {
        this.map = map;
        this.mapView = mapView;
        invalidate();
    }

    public void setRootView(FrameLayoutMapView rootView) {
        this.rootView = rootView;
    }

    public void setScale(float scale) {
        this.scale = scale;
        invalidate();
    }

    public float getScale() {
        return scale;
    }

    /** The screen centre in metres/feet from the map's top left corner; null when unknown. */
    public void updateCenter(PointF center) {
        this.center = center;
        invalidate();
    }

    public PointF getCenter() {
        return center;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (center == null || map == null || map.isSurvey()) {
            return;
        }
        String unit = AppState.INSTANCE.getSettings().getMorF() == 0 ? "m" : "ft";
        String text = String.format(Locale.US, "%.1f, %.1f %s", center.x, center.y, unit);
        float density = getResources().getDisplayMetrics().density;
        float padding = 4 * density;
        float width = textPaint.measureText(text);
        float height = textPaint.getTextSize();
        float left = padding;
        float bottom = getHeight() - padding;
        canvas.drawRect(left, bottom - height - 2 * padding, left + width + 2 * padding, bottom, backgroundPaint);
        canvas.drawText(text, left + padding, bottom - padding - textPaint.descent(), textPaint);
    }
}
