package com.lansatec.netspot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.lansatec.netspot.core.map.Map;

/**
 * Square drawn at the aim (the frame's centre) during calibration of a survey: the area one
 * measurement covers. The pages of the calibration pager pick its size (getSize: 5, 10, 20 or 40
 * metres a side); the square is drawn at that size in map pixels, using the map's centimetres per
 * pixel, times the map scale.
 */
public class CalibrationRectangleView extends View {

    /** Side of the area for each page of the calibration pager, in metres. */
    private static final float[] SIZES_M = {5f, 10f, 20f, 40f};
    /** Side of the area used for a new survey, in centimetres (5 m). */
    private static final int DEFAULT_AREA_CM = 500;

    private Map map;
    private float scale = 1f;
    private int sizeIndex = 0;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CalibrationRectangleView(Context context) {
        super(context);
        setWillNotDraw(false);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.argb(48, 2, 122, 255));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.argb(200, 2, 122, 255));
        strokePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The radius (in map pixels) of the default measurement area for a map calibrated at
     * unitsPerPixel centimetres a pixel, at most the map's width.
     */
    public static int calculateRadius(int layoutWidthPx, float unitsPerPixel) {
        if (unitsPerPixel <= 0) {
            return DEFAULT_AREA_CM;
        }
        int radius = Math.round(DEFAULT_AREA_CM / unitsPerPixel);
        if (layoutWidthPx > 0) {
            radius = Math.min(radius, layoutWidthPx);
        }
        return Math.max(radius, 1);
    }

    public void setModel(Map map) {
        this.map = map;
        invalidate();
    }

    public void setScale(float scale) {
        this.scale = scale;
        invalidate();
    }

    /** Picks the area size of the given pager page (0..3). */
    public void setRadius(int index) {
        this.sizeIndex = Math.max(0, Math.min(SIZES_M.length - 1, index));
        invalidate();
    }

    /** Side of the selected area in centimetres. */
    public int getRadius() {
        return Math.round(getSize(sizeIndex) * 100f);
    }

    /** Side of the area of page index, in metres. */
    public float getSize(int index) {
        if (index < 0 || index >= SIZES_M.length) {
            return SIZES_M[0];
        }
        return SIZES_M[index];
    }

    /** The map's stored calibration radius (100 for planning maps). */
    public int getMode() {
        return map != null ? map.getRadius() : 100;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (map == null || map.getPx2centimeterRatio() <= 0) {
            return;
        }
        float side = getRadius() / map.getPx2centimeterRatio() * scale;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        canvas.drawRect(cx - side / 2, cy - side / 2, cx + side / 2, cy + side / 2, fillPaint);
        canvas.drawRect(cx - side / 2, cy - side / 2, cx + side / 2, cy + side / 2, strokePaint);
    }
}
