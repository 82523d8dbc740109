package com.lansatec.netspot.menu.mapview;

import android.content.Context;

import com.lansatec.netspot.core.map.Map;
import com.lansatec.netspot.menu.mapview.components.IndicatorOverlay;

/**
 * The distance panel of the map screen: the frame's distance indicator bound to the map shown.
 * It is showing while the indicator is active or shown; hide() takes the distance text away.
 */
public class DetailPanel {

    private final Context context;
    private IndicatorOverlay indicator;
    private FrameLayoutMapView frame;
    private Map map;
    private MapViewExtended mapView;

    public DetailPanel(Context context, IndicatorOverlay indicator, FrameLayoutMapView frame) {
        this.context = context;
        this.indicator = indicator;
        this.frame = frame;
    }

    /** Binds the panel to the map now shown and redraws it. */
    public void update(Map map, MapViewExtended mapView) {
        this.map = map;
        this.mapView = mapView;
        refresh();
    }

    public boolean isShowing() {
        return indicator != null && indicator.getVisibility() == android.view.View.VISIBLE;
    }

    public void hide() {
        if (indicator != null) {
            indicator.hide();
        }
    }

    public void refresh() {
        if (indicator != null) {
            indicator.invalidate();
        }
    }

    /** Drops the views and the map (the fragment's view is going away). */
    public void release() {
        indicator = null;
        frame = null;
        map = null;
        mapView = null;
    }
}
