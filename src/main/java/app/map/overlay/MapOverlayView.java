/*
 * View that paints the map's visualization, either as a plain scaled drawable over the superclass
 * content or as layered map drawing beneath it, with optional rotation, white or grey backgrounds
 * and clipping to the visualization's outer path. setMap must come before setOverlay, whose bitmap
 * scaling needs the map's pixel size, and before any draw, since onDraw reads the map
 * unconditionally. Scale and rotation arrive through setScale and onResult, which invalidate the
 * view so onDraw picks them up; onResult does so only when rotation is enabled.
 */
package app.map.overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;

import app.gesture.ResultCallback;
import ovh.plrapps.mapview.ReferentialData;
import com.lansatec.netspot.core.map.Map;
import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.AppState;

/**
 * Map overlay view that draws the map drawable, optionally rotated and clipped to the map boundary.
 */

@SuppressLint("ViewConstructor")
public class MapOverlayView extends View implements ResultCallback {
    BitmapShader shader;
    Paint shaderPaint;
    Paint clearPaint;
    /**
     * Read once when the view is built, like useMapClip; a later change in the activity does not
     * reach this instance.
     */
    boolean skipClip = AppState.INSTANCE.getActivity().isSkipMapClip();
    Rect overlayBounds;
    private Drawable overlayDrawable;
    private ReferentialData rotation;
    private Map mapData;
    private Context context;
    private boolean useMapClip;
    private Bitmap bitmap = null;
    private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint outlinePaint = new Paint();

    /**
     * Applied to the canvas in both drawing modes, so overlay and layer coordinates are in
     * unscaled map pixels.
     */
    private float scale;

    public MapOverlayView(Context context) {
        super(context);
        shaderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        useMapClip = AppState.INSTANCE.getActivity().isUseMapClip();
        this.context = context;
        setWillNotDraw(false);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setColor(MiscUtils.getThemeColor(2130968885));
        borderPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        borderPaint.setColor(MiscUtils.getThemeColor(2130968826));
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(1);
        outlinePaint.setColor(Color.RED);
    }

    public void refresh() {
        invalidate();
    }

    public void setScale(float scale) {
            this.scale = scale;
        invalidate();
    }

    @Override
    public void onResult(ReferentialData rotation) {
        this.rotation = rotation;
        if (!AppState.INSTANCE.getActivity().getRotationEnabled())
            return;

        invalidate();
    }

    public void setOverlay(Drawable overlay, Bitmap bitmap) {
        this.bitmap = bitmap;
        // Without a map the bitmap is kept but no shader is built, leaving shaderPaint with
        // whatever shader it had before.
        if (bitmap != null && mapData != null) {
            // Only the width is compared; for example a 500-pixel-wide bitmap on a 1000 by 800 map
            // is scaled to 1000 by 800.
            if (bitmap.getWidth() != mapData.getWidthPx()) {
                this.bitmap = Bitmap.createScaledBitmap(bitmap, mapData.getWidthPx(), mapData.getHeightPx(), true);
            }
            // CLAMP shading maps bitmap pixels to canvas coordinates, so drawing the outer path
            // with shaderPaint fills it with the matching part of the bitmap.
            shader = new BitmapShader(this.bitmap, Shader.TileMode.CLAMP,  Shader.TileMode.CLAMP);
            shaderPaint.setFilterBitmap(true);
            shaderPaint.setShader(shader);
        }

        overlayDrawable = overlay;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Plain mode draws the drawable above the superclass content; layered mode draws the map
        // first and the superclass content on top.
        if (mapData.checkStoredShowVisualization() && (overlayDrawable != null || bitmap != null)) {
            if (AppState.INSTANCE.getActivity().isPlainOverlayMode()) {
                super.onDraw(canvas);
                drawOverlayDrawable(canvas);
            } else {
                drawMapLayers(canvas);
                super.onDraw(canvas);
            }
        } else {
            super.onDraw(canvas);
        }
    }

    private void drawOverlayDrawable(Canvas canvas) {
        if (overlayDrawable != null) {
            try {
                canvas.save();
                canvas.scale(scale, scale);
                overlayDrawable.setBounds(overlayBounds);
                overlayDrawable.draw(canvas);
                canvas.restore();
            } catch (Exception ignored) {}
        }

    }

