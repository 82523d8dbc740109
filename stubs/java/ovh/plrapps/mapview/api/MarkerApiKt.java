/*
 * Stand-in for ovh.plrapps:mapview (not served): MarkerApiKt, the marker functions of the library
 * (Kotlin extension functions of MapView, called from Java as statics). x, y are map coordinates
 * in the bounds given to MapView.defineBounds; anchors shift the view by a fraction of its size
 * (relative) and by pixels (absolute). Only the members the app calls.
 */
package ovh.plrapps.mapview.api;

import android.view.View;
import android.view.ViewGroup;

import ovh.plrapps.mapview.MapView;
import ovh.plrapps.mapview.MarkerAccess;
import ovh.plrapps.mapview.markers.MarkerTapListener;
import ovh.plrapps.mapview.view.MarkersMode;

public final class MarkerApiKt {

    private MarkerApiKt() {
    }

    public static void addMarker(MapView mapView, View view, double x, double y, float relativeAnchorLeft,
                                 float relativeAnchorTop, float absoluteAnchorLeft, float absoluteAnchorTop, String tag) {
        MarkerAccess.addMarker(mapView, view, x, y, relativeAnchorLeft, relativeAnchorTop, absoluteAnchorLeft, absoluteAnchorTop, tag);
    }

    public static void moveMarker(MapView mapView, View view, double x, double y) {
        MarkerAccess.moveMarker(mapView, view, x, y);
    }

    /** Same as moveMarker; the position is kept as given (no rounding to a pixel of the map). */
    public static void moveMarkerFloat(MapView mapView, View view, double x, double y) {
        MarkerAccess.moveMarker(mapView, view, x, y);
    }

    public static void removeMarker(MapView mapView, View view) {
        MarkerAccess.removeMarker(mapView, view);
    }

    /**
     * Removes every marker the configuration's MarkersMode calls an access-point marker.
     */
    public static void removeAPMarkers(MapView mapView, boolean animated) {
        if (mapView == null || mapView.getConfiguration() == null) {
            return;
        }
        MarkersMode mode = MarkerAccess.markersMode(mapView);
        if (mode == null) {
            return;
        }
        ViewGroup layout = MarkerAccess.layout(mapView);
        for (int i = layout.getChildCount() - 1; i >= 0; i--) {
            View child = layout.getChildAt(i);
            if (mode.isAPMarker(child)) {
                if (!mode.removeAPMarker(child, animated)) {
                    layout.removeView(child);
                }
            }
        }
    }

    /**
     * Lets the configuration's MarkersMode set each marker's look and visibility (static map,
     * router visualisation type).
     */
    public static void updateMarkersVisibility(MapView mapView, boolean isStaticMap, int routerVisualizationType) {
        if (mapView == null || mapView.getConfiguration() == null) {
            return;
        }
        MarkersMode mode = MarkerAccess.markersMode(mapView);
        if (mode == null) {
            return;
        }
        ViewGroup layout = MarkerAccess.layout(mapView);
        for (int i = 0; i < layout.getChildCount(); i++) {
            mode.setMarkersType(layout.getChildAt(i), isStaticMap, routerVisualizationType);
        }
    }

    public static View getMarkerByTag(MapView mapView, String tag) {
        return MarkerAccess.getMarkerByTag(mapView, tag);
    }

    /**
     * Scrolls so the marker is at the centre of the view, sliding in duration ms when animated.
     */
    public static void moveToMarker(MapView mapView, View view, boolean shouldAnimate, int duration) {
        MarkerAccess.moveToMarker(mapView, view, shouldAnimate, duration);
    }

    public static void setMarkerTapListener(MapView mapView, MarkerTapListener listener) {
        MarkerAccess.setMarkerTapListener(mapView, listener);
    }
}
