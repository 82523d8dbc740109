package com.lansatec.netspot.menu.mapview.components;

import android.content.Context;

import androidx.appcompat.widget.AppCompatImageView;

import com.lansatec.netspot.R;
import com.lansatec.netspot.core.map.gson.MarkerGson;
import com.lansatec.predictive.Router;
import com.lansatec.predictive.RouterInfo;

import markerview.AnimatedMarkerView;

/**
 * A marker view on the survey map: a measurement point, an access point or a router of the
 * planning model. It keeps its position in the map's relative coordinates, the stored marker it
 * shows, the router (routers only) and the grab shown while the point is being measured.
 */
public class MovableMarker extends AppCompatImageView {

    private final MarkerGson.Marker marker;
    private final Router router;
    private AnimatedMarkerView markerGrab;
    private double relativeX;
    private double relativeY;
    private boolean visualizationMode = false;

    public MovableMarker(Context context, MarkerGson.Marker marker, AnimatedMarkerView markerGrab, Router router) {
        super(context);
        this.marker = marker;
        this.markerGrab = markerGrab;
        this.router = router;
    }

    /** The static form: a router icon (greyed when the router is switched off) or a scan point. */
    public void initStatic() {
        if (router != null) {
            setImageResource(router.getChecked() ? R.drawable.predictive_router_small_no_circles
                    : R.drawable.predictive_router_small_no_circles_deselected);
        } else {
            setImageResource(R.drawable.scan_point_blue_marker);
        }
    }

    /** The static form of an access-point marker placed from the given stored marker. */
    public void initAPStatic(MarkerGson.Marker apMarker) {
        setImageResource(R.drawable.marker);
        if (apMarker != null && apMarker.isDoNotShow()) {
            setImageDrawable(null);
        }
    }

    /** No icon: the point is drawn by the visualization under it. */
    public void initBlank() {
        setImageDrawable(null);
    }

    /** Back to the static form once the measurement at this point ended. */
    public void morphToStaticForm() {
        initStatic();
    }

    /**
     * The map marker's router for a planner router (the RouterInfo its RouterDiagramView shows):
     * same id, alias, model, power, state, direction and bands, and the grouping the map screen
     * gave it (hidden in a group, group order, the group's SSIDs and names).
     */
    public static Router toMapRouter(RouterInfo ap) {
        Router router = new Router();
        router.setId(ap.getRank());
        router.setAlias(ap.getName());
        router.setRouterName(ap.macAddress);
        router.setDescription(ap.getLabel());
        router.setModelId(ap.getChannel());
        router.setModel(ap.getModel());
        router.setPower(ap.radius);
        router.setChecked(ap.isActive());
        router.setDirectionType(ap.getStrength());
        router.setDirectionAngle(ap.getAngle());
        router.setDoNotShow(ap.isEnabled(), "toMapRouter");
        router.setOrderID(ap.getWeight());
        router.setAllSSID(ap.getSummary());
        router.setAllRouterNames(ap.getDescription());
        for (RouterInfo.ScanResult band : ap.getScanResults()) {
            router.setBand(band.getTimestamp(), band.getChannelNumber(), band.getBssid(), band.isHidden(), band.getBandIndex(),
                    band.getNetworkName(), band.getEncryption(), band.getCapabilities(), band.getSignalLevel(), band.getVendorName(), band.getOrder());
        }
        return router;
    }

    public MarkerGson.Marker getMarker() {
        return marker;
    }

    public Router getRouter() {
        return router;
    }

    public AnimatedMarkerView getMarkerGrab() {
        return markerGrab;
    }

    public void setMarkerGrab(AnimatedMarkerView markerGrab) {
        this.markerGrab = markerGrab;
    }

    public double getRelativeX() {
        return relativeX;
    }

    public void setRelativeX(double relativeX) {
        this.relativeX = relativeX;
    }

    public double getRelativeY() {
        return relativeY;
    }

    public void setRelativeY(double relativeY) {
        this.relativeY = relativeY;
    }

    public boolean isVisualizationMode() {
        return visualizationMode;
    }

    public void setVisualizationMode(boolean visualizationMode) {
        this.visualizationMode = visualizationMode;
    }
}
