/*
 * Holds the markers of one map as plain public fields so that Gson can read and write them
 * directly; each Marker carries its position, identity, measured value and the networks seen
 * there, while the transient view and display flags exist only in memory.
 */
package com.lansatec.netspot.core.map.gson;

import android.view.View;

import com.lansatec.netspot.wifi.band.WiFiBand;
import com.lansatec.netspot.wifi.model.WiFiDetail;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Markers of a map: scan points (with the networks measured there), access points and routers.
 * lon holds the x and lat the y position, both relative to the map.
 */
public class MarkerGson {

    public static class Marker {
        public double lat;
        public double lon;
        public double proj_x;
        public double proj_y;
        public int markerID;
        public String BSSID;
        public String name;
        public Date timestamp;
        public double value;
        public boolean hasWiFiData;
        public boolean wrongMarker;
        public boolean isDbRecord;
        public int snapPathNum;
        public WiFiBand wifiBand;
        public int countAnotherMarkerInSamePosition;
        public List<WiFiDetail> WiFiDetailArrayInPoint;
        public HashMap<String, WiFiDetail> WiFiDetailArrayInPointSet;

        /**
         * Gson skips transient fields, so a marker read from JSON starts with no router view and
         * both flags false until the map screen sets them.
         */
        private transient View routerView;
        private transient boolean doNotShow;
        private transient boolean stackIcon;

        public View getRouterView() {
            return routerView;
        }

        public void setRouterView(View routerView) {
            this.routerView = routerView;
        }

        public boolean isDoNotShow() {
            return doNotShow;
        }

        public void setDoNotShow(boolean doNotShow) {
            this.doNotShow = doNotShow;
        }

        public boolean isStackIcon() {
            return stackIcon;
        }

        public void setStackIcon(boolean stackIcon) {
            this.stackIcon = stackIcon;
        }
    }

    /**
     * A MarkerGson made with new starts with an empty list, ready for markers to be added.
     */
    public List<Marker> markers = new ArrayList<>();
}
