/*
 * Stand-in for ovh.plrapps:mapview (MapView library, not served): MapView, a view that shows a
 * tiled map (MapViewConfiguration), pans, flings and zooms it, places markers at map coordinates
 * (see api.MarkerApiKt), translates between map and pixel coordinates (getCoordinateTranslater:
 * app.tiles.TileProjection, the library's CoordinateTranslater) and reports pans, taps, scale and
 * state changes. Only the members the app calls or overrides.
 *
 * Children added with addView are laid out over the whole scaled map and scroll with it; markers
 * live in an inner layout kept above them.
 */
package ovh.plrapps.mapview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Scroller;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.tiles.TileProjection;
import ovh.plrapps.mapview.markers.MarkerTapListener;

public class MapView extends FrameLayout {

    public static final int STATE_IDLE = 0;
    public static final int STATE_DRAGGING = 1;
    public static final int STATE_FLINGING = 2;
    public static final int STATE_SCALING = 3;
    public static final int STATE_SLIDING = 4;

    private MapViewConfiguration configuration;
    private TileProjection coordinateTranslater;
    private float scale = 1f;
    private float minScale = 0f;
    private float maxScale = 2f;
    private int offsetX;
    private int offsetY;
    private boolean touchEventsEnabled = true;
    private boolean isDragging;
    private boolean isFlinging;
    private boolean isScaling;
    private boolean isSliding;
    private int state = STATE_IDLE;
    private int slideDuration = 400;
    private boolean scaleInitialized;

