/*
 * Creates every layer of the map screen in its constructor and stacks them in the order they are
 * added, so later children draw above earlier ones. The full-size layers come first, then the
 * distance indicator at the top centre, the aim images at the centre, a value label at the bottom
 * and the scan time at the top end; a view inserted at index 0 sits beneath all of them.
 * setMapView binds a map view: it moves the shared scale listener from the old view to the new one
 * and wires the triangulation layer to it. Changed layouts and scale changes go to the
 * LockViewListener, and touches on the position marker go to the PositionTouchListener. The
 * remaining members hand out the child views or set their visibility, icon or drawable level.
 */
package com.lansatec.netspot.menu.mapview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansatec.netspot.CalibrationRectangleView;
import com.lansatec.netspot.HeatMapView;
import com.lansatec.netspot.core.map.Map;
import com.lansatec.netspot.menu.mapview.components.CalibrationOverlay;
import com.lansatec.netspot.menu.mapview.components.IndicatorOverlay;

import com.lansatec.netspot.HeatMapOverlayView;

/**
 * The frame around the survey map (fragment_map, id mapFrame): holds the map view
 * (MapViewExtended, added by MapViewFragment.attachMapView at index 0) and the views drawn over it:
 * calibration overlay and rectangle, heat-map and triangulation layers, distance indicator, the
 * aim images at the centre (aim, "man", hint, bubble), the position and centre markers, a value
 * label and the scan time.
 */
public class FrameLayoutMapView extends FrameLayout {

    /** Touches on the position marker. */
    public interface PositionTouchListener {
        /**
         * From the position marker, action is always "positionTouch" and payload is the masked
         * touch action as decimal text, for example "0" for ACTION_DOWN and "1" for ACTION_UP.
         */
        void onMapMessage(String action, String payload);
    }

    /** Layout and scale changes of the frame and its map view. */
    public interface LockViewListener {
        void onLayoutChanged();

        /**
         * The scale arrives as the float from MapViewExtended.ScaleListener, widened to double.
         */
        void onMapScaleChanged(double scale);
    }

    /**
     * Null until setMapView is called; getPanEndStatus treats null as a map at rest.
     */
    private MapViewExtended mapView;
    /**
     * Only stored and returned here; setting it redraws nothing.
     */
    private Map map;
    private PositionTouchListener positionTouchListener;
    private LockViewListener lockViewListener;

    private final CalibrationOverlay calibrationOverlay;
    private final ImageView aimImageView;
    private final ImageView aimImageViewMan;
    private final ImageView aimImageHint;
    private final ImageView aimImageBubble;
    private final HeatMapView heatMapView;
    private final View visualizationView;
    private final CalibrationRectangleView calibrationRectangleView;
    private final HeatMapOverlayView triangulationView;
    private final IndicatorOverlay distanceIndicator;
    private final ImageView positionMarker;
    private final ImageView centerMarker;
    private final TextView label;
    private final TextView scanTimeView;

    /**
     * One listener instance is kept in a field so that setMapView can remove exactly this object
     * from the old map view; a fresh anonymous listener on each call could not be removed later.
     */
    private final MapViewExtended.ScaleListener scaleListener = new MapViewExtended.ScaleListener() {
        @Override
        public void onScale(float scale) {
            // Scale changes that arrive before setLockViewListener, or after it was given null,
            // are dropped.
            if (lockViewListener != null) {
                lockViewListener.onMapScaleChanged(scale);
            }
        }
    };

    public FrameLayoutMapView(Context context) {
        this(context, null);
    }

