package ovh.plrapps.mapview.view;

import android.content.Context;
import android.graphics.Canvas;

/**
 * This class is the base for heat map visualization options.
 */
public abstract class HeatMapVisualization {
    /**
     * Neither constructor keeps context, so subclasses must store any Context they need
     * themselves.
     */
    public HeatMapVisualization(Context context) {
        this(context, null);
    }

    public HeatMapVisualization(Context context, Object someParams) {
        // Extra parameters are currently ignored.
    }

    /**
     * Draws an entry.
     *
     * @param x      the x coordinate where to draw the point corresponding to the entry.
     * @param y      the y coordinate where to draw the point corresponding to the entry.
     */
    public abstract void showVisualization(Canvas canvas, int x, int y, int level);
}