    private void drawMapLayers(Canvas canvas) {
        // Restoring to this count in the finally block also unwinds the inner saves and any path
        // clip left in place, even when drawing throws.
        int saveCount = canvas.save();
        try {
            if (rotation.isRotationEnabled() && AppState.INSTANCE.getActivity().getRotationEnabled()) {
                canvas.rotate(
                        rotation.getAngle(), (float) (canvas.getWidth() * rotation.getCenterX()), (float) (canvas.getHeight() * rotation.getCenterY()));
            }
            canvas.save();
            canvas.scale(scale, scale);
            Rect rect;
            // The map offset applies only when an outer path exists; otherwise the drawable starts
            // at the origin.
            int l = (mapData.getVisualizationOuterPath() != null) ? (int) mapData.getOffset().getX() : 0;
            int t = (mapData.getVisualizationOuterPath() != null) ? (int) mapData.getOffset().getY() : 0;
            if (AppState.INSTANCE.getActivity().isOffsetBoundsEnabled()) {
                float w = Math.abs(l) + mapData.getWidthPx();
                float h = Math.abs(t) + mapData.getHeightPx();
                int left = l < 0 ? l : 0;
                int top = t < 0 ? t : 0;
                // Negative offsets push the left or top edge out while the far edge stays at the
                // map size; positive ones lengthen the far edge. Example: offset (-30, 20) on a
                // 1000 by 800 map gives w 1030, h 820 and the rect (-30, 0, 1000, 820).
                rect = new Rect(left, top, (int) w + (l < 0 ? l : 0), (int) h + (t < 0 ? t : 0));
            } else {
                float w = mapData.getWidthPx();
                float h = mapData.getHeightPx();
                rect = new Rect(0, 0, (int) w, (int) h);
            }
            if ((mapData.getVisualizationOuterPath() != null)) {
                Path path = mapData.getVisualizationOuterPath();
                if (path != null) {
                    float w = mapData.getWidthPx();
                    float h = mapData.getHeightPx();
                    Path boundsPath = new Path();
                    boundsPath.moveTo(0, 0);
                    boundsPath.lineTo(w, 0);
                    boundsPath.lineTo(w, h);
                    boundsPath.lineTo(0, h);
                    boundsPath.lineTo(0, 0);
                    boundsPath.close();

                    // The clip to the map rectangle stays for the rest of this branch, so the
                    // white background and grey-out never paint outside the map.
                    if (useMapClip) {
                        canvas.clipPath(boundsPath);

                        if (AppState.INSTANCE.getSettings().getVisUnderlyingMap() == 0) {
                            canvas.drawColor(Color.WHITE);
                        }

                        // clipOutPath is wrapped in save and restore so it limits only the
                        // grey-out; the shader draw that follows fills the path itself.
                        canvas.save();
                        canvas.clipOutPath(path);
                        if (AppState.INSTANCE.getSettings().getVisGreyOut() == 1) {
                            canvas.drawColor(MiscUtils.getThemeColor(2130968885));
                        }
                        canvas.restore();
                        canvas.drawPath(path, shaderPaint);

                    } else {
                        // The area inside the map but outside the path gets the fill paint, then
                        // the drawable is limited to the path unless skipClip is set.
                        if (overlayDrawable != null) {
                            canvas.save();
                            canvas.clipPath(boundsPath);
                            canvas.clipPath(path, Region.Op.DIFFERENCE);
                            canvas.drawPaint(fillPaint);
                            canvas.restore();
                            path.setFillType(Path.FillType.WINDING);

                            // This clip stays until the canvas is restored at the end of this
                            // method.
                            if (!skipClip)
                                canvas.clipPath(path);
                            overlayDrawable.setBounds(rect);
                            overlayDrawable.draw(canvas);
                        }
                    }
                }
            } else {
                if (overlayDrawable != null) {
                    // With no outer path, the whole map rectangle gets a white background when the
                    // underlying-map setting is 0, then the drawable covers the rect.
                    if (AppState.INSTANCE.getSettings().getVisUnderlyingMap() == 0) {
                        Paint clearPaint = new Paint();
                        clearPaint.setColor(Color.WHITE);
                        canvas.drawRect(0, 0, mapData.getWidthPx(), mapData.getHeightPx(), clearPaint);
                    }
                    overlayDrawable.setBounds(rect);
                    overlayDrawable.draw(canvas);
                }
            }

        } catch (Exception e) {} finally {
            canvas.restoreToCount(saveCount);
        }
    }

    public void setMap(Map mapData) {
        this.mapData = mapData;
    }
}