    public FrameLayoutMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        heatMapView = new HeatMapView(context);
        addView(heatMapView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        visualizationView = new View(context);
        addView(visualizationView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The triangulation layer starts hidden and gets its map view only in setMapView.
        triangulationView = new HeatMapOverlayView(context);
        triangulationView.setVisibility(GONE);
        addView(triangulationView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        calibrationRectangleView = new CalibrationRectangleView(context);
        calibrationRectangleView.setVisibility(GONE);
        addView(calibrationRectangleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The overlay is added after the calibration rectangle, so it draws above it; both start
        // hidden.
        calibrationOverlay = new CalibrationOverlay(context, null);
        calibrationOverlay.setVisibility(GONE);
        addView(calibrationOverlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        distanceIndicator = new IndicatorOverlay(context, null);
        // Unlike the other overlays, the distance indicator is not set to GONE, so it starts
        // visible.
        addView(distanceIndicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));

        // The four aim images share the centre. aimImageView is added last, so it draws above the
        // man, hint and bubble images, and it is the only one that starts visible.
        aimImageBubble = new ImageView(context);
        aimImageBubble.setVisibility(GONE);
        addView(aimImageBubble, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        aimImageHint = new ImageView(context);
        aimImageHint.setVisibility(GONE);
        addView(aimImageHint, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        aimImageViewMan = new ImageView(context);
        aimImageViewMan.setVisibility(GONE);
        addView(aimImageViewMan, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        aimImageView = new ImageView(context);
        addView(aimImageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // Placed on the map by MapViewFragment (MarkerApiKt.addMarker), not in this frame.
        positionMarker = new ImageView(context);
        // Returns false, so the touch is not consumed and the marker's own onTouchEvent still runs
        // after the listener is told.
        positionMarker.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (positionTouchListener != null) {
                    positionTouchListener.onMapMessage("positionTouch", String.valueOf(event.getActionMasked()));
                }
                return false;
            }
        });
        // Gets no listener, no drawable and no parent here; the caller places and configures it.
        centerMarker = new ImageView(context);

        label = new TextView(context);
        label.setVisibility(GONE);
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        scanTimeView = new TextView(context);
        scanTimeView.setVisibility(GONE);
        addView(scanTimeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The children are laid out before the listener runs, so it sees their new bounds.
        super.onLayout(changed, left, top, right, bottom);
        // changed is false when a layout pass keeps the same bounds, so the listener hears only
        // real size or position changes.
        if (changed && lockViewListener != null) {
            lockViewListener.onLayoutChanged();
        }
    }

    public void setPositionTouchListener(PositionTouchListener listener) {
        this.positionTouchListener = listener;
    }

    public void setLockViewListener(LockViewListener listener) {
        this.lockViewListener = listener;
    }

    /**
     * The map view shown in this frame; the layers follow its scale.
     */
    public void setMapView(MapViewExtended mapView) {
        // The old map view is detached first so that it no longer forwards its scale changes to
        // this frame.
        if (this.mapView != null) {
            this.mapView.removeScaleListener(scaleListener);
        }
        this.mapView = mapView;
        // Passing null only detaches the scale listener and leaves the frame with no map view.
        if (mapView != null) {
            mapView.addScaleListener(scaleListener);
            triangulationView.setMapView(mapView);
            mapView.addReferentialListener(triangulationView);
        }
    }

    public MapViewExtended getMapView() {
        return mapView;
    }

    public void setMap(Map map) {
        this.map = map;
    }

    public Map getMap() {
        return map;
    }

    /** True while the map is not being dragged, flung, scaled or slid. */
    public boolean getPanEndStatus() {
        // Any one of the four motions counts as panning; for example, a map view that is flinging
        // but not dragging gives false.
        return mapView == null || (!mapView.isDragging() && !mapView.isFlinging() && !mapView.isScaling() && !mapView.isSliding());
    }

    public CalibrationOverlay getCalibrationOverlay() {
        return calibrationOverlay;
    }

    public int getCalibrationOverlayVisibility() {
        return calibrationOverlay.getVisibility();
    }

    public void setCalibrationOverlayVisibility(int visibility) {
        calibrationOverlay.setVisibility(visibility);
    }

    public ImageView getAimImageView() {
        return aimImageView;
    }

    public ImageView getAimImageViewMan() {
        return aimImageViewMan;
    }

    public void setAimImageViewIcon(int drawableId) {
        // Context.getDrawable throws Resources.NotFoundException for an id with no drawable.
        Drawable drawable = getContext().getDrawable(drawableId);
        aimImageView.setImageDrawable(drawable);
    }

    public void setAimImageViewVisible(int visibility) {
        aimImageView.setVisibility(visibility);
    }

    public void setAimImageViewManVisible(int visibility) {
        aimImageViewMan.setVisibility(visibility);
    }

    /** The "man" image's state (its drawable level): 0 standing, 1 walking. */
    public void setAimImageManMode(int mode) {
        aimImageViewMan.setImageLevel(mode);
    }

    public void setAimImageHintVisible(int visibility) {
        aimImageHint.setVisibility(visibility);
    }

    /** Which hint shows at the aim (its drawable level: 1, 2 or 3). */
    public void setAimImageHintMode(int mode) {
        aimImageHint.setImageLevel(mode);
    }

    public void setAimImageBubleVisible(int visibility) {
        aimImageBubble.setVisibility(visibility);
    }

    public HeatMapView getHeatMapView() {
        return heatMapView;
    }

    public View getVisualizationView() {
        return visualizationView;
    }

    public CalibrationRectangleView getCalibrationRectangleView() {
        return calibrationRectangleView;
    }

    public HeatMapOverlayView getTriangulationView() {
        return triangulationView;
    }

    public IndicatorOverlay getDistanceIndicator() {
        return distanceIndicator;
    }

    public View getPositionMarker() {
        return positionMarker;
    }

    public View getCenterMarker() {
        return centerMarker;
    }

    /** Shows a value (e.g. the signal at the aim) in the given colour. */
    public void showLabel(int value, int color) {
        label.setText(String.valueOf(value));
        label.setTextColor(color);
        // An alpha of 160 out of 255 gives a black backing of about 63 % opacity behind the
        // coloured text; nothing here hides the label again once it is shown.
        label.setBackgroundColor(Color.argb(160, 0, 0, 0));
        label.setVisibility(VISIBLE);
    }

    /** Seconds the current scan has taken. */
    public void updateScanTime(int seconds) {
        scanTimeView.setText(String.valueOf(seconds));
        // The text is updated even when the view is hidden. A value of 12 shows "12", while 0 or a
        // negative value hides the view.
        scanTimeView.setVisibility(seconds > 0 ? VISIBLE : GONE);
    }
}