    private final Scroller scroller;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleGestureDetector;
    private final MarkerLayout markerLayout;
    private final List<ReferentialListener> referentialListeners = new ArrayList<>();
    private final List<PanEndListener> gestureListeners = new ArrayList<>();
    private MarkerTapListener markerTapListener;
    private final Paint tilePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final LruCache<String, Bitmap> tileCache = new LruCache<String, Bitmap>(48);

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
        setClipChildren(false);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureHandler());
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleHandler());
        markerLayout = new MarkerLayout(context);
        super.addView(markerLayout, -1, generateDefaultLayoutParams());
    }

    // ---- configuration and coordinates ----

    public void configure(MapViewConfiguration configuration) {
        this.configuration = configuration;
        this.maxScale = configuration.maxScale;
        this.minScale = configuration.minScale;
        this.coordinateTranslater = new TileProjection(configuration.fullWidth, configuration.fullHeight, 0.0, 0.0,
                configuration.fullWidth, configuration.fullHeight);
        tileCache.evictAll();
        scaleInitialized = false;
        requestLayout();
        invalidate();
    }

    /**
     * The map coordinates of its left, top, right and bottom edges (markers and the translater use
     * them).
     */
    public void defineBounds(double left, double top, double right, double bottom) {
        int w = configuration != null ? configuration.fullWidth : 0;
        int h = configuration != null ? configuration.fullHeight : 0;
        coordinateTranslater = new TileProjection(w, h, left, top, right, bottom);
        markerLayout.requestLayout();
    }

    public TileProjection getCoordinateTranslater() {
        return coordinateTranslater;
    }

    public MapViewConfiguration getConfiguration() {
        return configuration;
    }

    public float getScale() {
        return scale;
    }

    /**
     * Left/top margin of the map inside the view when the scaled map is smaller than the view.
     */
    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    private int getScaledWidth() {
        return configuration == null ? 0 : Math.round(configuration.fullWidth * scale);
    }

    private int getScaledHeight() {
        return configuration == null ? 0 : Math.round(configuration.fullHeight * scale);
    }

    private float computeMinScale() {
        if (configuration == null || getWidth() == 0 || getHeight() == 0
                || configuration.fullWidth == 0 || configuration.fullHeight == 0) {
            return minScale;
        }
        float sx = getWidth() / (float) configuration.fullWidth;
        float sy = getHeight() / (float) configuration.fullHeight;
        switch (configuration.minimumScaleMode) {
            case FILL:
                return Math.max(sx, sy);
            case FIT:
                return Math.min(sx, sy);
            default:
                return minScale;
        }
    }

    public void setScale(float newScale) {
        setScaleFromPosition(newScale, getWidth() / 2f, getHeight() / 2f);
    }

    /**
     * Changes the scale keeping the map point under (focusX, focusY) of the view in place.
     */
    public void setScaleFromPosition(float newScale, float focusX, float focusY) {
        float min = computeMinScale();
        float clamped = Math.max(min, Math.min(maxScale, newScale));
        if (clamped == scale) {
            return;
        }
        float oldScale = scale;
        float mapX = (getScrollX() + focusX - offsetX) / oldScale;
        float mapY = (getScrollY() + focusY - offsetY) / oldScale;
        scale = clamped;
        updateOffsets();
        int newScrollX = Math.round(mapX * scale + offsetX - focusX);
        int newScrollY = Math.round(mapY * scale + offsetY - focusY);
        requestLayout();
        scrollTo(newScrollX, newScrollY);
        onScaleChanged(scale, oldScale);
        notifyReferential();
        invalidate();
    }

    private void updateOffsets() {
        offsetX = Math.max(0, (getWidth() - getScaledWidth()) / 2);
        offsetY = Math.max(0, (getHeight() - getScaledHeight()) / 2);
    }

    /**
     * The view's centre (where the app's aim sits) reaches every point of the map: a scroll goes
     * from the map's left (top) edge at the centre to its right (bottom) edge at the centre.
     */
    @Override
    public void scrollTo(int x, int y) {
        int minX = offsetX - getWidth() / 2;
        int minY = offsetY - getHeight() / 2;
        super.scrollTo(Math.max(minX, Math.min(minX + getScaledWidth(), x)), Math.max(minY, Math.min(minY + getScaledHeight(), y)));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        for (PanEndListener listener : new ArrayList<>(gestureListeners)) {
            listener.onPanEnd(isSliding ? "isSliding" : "onScrollChanged");
        }
        notifyReferential();
    }

    /**
     * Scrolls so that the map point (x, y) in scaled pixels is at the centre of the view.
     */
    public void scrollToAndCenter(int x, int y) {
        scrollTo(x + offsetX - getWidth() / 2, y + offsetY - getHeight() / 2);
    }

    // ---- hooks a subclass may override ----

    /** Called after each change of scale. */
    public void onScaleChanged(float scale, float previousScale) {
    }

    /** Called when the gesture state changes (STATE_*). */
    public void onStateChanged(int state) {
    }

    /** Sees every touch first; false makes the map ignore it. */
    public boolean onTouchIntercept(MotionEvent event) {
        return true;
    }

    /** False stops panning by drag and fling. */
    public boolean canScroll() {
        return true;
    }

    /** Default: zooms in twice around the tapped point, or back to the smallest scale at the top. */
    public boolean onDoubleTap(MotionEvent event) {
        float target = scale * 2 > maxScale ? computeMinScale() : scale * 2;
        setScaleFromPosition(target, event.getX(), event.getY());
        return true;
    }

    /** A long press: on a marker the tap listener hears it. */
    public void onLongPress(MotionEvent event) {
        View marker = findMarkerAt(event.getX(), event.getY());
        if (marker != null && markerTapListener != null) {
            markerTapListener.onMarkerLongTap(marker, event.getX(), event.getY());
        }
    }

    /** A single tap: on a marker the tap listener hears it; the gesture listeners hear every tap. */
    public boolean onSingleTapConfirmed(MotionEvent event) {
        View marker = findMarkerAt(event.getX(), event.getY());
        if (marker != null && markerTapListener != null && !markerTapListener.isSurveyVisualization()) {
            markerTapListener.onMarkerTap(marker, (int) event.getX(), (int) event.getY());
            markerTapListener.onMarkerTap(marker, event.getX(), event.getY());
        }
        for (PanEndListener listener : new ArrayList<>(gestureListeners)) {
            listener.onCustomSingleTapUp(event);
        }
        return true;
    }

    // ---- listeners ----

    public void addReferentialListener(ReferentialListener listener) {
        if (listener != null && !referentialListeners.contains(listener)) {
            referentialListeners.add(listener);
        }
    }

    public void removeReferentialListener(ReferentialListener listener) {
        referentialListeners.remove(listener);
    }

    /**
     * A view drawn over the map: it hears scale/scroll changes when it is a ReferentialListener.
     * Adding it to the view tree is up to the caller (addView).
     */
    public void addOverlay(Object overlay) {
        if (overlay instanceof ReferentialListener) {
            addReferentialListener((ReferentialListener) overlay);
        }
    }

    public void addGestureListener(Object listener) {
        if (listener instanceof PanEndListener && !gestureListeners.contains(listener)) {
            gestureListeners.add((PanEndListener) listener);
        }
    }

    public void removeGestureListener(Object listener) {
        gestureListeners.remove(listener);
    }

    void setMarkerTapListener(MarkerTapListener listener) {
        this.markerTapListener = listener;
    }

    void notifyMarkerDelete() {
        for (PanEndListener listener : new ArrayList<>(gestureListeners)) {
            listener.onMarkerDelete();
        }
    }

    private void notifyReferential() {
        if (referentialListeners.isEmpty()) {
            return;
        }
        double cx = 0.5;
        double cy = 0.5;
        int w = getScaledWidth();
        int h = getScaledHeight();
        if (w > 0 && h > 0) {
            cx = (getScrollX() + getWidth() / 2f - offsetX) / (double) w;
            cy = (getScrollY() + getHeight() / 2f - offsetY) / (double) h;
        }
        // The data always carries rotation off and angle 0 because this stub never rotates the
        // map; the library reports the real angle when rotation is enabled in its configuration.
        ReferentialData data = new ReferentialData(false, 0f, scale, cx, cy);
        for (ReferentialListener listener : new ArrayList<>(referentialListeners)) {
            listener.onReferentialChanged(data);
        }
    }

    // ---- state ----

    public void setTouchEventsEnable(boolean enable) {
        this.touchEventsEnabled = enable;
    }

    public boolean getTouchEventsEnable() {
        return touchEventsEnabled;
    }

    public boolean isDragging() {
        return isDragging;
    }

    public boolean isFlinging() {
        return isFlinging;
    }

    public boolean isScaling() {
        return isScaling;
    }

    public boolean isSliding() {
        return isSliding;
    }

    private void setState(int newState) {
        if (state != newState) {
            state = newState;
            onStateChanged(newState);
        }
    }

    private void endGesture(String fromWhere) {
        if (!isDragging && !isFlinging && !isScaling && !isSliding) {
            setState(STATE_IDLE);
            for (PanEndListener listener : new ArrayList<>(gestureListeners)) {
                listener.onPanEnd(fromWhere);
            }
        }
    }

    // ---- animations ----

    public void setSlideDuration(int duration) {
        this.slideDuration = duration;
    }

    public void slideTo(int x, int y) {
        slideToCustomDuration(x, y, slideDuration);
    }

    /** Scrolls to (x, y) in duration ms. */
    public void slideToCustomDuration(int x, int y, int duration) {
        scroller.forceFinished(true);
        isSliding = true;
        setState(STATE_SLIDING);
        for (PanEndListener listener : new ArrayList<>(gestureListeners)) {
            listener.onSliding();
        }
        scroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), y - getScrollY(), duration);
        postInvalidateOnAnimation();
    }

    public void smoothScrollTo(int x, int y) {
        slideToCustomDuration(x, y, slideDuration);
    }

    /**
     * Animated zoom about the view centre: level 0 goes back to the smallest scale, any other
     * level multiplies the scale by it.
     */
    public void animateScale(int level, final AnimationListener listener) {
        final float from = scale;
        final float to = level == 0 ? computeMinScale() : scale * level;
        final long start = System.currentTimeMillis();
        isScaling = true;
        setState(STATE_SCALING);
        if (listener != null) {
            listener.onAnimationStart();
        }
        post(new Runnable() {
            @Override
            public void run() {
                float t = Math.min(1f, (System.currentTimeMillis() - start) / (float) Math.max(1, slideDuration));
                setScale(from + (to - from) * t);
                if (t < 1f) {
                    postOnAnimation(this);
                } else {
                    isScaling = false;
                    if (listener != null) {
                        listener.onAnimationEnd();
                    }
                    endGesture("onScaleEnd");
                }
            }
        });
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
        } else if (isFlinging || isSliding) {
            boolean wasFling = isFlinging;
            isFlinging = false;
            isSliding = false;
            endGesture(wasFling ? "onFlingEnd" : "onSlideEnd");
        }
    }

    // ---- touch ----

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Markers take their own touches (drag listeners); the map takes the rest.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEventsEnabled) {
            return false;
        }
        if (!onTouchIntercept(event)) {
            return false;
        }
        scaleGestureDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (isDragging) {
                isDragging = false;
                endGesture("onTouchUp");
            }
        }
        return true;
    }

    private class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            if (!scroller.isFinished()) {
                scroller.forceFinished(true);
                isFlinging = false;
                isSliding = false;
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (isScaling || !canScroll()) {
                return false;
            }
            if (!isDragging) {
                isDragging = true;
                setState(STATE_DRAGGING);
                for (PanEndListener listener : new ArrayList<>(gestureListeners)) {
                    listener.onPanBegin();
                }
            }
            scrollTo(Math.round(getScrollX() + distanceX), Math.round(getScrollY() + distanceY));
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (isScaling || !canScroll()) {
                return false;
            }
            int minX = offsetX - getWidth() / 2;
            int minY = offsetY - getHeight() / 2;
            isDragging = false;
            isFlinging = true;
            setState(STATE_FLINGING);
            scroller.fling(getScrollX(), getScrollY(), (int) -velocityX, (int) -velocityY, minX, minX + getScaledWidth(), minY, minY + getScaledHeight());
            postInvalidateOnAnimation();
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return MapView.this.onDoubleTap(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            MapView.this.onLongPress(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return MapView.this.onSingleTapConfirmed(e);
        }
    }

    private class ScaleHandler extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            isScaling = true;
            setState(STATE_SCALING);
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            setScaleFromPosition(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            isScaling = false;
            endGesture("onScaleEnd");
        }
    }

    // ---- layout and drawing ----

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float oldScale = scale;
        if (configuration != null && !scaleInitialized && w > 0 && h > 0) {
            scaleInitialized = true;
            float min = computeMinScale();
            scale = Math.max(min, Math.min(maxScale, configuration.startScale));
        } else if (configuration != null) {
            scale = Math.max(computeMinScale(), Math.min(maxScale, scale));
        }
        updateOffsets();
        scrollTo(getScrollX(), getScrollY());
        if (scale != oldScale) {
            // the layers hear the scale the view starts at, as they hear a change
            onScaleChanged(scale, oldScale);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        updateOffsets();
        int w = Math.max(getScaledWidth(), 1);
        int h = Math.max(getScaledHeight(), 1);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            child.layout(offsetX, offsetY, offsetX + w, offsetY + h);
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // Markers stay above every layer added later.
        if (child != markerLayout && markerLayout.getParent() == this) {
            markerLayout.bringToFront();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (configuration == null || configuration.tileStreamProvider == null) {
            return;
        }
        int tileSize = configuration.tileSize;
        float scaledTile = tileSize * scale;
        if (scaledTile <= 0) {
            return;
        }
        int cols = (configuration.fullWidth + tileSize - 1) / tileSize;
        int rows = (configuration.fullHeight + tileSize - 1) / tileSize;
        int firstCol = Math.max(0, (int) ((getScrollX() - offsetX) / scaledTile));
        int firstRow = Math.max(0, (int) ((getScrollY() - offsetY) / scaledTile));
        int lastCol = Math.min(cols - 1, (int) ((getScrollX() - offsetX + getWidth()) / scaledTile));
        int lastRow = Math.min(rows - 1, (int) ((getScrollY() - offsetY + getHeight()) / scaledTile));
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                // Each tile is decoded synchronously on the UI thread, always from level 0, and
                // the canvas is scaled to fit it. The library instead picks a level from the
                // current scale among its configured levels, loads tiles off the main thread, and
                // draws them once they arrive.
                Bitmap tile = getTile(row, col);
                canvas.save();
                canvas.translate(offsetX + col * scaledTile, offsetY + row * scaledTile);
                canvas.scale(scale, scale);
                if (tile != null) {
                    tilePaint.setColorFilter(configuration.tileOptions.colorFilterFor(0, row, col));
                    canvas.drawBitmap(tile, null, new Rect(0, 0, tile.getWidth(), tile.getHeight()), tilePaint);
                }
                if (configuration.heatMapVisualisation != null) {
                    configuration.heatMapVisualisation.showVisualisation(canvas, row, col, 1);
                }
                if (configuration.heatMapVisualization != null) {
                    configuration.heatMapVisualization.showVisualization(canvas, row, col, 1);
                }
                canvas.restore();
            }
        }
    }

    private Bitmap getTile(int row, int col) {
        String key = row + "/" + col;
        Bitmap cached = tileCache.get(key);
        if (cached != null) {
            return cached;
        }
        try (InputStream in = configuration.tileStreamProvider.openStream(0, row, col)) {
            if (in == null) {
                return null;
            }
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap != null) {
                tileCache.put(key, bitmap);
            }
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /** Drops the decoded tiles, so they are read again (e.g. after the map changed). */
    public void redrawTiles() {
        tileCache.evictAll();
        invalidate();
    }

    // ---- markers (used by api.MarkerApiKt) ----

    MarkerLayout getMarkerLayout() {
        return markerLayout;
    }

    private View findMarkerAt(float viewX, float viewY) {
        float x = viewX + getScrollX() - markerLayout.getLeft();
        float y = viewY + getScrollY() - markerLayout.getTop();
        for (int i = markerLayout.getChildCount() - 1; i >= 0; i--) {
            View child = markerLayout.getChildAt(i);
            if (child.getVisibility() == VISIBLE && x >= child.getLeft() && x < child.getRight()
                    && y >= child.getTop() && y < child.getBottom()) {
                return child;
            }
        }
        return null;
    }

    /** Pixel position (scaled, inside the map) of map coordinate x. */
    int toScaledPixelX(double x) {
        return coordinateTranslater == null ? 0 : coordinateTranslater.xToTileCell(x, scale);
    }

    int toScaledPixelY(double y) {
        return coordinateTranslater == null ? 0 : coordinateTranslater.yToTileCell(y, scale);
    }

    static class MarkerParams extends FrameLayout.LayoutParams {
        double x;
        double y;
        float relativeAnchorLeft;
        float relativeAnchorTop;
        float absoluteAnchorLeft;
        float absoluteAnchorTop;
        String tag;

        MarkerParams() {
            super(WRAP_CONTENT, WRAP_CONTENT);
        }
    }

    class MarkerLayout extends ViewGroup {
        MarkerLayout(Context context) {
            super(context);
            setClipChildren(false);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (!(child.getLayoutParams() instanceof MarkerParams)) {
                    continue;
                }
                if (child.getMeasuredWidth() == 0 && child.getMeasuredHeight() == 0) {
                    child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                }
                MarkerParams p = (MarkerParams) child.getLayoutParams();
                int w = child.getMeasuredWidth();
                int h = child.getMeasuredHeight();
                int left = Math.round(toScaledPixelX(p.x) + p.relativeAnchorLeft * w + p.absoluteAnchorLeft);
                int top = Math.round(toScaledPixelY(p.y) + p.relativeAnchorTop * h + p.absoluteAnchorTop);
                child.layout(left, top, left + w, top + h);
            }
        }
    }
}
