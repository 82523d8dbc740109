/*
 * Abstract base for heat-map drawers: subclasses supply two canvas overloads, one given map size
 * and zoom, one given paint, source rect, size and center Y.
 */
package ovh.plrapps.mapview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public abstract class HeatMapVisualisation {

    public abstract void showVisualisation(Canvas canvas, int mapWidth, int mapHeight, int zoomLvl);

    public abstract void showVisualisation(Canvas canvas, Paint myPaint, Rect src, int width, int height, float centerY);

    public HeatMapVisualisation(Context context) {
        this(context, null);
    }
    public HeatMapVisualisation(Context context, Object rootViewFromMapView) {
    }

}
