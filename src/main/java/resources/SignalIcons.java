package resources;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import app.map.markers.SignalMetric;

/**
 * Legend bitmaps of the heat-map colour ramps shown on the visualization screen: ramp 1 runs blue,
 * cyan, green, yellow, orange, red; ramp 2 red, yellow, green; ramp 3 blue to red (the stops of
 * HeatmapOverlay.getColorRamp). NOISE runs the ramp backwards.
 */
public final class SignalIcons {
    private static final int WIDTH = 256;
    private static final int HEIGHT = 18;

    private SignalIcons() {
    }

    static int[] rampColors(int rampType, SignalMetric metric) {
        int[] colors;
        switch (rampType) {
            case 1:
                colors = new int[]{Color.argb(255, 30, 52, 255), Color.argb(255, 21, 151, 252), Color.argb(255, 2, 202, 202),
                        Color.argb(255, 21, 216, 28), Color.argb(255, 255, 204, 0), Color.argb(255, 255, 149, 0), Color.argb(255, 255, 59, 48)};
                break;
            case 2:
                colors = new int[]{Color.argb(255, 255, 59, 48), Color.argb(255, 255, 204, 0), Color.argb(255, 21, 216, 28)};
                break;
            case 3:
                colors = new int[]{Color.argb(255, 30, 52, 255), Color.argb(255, 21, 151, 252), Color.argb(255, 255, 59, 48)};
                break;
            default:
                colors = new int[]{Color.TRANSPARENT, Color.TRANSPARENT};
        }
        if (metric == SignalMetric.NOISE) {
            for (int i = 0, j = colors.length - 1; i < j; i++, j--) {
                int swap = colors[i];
                colors[i] = colors[j];
                colors[j] = swap;
            }
        }
        return colors;
    }

    /** A horizontal gradient of the ramp with a thin grey border. */
    public static Bitmap getGradientBitmap(int rampType, SignalMetric metric) {
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint fill = new Paint();
        fill.setShader(new LinearGradient(0, 0, WIDTH, 0, rampColors(rampType, metric), null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, WIDTH, HEIGHT, fill);
        Paint border = new Paint();
        border.setStyle(Paint.Style.STROKE);
        border.setColor(Color.GRAY);
        border.setStrokeWidth(1);
        canvas.drawRect(0, 0, WIDTH - 1, HEIGHT - 1, border);
        return bitmap;
    }
}
