/*
 * Extends the map library's MarkersMode to set each marker view's image and visibility from the
 * text in its String tag. On static maps, markers tagged "MarkerAP" are hidden. Router markers get
 * a diagram, group, or size- and band-specific icon, chosen from routerVisualizationType and the
 * marker size setting. Scan-point markers are drawn blue or red, or hidden, according to the
 * visibility setting. isAPMarker and removeAPMarker pick out "MarkerAP" markers and detach them
 * from their parent, unless the current scan session still lists their BSSID. The drawables are
 * loaded once in the constructor and reused for every marker.
 */
package com.lansatec.netspot.visualization;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;
import com.lansatec.netspot.core.map.Map;
import com.lansatec.netspot.core.map.gson.MarkerGson;
import app.map.markers.MarkerSizeType;
import app.map.markers.MarkerVisibilityType;
import com.lansatec.netspot.menu.mapview.MapViewFragment;
import com.lansatec.netspot.menu.mapview.components.MovableMarker;
import com.lansatec.predictive.Router;
import com.lansatec.predictive.RouterDiagramView;

import ovh.plrapps.mapview.view.MarkersMode;

public class MarkersModeExtended extends MarkersMode {

    private Drawable mStaticBlue, mStaticRed, mStaticRouterWithDiagram, mStaticRouterWithDiagramTransparent,
            mStaticRouterWithDiagramGroup;

    public MarkersModeExtended(@NonNull Context ctx) {
        super(ctx);
        mStaticBlue = ctx.getDrawable(R.drawable.scan_point_blue_marker);
        mStaticRed = ctx.getDrawable(R.drawable.scan_point_red_marker);
        mStaticRouterWithDiagram = ctx.getDrawable(R.drawable.predictive_router_small_no_circles);
        mStaticRouterWithDiagramTransparent = ctx.getDrawable(R.drawable.predictive_router_small_no_circles_deselected);
        mStaticRouterWithDiagramGroup = ctx.getDrawable(R.drawable.predictive_router_small_no_circles_group);
    }

