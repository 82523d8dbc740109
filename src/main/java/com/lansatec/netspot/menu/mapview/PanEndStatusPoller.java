/*
 * Polls every 100 ms on the given handler until map panning ends, the fragment is no longer busy,
 * or the tick limit passes, and logs each tick. When it stops, it marks the heat map overlay and
 * hands itself to OrientationRetryTask on the UI thread, which reads the mode and the stored
 * marker, viewport, map and flags. The caller posts the first run, and each later run is
 * rescheduled here.
 */
package com.lansatec.netspot.menu.mapview;

import com.lansatec.netspot.AppState;

import com.lansatec.netspot.core.map.Map;
import com.lansatec.netspot.menu.mapview.components.MovableMarker;
import com.lansatec.netspot.HeatMapOverlayView;
import ovh.plrapps.mapview.MapView;

class PanEndStatusPoller implements Runnable {
    final MapViewFragment fragment;
    final int mode;
    final boolean flagA;
    final boolean flagB;
    final boolean flagC;
    final MovableMarker marker;
    final MapView viewport;
    final Map mapData;
    final boolean flagD;
    final boolean flagE;
    final android.os.Handler handler;
    /**
     * Counts the runs of this poller, starting at 0; it is never reset, so one instance polls at
     * most 51 times.
     */
    int tickCount;

    PanEndStatusPoller(MapViewFragment fragment, int mode, boolean flagA, boolean flagB, boolean flagC, MovableMarker marker, MapView viewport, Map mapData, boolean flagD, boolean flagE, android.os.Handler handler) {
        this.fragment = fragment;
        this.mode = mode;
        this.flagA = flagA;
        this.flagB = flagB;
        this.flagC = flagC;
        this.marker = marker;
        this.viewport = viewport;
        this.mapData = mapData;
        this.flagD = flagD;
        this.flagE = flagE;
        this.handler = handler;
        this.tickCount = 0;
    }

    @Override
    public void run() {
        tickCount++;
        // Stop polling once panning has ended, the fragment is idle, or after about 5 seconds
        boolean done = fragment.mapView.getPanEndStatus() || !fragment.isBusy() || tickCount > 50;
        AppState appState = AppState.INSTANCE;
        // Integer division turns ticks into whole seconds, e.g. tick 25 logs 2sec.
        appState.getActivity().log("checkPanEndStatus " + (tickCount / 10) + "sec...");
        if (done) {
            HeatMapOverlayView hm = fragment.mapView2.getHeatMapOverlayView();
            if (hm != null) {
                hm.setLastCenterPointX("checkPanEndStatus");
            }
            appState.getActivity().runOnUiThread(new OrientationRetryTask(this));
        } else {
            handler.postDelayed(this, 100L);
        }
    }
}
