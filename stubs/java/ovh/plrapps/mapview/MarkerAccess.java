/*
 * Stand-in for ovh.plrapps:mapview (not served): the marker layout of a MapView as used by
 * api.MarkerApiKt (the library's internal MarkerLayout access).
 */
package ovh.plrapps.mapview;

import android.view.View;
import android.view.ViewGroup;

import ovh.plrapps.mapview.markers.MarkerTapListener;
import ovh.plrapps.mapview.view.MarkersMode;

/**
 * Marker views are kept as children of the MapView's marker layout, and each carries its map
 * position, anchors and tag in a MapView.MarkerParams. addMarker first detaches the view from any
 * old parent, then adds it with those params. moveMarker, getMarkerByTag and moveToMarker read or
 * change the params, and removeMarker removes the view only if that layout is its parent. Every
 * method except layout and markersMode returns quietly when given a null MapView.
 */
public final class MarkerAccess {

    private MarkerAccess() {
    }

    public static ViewGroup layout(MapView mapView) {
        return mapView.getMarkerLayout();
    }

    public static MarkersMode markersMode(MapView mapView) {
        return mapView.getConfiguration() != null ? mapView.getConfiguration().markersMode : null;
    }

    public static void addMarker(MapView mapView, View view, double x, double y, float relativeAnchorLeft,
                                 float relativeAnchorTop, float absoluteAnchorLeft, float absoluteAnchorTop, String tag) {
        if (mapView == null || view == null) {
            return;
        }
        MapView.MarkerParams params = new MapView.MarkerParams();
        params.x = x;
        params.y = y;
        params.relativeAnchorLeft = relativeAnchorLeft;
        params.relativeAnchorTop = relativeAnchorTop;
        params.absoluteAnchorLeft = absoluteAnchorLeft;
        params.absoluteAnchorTop = absoluteAnchorTop;
        params.tag = tag;
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        mapView.getMarkerLayout().addView(view, params);
    }

    public static void moveMarker(MapView mapView, View view, double x, double y) {
        if (mapView == null || view == null || !(view.getLayoutParams() instanceof MapView.MarkerParams)) {
            return;
        }
        MapView.MarkerParams params = (MapView.MarkerParams) view.getLayoutParams();
        params.x = x;
        params.y = y;
        view.setLayoutParams(params);
        mapView.getMarkerLayout().requestLayout();
    }

    public static void removeMarker(MapView mapView, View view) {
        if (mapView == null || view == null) {
            return;
        }
        if (view.getParent() == mapView.getMarkerLayout()) {
            mapView.getMarkerLayout().removeView(view);
            mapView.notifyMarkerDelete();
        }
    }

    public static View getMarkerByTag(MapView mapView, String tag) {
        if (mapView == null || tag == null) {
            return null;
        }
        ViewGroup layout = mapView.getMarkerLayout();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child.getLayoutParams() instanceof MapView.MarkerParams
                    && tag.equals(((MapView.MarkerParams) child.getLayoutParams()).tag)) {
                return child;
            }
        }
        return null;
    }

    public static void moveToMarker(MapView mapView, View view, boolean shouldAnimate, int duration) {
        if (mapView == null || view == null || !(view.getLayoutParams() instanceof MapView.MarkerParams)) {
            return;
        }
        MapView.MarkerParams params = (MapView.MarkerParams) view.getLayoutParams();
        int x = mapView.toScaledPixelX(params.x) + mapView.getOffsetX() - mapView.getWidth() / 2;
        int y = mapView.toScaledPixelY(params.y) + mapView.getOffsetY() - mapView.getHeight() / 2;
        if (shouldAnimate) {
            mapView.slideToCustomDuration(x, y, duration);
        } else {
            mapView.scrollTo(x, y);
        }
    }

    public static void setMarkerTapListener(MapView mapView, MarkerTapListener listener) {
        if (mapView != null) {
            mapView.setMarkerTapListener(listener);
        }
    }
}
