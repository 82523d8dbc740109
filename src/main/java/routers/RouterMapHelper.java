package routers;

import android.view.View;
import android.view.ViewGroup;

import com.lansatec.netspot.menu.mapview.MapViewExtended;
import com.lansatec.netspot.menu.mapview.components.MovableMarker;
import com.lansatec.predictive.RouterDiagramView;

import ovh.plrapps.mapview.api.MarkerApiKt;

/**
 * Takes an access point off a planning map: its rows in the project database (the ids its bands
 * carry), its view on the plan and its marker.
 */
public final class RouterMapHelper {
    private RouterMapHelper() {
    }

    public static void removeRouterMap(MapViewExtended mapView, MovableMarker marker) {
        View routerView = marker.getMarker() != null ? marker.getMarker().getRouterView() : null;
        if (routerView instanceof RouterDiagramView && mapView.getPredictiveModel() != null) {
            // the plan's deleteRouter (named placeRouter there)
            mapView.getPredictiveModel().getPlanView().placeRouter(((RouterDiagramView) routerView).getRouter(), mapView.getPredictiveModel().getGridColumns());
        }
        if (routerView != null && routerView.getParent() instanceof ViewGroup) ((ViewGroup) routerView.getParent()).removeView(routerView);
        MarkerApiKt.removeMarker(mapView, marker);
    }
}
