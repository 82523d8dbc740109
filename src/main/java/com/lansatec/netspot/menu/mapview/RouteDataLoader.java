/*
 * Builds drawable point arrays for the routes of a map and redraws the map's path view when done.
 * attach stores the map and view and starts a build if the map already has route data, and each
 * onMapRouteUpdate starts another. Every build runs as its own AsyncTask on the shared thread
 * pool, so builds can overlap. The task holds the routes, the view and the coordinate translater
 * only weakly, and writes its result into each route with setData.
 */
package com.lansatec.netspot.menu.mapview;

import android.os.AsyncTask;

import com.lansatec.netspot.core.map.gson.MarkerGson;
import com.lansatec.netspot.core.map.gson.RouteGson;
import com.lansatec.netspot.core.map.Map;
import com.lansatec.netspot.core.map.maploader.MapLoader;

import app.tiles.TileProjection;
import markerview.RouteStyles;
import ovh.plrapps.mapview.MapView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

class RouteDataLoader implements MapLoader.MapRouteUpdateListener {
    private Map model;
    private MapViewExtended mapView;

    /**
     * Needs attach to have run first, since it reads model and mapView; the live routes list it
     * passes is copied into weak references at once.
     */
    private void startRouteLoad() {
        new RouteDataTask(model,
                model.getRouteGson().routes, mapView).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
    private void setMapView(MapViewExtended mapView){
        this.mapView = mapView;
    }
    @Override
    public void onMapRouteUpdate() {
        startRouteLoad();
    }

    /**
     * mapView must be a MapViewExtended or the cast throws. The map's routes are read with the map, so
     * the build starts now when it has any; onMapRouteUpdate starts it again.
     */
    public void attach(Map model, MapView mapView) {
        this.model = model;
        setMapView((MapViewExtended) mapView);
        if(this.model.getRouteGson() != null) {
            startRouteLoad();
        }
    }

    private static class RouteDataTask extends AsyncTask<Void,Void, Void> {
        private List<WeakReference<RouteGson.Route>> routes;
        private Map model;
        private WeakReference<MapViewExtended> mapViewRef;
        private WeakReference<TileProjection> translaterRef;

        /**
         * Runs on the calling thread; the copy keeps later changes to the passed list out of the
         * loop, and the translater is read from the view now.
         */
        RouteDataTask(Map model, List<RouteGson.Route> routes, MapViewExtended mapView) {
            this.model = model;
            this.routes = new ArrayList<>();
            for (RouteGson.Route route: routes) {
                this.routes.add(new WeakReference(route));
            }
            this.mapViewRef = new WeakReference<>(mapView);
            this.translaterRef = new WeakReference<>(mapView.getCoordinateTranslater());
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Any exception in one route is caught below, and the loop goes on with the next
            // route.
            for(WeakReference<RouteGson.Route> r_r : routes) {
                try {
                    List<MarkerGson.Marker> markers = new ArrayList<>(r_r.get().route_markers);
                    // A route needs at least two markers to form a segment; shorter routes keep
                    // their old data.
                    if(markers.size() < 2) {
                        continue;
                    }
                    TileProjection translater = translaterRef.get();
                    if(translater == null) {
                        continue;
                    }
                    // Holds 2(n-1) points of two floats each: the first point once, each middle
                    // point twice and the last point once, so consecutive pairs form segments. For
                    // 3 markers, size 8 gives p0, p1, p1, p2.
                    int size = markers.size() * 4 - 4;
                    float[] prews_coord = new float[size];
                    boolean start = true;
                    int index = 0;

                    for (MarkerGson.Marker marker : markers) {
                        if(r_r.get() == null) {
                            break;
                        }
                        double lon = marker.lon;
                        double lat= marker.lat;

                        if (start) {
                            prews_coord[index] = translater.xToTileIndex(lon);
                            prews_coord[index + 1] = translater.yToTileIndex(lat);
                            index += 2;
                            start = false;
                        } else {
                            prews_coord[index] = translater.xToTileIndex(lon);
                            prews_coord[index + 1] = translater.yToTileIndex(lat);
                            // For the last marker, index + 2 reaches size, so its point is written
                            // without the copy; with 3 markers this happens at index 6.
                            if (index + 2 >= size) {
                                break;
                            }
                            prews_coord[index + 2] = prews_coord[index];
                            prews_coord[index + 3] = prews_coord[index + 1];
                            index += 4;
                        }
                    }

                    RouteStyles.RouteData data = new RouteStyles.RouteData();
                    data.points = prews_coord;
                    r_r.get().setData(data);
                } catch (Exception e) {
                    // Ignore
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread after the background loop, so the invalidate in notifyMapView
            // is made from there.
            notifyMapView(aVoid);
        }

        protected void notifyMapView(Void v) {
            MapViewExtended mapView = mapViewRef.get();
            if(mapView == null) {
                return;
            }
            // Draws the map's routes again rather than the weak list. Nothing is drawn if the
            // view was collected.
            mapView.getPathView().invalidate();
        }
    }
}