    @Override
    public void setMarkersType(View markerView, boolean isStaticMap, int routerVisualizationType) {
        // Views that are not MovableMarker, or that have no tag, are left untouched. The tag is
        // cast to String, so marker tags must be Strings.
        if (markerView == null || !(markerView instanceof MovableMarker)) return;
        if (markerView.getTag() == null) return;
        String tag = (String) markerView.getTag();

        // The order of the checks matters. An AP marker on a static map is hidden, while an AP
        // marker on a live map matches none of the branches and keeps its current image and
        // visibility.
        if (isStaticMap && tag.contains("MarkerAP")) {
            markerView.setVisibility(View.GONE);
        } else if (tag.contains("MarkerRouter")) {
            MovableMarker marker = (MovableMarker) markerView;
            View routerV = marker.getMarker().getRouterView();
            // A router exists only when the marker's router view is a RouterDiagramView; its
            // router is converted through MovableMarker.toMapRouter.
            Router router = (routerV instanceof RouterDiagramView) ? MovableMarker.toMapRouter(((RouterDiagramView) routerV).getRouter()) : null;
            boolean routerNull = router == null;

            boolean modeNull = routerVisualizationType == 0;

            boolean isDeleted = router != null && router.isDoNotShow();

            // With no router, visualization type 0, or a router flagged doNotShow, the image is
            // cleared; visibility is still set after the branches.
            if (routerNull || modeNull || isDeleted) {
                marker.setImageDrawable(null);
            } else {
                // Counts newline-separated router names; "A\nB" gives 2 and selects the group
                // drawable. An empty string still splits to one element.
                int count = router.getAllRouterNames().split("\n").length;
                // Type 1 shows the diagram drawables and turns visualization mode off; type 2
                // shows band icons and turns it on.
                if (routerVisualizationType == 1) {

                    if ((count > 1)) {
                        marker.setImageDrawable(router != null ? mStaticRouterWithDiagramGroup : mStaticRouterWithDiagramTransparent);
                    } else {
                        marker.setImageDrawable((router != null && router.getChecked()) ? mStaticRouterWithDiagram : mStaticRouterWithDiagramTransparent);
                    }
                    marker.setVisualizationMode(false);
                } else if (routerVisualizationType == 2) {
                    if (!router.getBandsList().isEmpty()) {
                        MarkerSizeType markersSizeType = AppState.INSTANCE.getSettings().getMarkersSizeType();
                        // -1 marks that no checked band was found; only the first checked band's
                        // type is kept, and later checked bands are ignored.
                        byte bandType = (byte) -1;
                        for (Router.Band b : router.getBandsList()) {
                            if (b != null && b.isChecked()) {
                                if (bandType == (byte) -1) {
                                    bandType = b.getTypeBand();
                                }
                            }
                        }
                        // ssidCount is 0 only when getAllSSID() holds nothing but newlines,
                        // because Java's split drops trailing empty strings.
                        int ssidCount = router.getAllSSID().split("\n").length;
                        int groupCount = router.getOverlappedRouters().size();
                        // A group of overlapping routers takes priority over the size setting.
                        // SMALL and MEDIUM pick the single or multi icon by SSID count alone, and
                        // other sizes also branch on band type: 0 gives icons, 1 gives levels, any
                        // other value gives the group pair.
                        if (bandType == (byte) -1 || ssidCount == 0) {
                            marker.setImageDrawable(null);
                        } else if (groupCount > 1) {
                            //group of overlapped routers
                            marker.setImageResource(markersSizeType.getGroupSizeRes());
                        } else if (markersSizeType == MarkerSizeType.SMALL) {
                            marker.setImageResource((ssidCount == 1) ? markersSizeType.getSingleIconRes()
                                    : markersSizeType.getMultiIconRes());
                        } else if (markersSizeType == MarkerSizeType.MEDIUM) {
                            marker.setImageResource((ssidCount == 1) ? markersSizeType.getSingleIconRes()
                                    : markersSizeType.getMultiIconRes());
                        } else {
                            if (bandType == (byte) 0) {
                                marker.setImageResource((ssidCount == 1) ? markersSizeType.getSingleIconRes()
                                        : markersSizeType.getMultiIconRes());
                            } else if (bandType == (byte) 1) {
                                marker.setImageResource((ssidCount == 1) ? markersSizeType.getSingleLevelRes()
                                        : markersSizeType.getMultiLevelRes());
                            } else {
                                marker.setImageResource((ssidCount == 1) ? markersSizeType.getGroupIconRes()
                                        : markersSizeType.getGroupMultiRes());
                            }
                        }
                        marker.setVisualizationMode(true);
                    } else {
                        marker.setImageDrawable(null);
                    }
                }
            }
            // Any positive visualization type makes the marker visible, even when its image was
            // cleared above.
            markerView.setVisibility(routerVisualizationType > 0 ? View.VISIBLE : View.GONE);
        } else if (isStaticMap || tag.contains("ScanPointMarker")) {
            int vis = View.VISIBLE;
            // This branch also takes any other tag on a static map, and all of those get the blue
            // drawable. On a live map, NONE hides scan points, SIMPLE makes them blue, and any
            // other setting makes them red.
            if (isStaticMap) {
                ((MovableMarker) markerView).setImageDrawable(mStaticBlue);
            } else {
                MarkerVisibilityType visType = AppState.INSTANCE.getSettings().getMarkersVisibleType();
                if (visType == MarkerVisibilityType.NONE) {
                    vis = View.GONE;
                } else {
                    ((MovableMarker) markerView).setImageDrawable(visType == MarkerVisibilityType.SIMPLE ? mStaticBlue : mStaticRed);
                }
            }
            markerView.setVisibility(vis);
        }
    }

    @Override
    public boolean isAPMarker(@Nullable View markerView) {
        return markerView != null && markerView instanceof MovableMarker &&
                markerView.getTag() != null && ((String) markerView.getTag()).contains("MarkerAP");
    }

    @Override
    public boolean removeAPMarker(View markerView, boolean removeNow) {
        if (isAPMarker(markerView)) {
            // The BSSID is the tag with "MarkerAP" removed and trimmed, so "MarkerAP aa:bb" gives
            // "aa:bb".
            String bssid = ((String) markerView.getTag()).replace("MarkerAP", "").trim();
            if (markerView.getParent() instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) markerView.getParent();
                if (vg != null) {
                    // removeNow detaches the view at once; otherwise the view is kept if any AP
                    // marker of the current session has an exactly equal (case-sensitive) BSSID.
                    if (removeNow) {
                        vg.removeView(markerView);
                        return true;
                    } else {
                        MapViewFragment mapViewFragment = AppState.INSTANCE.getActivity().getMapViewFragment();
                        if (mapViewFragment != null) {
                            Map currentMap = mapViewFragment.getScanSession();
                            if (currentMap != null) {
                                boolean canRemoveMarker = true;
                                for (MarkerGson.Marker markers : currentMap.getMarkersAP()) {
                                    if (markers.BSSID.equals(bssid)) {
                                        canRemoveMarker = false;
                                    }
                                }
                                if (canRemoveMarker) {
                                    vg.removeView(markerView);
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached when the view is not an AP marker, has no ViewGroup parent, has no map fragment
        // or session, or is still listed in the session.
        return false;
    }
}
