/*
 * Loads walls and routers into the predictive view on the thread it runs on, and reports progress
 * through the scan session. Each wall gets a WallView, and the walls are then handed over as one
 * list. Routers are placed after the networks load, their markers are drawn once, and the heat map
 * may refresh. At the end it clears stopped2, ends loading and updates the done button.
 */
package com.lansatec.netspot.menu.mapview;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.lansatec.netspot.AppState;

import app.resources.ResourceIdsD;

class WallRouterLoadTask implements Runnable {
    final WallRouterLoadStarter starter;

    WallRouterLoadTask(WallRouterLoadStarter starter) {
        this.starter = starter;
    }

    @Override
    public void run() {
        String progressLabel = (String) starter.fragment.getResources().getText(ResourceIdsD.loadingWallsAndRouters);
        // Progress runs over both lists with one counter; e.g. 3 walls and 2 routers give a total
        // of 5, the walls bring it to 3 and the routers take it to 5.
        int totalCount = starter.walls.size() + starter.accessPoints.size();
        starter.fragment.scanSession.setProgressTotal(totalCount, "\u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u0441\u0442\u0435\u043d \u0438 \u0440\u043e\u0443\u0442\u0435\u0440\u043e\u0432 \u0432 \u043f\u0440\u0435\u0434\u0438\u043a\u0442\u0438\u0432\u0435");
        int counter = 0;
        starter.fragment.scanSession.setProgress(0, progressLabel);
        if (starter.walls.size() > 0) {
            for (Object wo : starter.walls) {
                com.lansatec.predictive.WallSegment pm = (com.lansatec.predictive.WallSegment) wo;
                starter.prediction.addWallView(new com.lansatec.predictive.WallView(starter.fragment.appContext, pm, starter.model));
                counter++;
                starter.fragment.scanSession.setProgress(counter, progressLabel);
            }
        }
        // Called even with no walls, so the view then gets the empty list.
        starter.prediction.setWallItems(starter.walls);
        // Loading is stopped after the walls, though router progress is still set below.
        starter.fragment.scanSession.stopLoading();
        if (starter.accessPoints.size() > 0) {
            // Networks for the session's snapshots load before any router is placed, and only when
            // there are routers.
            starter.fragment.loadNetworks(starter.fragment.scanSession.getSnapshotsID());
            for (Object ao : starter.accessPoints) {
                com.lansatec.predictive.RouterInfo ap = (com.lansatec.predictive.RouterInfo) ao;
                starter.fragment.placeRouter(ap, starter.model, starter.prediction, false);
                counter++;
                starter.fragment.scanSession.setProgress(counter, progressLabel);
            }
            // Markers are drawn once, after every router is placed.
            MarkerLayer overlay = starter.fragment.getMapPresenter();
            if (overlay != null) {
                overlay.drawRouterMarkers();
            }
            if (starter.fragment.scanSession.checkStoredShowVisualization()) {
                Fragment visFragment = AppState.INSTANCE.getActivity().getMapViewFragment();
                // The heat map refreshes only if visualization is enabled and its fragment (the
                // map screen) is currently visible.
                if (visFragment != null && visFragment.isVisible()) {
                    starter.fragment.checkboxChecked = true;
                    starter.fragment.refreshHeatMap(false);
                }
            }
        }
        // Runs whether or not either list had items.
        starter.fragment.stopped2 = false;
        starter.fragment.setLoading(false, "\u0437\u0430\u043a\u043e\u043d\u0447\u0438\u043b\u0438 \u043e\u0442\u0440\u0438\u0441\u043e\u0432\u043a\u0443 \u0441\u0442\u0435\u043d \u0438 \u0440\u043e\u0443\u0442\u0435\u0440\u043e\u0432 \u0432 \u043f\u0440\u0435\u0434\u0438\u043a\u0442\u0438\u0432\u0435");
        starter.fragment.checkNewProjectFeedback();
        View root = starter.fragment.getView();
        if (root != null) {
            starter.fragment.updateDoneButtonStyle(root, "onDataUpdate");
        }
    }
}
