package com.lansatec.netspot.core.map.gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The routes.json of a map: the walked routes, each a list of markers.
 */
public class RouteGson {

    public static class Route {
        public List<MarkerGson.Marker> route_markers = new ArrayList<>();
        public boolean visible = true;
        /**
         * Drawing data the map view attaches to the route; not saved.
         */
        private transient Object data;

        public Object getData() {
            return data;
        }

        public void setData(Object data) {
            this.data = data;
        }
    }

    public List<Route> routes = new ArrayList<>();
}
