/*
 * Loads a predictive model's walls and routers into the map editor and the fragment, and reports
 * progress on the scan session as it goes. It runs as the delayed step that DataUpdateTask posts,
 * and it reads everything through that task's fields. Walls are wrapped in views and added to the
 * editor first, then the wall list is set and the session is told the walls are loaded. Routers
 * follow, then marker drawing, then a heat map refresh when scan data exists and the visualization
 * fragment is visible. The method always ends by clearing the fragment's loading state.
 */
package com.lansatec.netspot.menu.mapview;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.lansatec.predictive.RouterInfo;
import com.lansatec.predictive.WallSegment;
import com.lansatec.predictive.WallView;

import java.util.ArrayList;

 class DataUpdateApplier
 implements Runnable {
  final DataUpdateTask task;

  DataUpdateApplier(DataUpdateTask task) {
    this.task = task;
  }

  @Override
  public void run() {
    int processed;
    String operation = (String)this.task.fragment.getResources().getText(2131820870);
    // The progress total counts one step per wall and one per router, so 3 walls and 2 routers
    // make progress run from 0 to 5.
    int total = 0 + this.task.walls.size() + this.task.routers.size();
    this.task.fragment.scanSession.startProgress(total, "\u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u0441\u0442\u0435\u043d \u0438 \u0440\u043e\u0443\u0442\u0435\u0440\u043e\u0432 \u0432 \u043f\u0440\u0435\u0434\u0438\u043a\u0442\u0438\u0432\u0435");
    this.task.fragment.scanSession.updateProgress(0, operation);
    if (this.task.walls.size() > 0) {
      ArrayList wallList = this.task.walls;
      int count = wallList.size();
      // processed carries into the router loop, so router steps continue the count after the walls
      // instead of starting again at zero.
      processed = 0;
      for (int index = 0; index < count; ) {
        Object obj = wallList.get(index);
        WallSegment wall = (WallSegment)obj;
        WallView wallView = new WallView(this.task.fragment.appContext, wall, this.task.loader);
        this.task.editor.addWallView(wallView);
        ++processed;
        this.task.fragment.scanSession.updateProgress(processed, operation);
        ++index;
      }
    } else {
      processed = 0;
    }
    // This runs even when the wall list is empty, so the editor and the session are updated on
    // every load.
    this.task.editor.setWallItems(this.task.walls);
    this.task.fragment.scanSession.onWallsLoaded();
    if (this.task.routers.size() > 0) {
      // Networks are loaded before any router marker is added.
      this.task.fragment.loadNetworks(this.task.fragment.scanSession.getNetworks());
      ArrayList routerList = this.task.routers;
      int count = routerList.size();
      int index = 0;
      while (index < count) {
        Object obj = routerList.get(index);
        RouterInfo router = (RouterInfo)obj;
        this.task.fragment.addRouterMarker(router, this.task.loader, this.task.editor, false);
        ++processed;
        this.task.fragment.scanSession.updateProgress(processed, operation);
        ++index;
      }
      MapMarkerController markerController = this.task.fragment.getPresenter();
      if (markerController != null) {
        // Called once after all router markers are added, not once per router.
        markerController.deferDrawRouterMarkers();
      }
      if (this.task.fragment.scanSession.hasScanData()) {
        com.lansatec.netspot.AppState app = com.lansatec.netspot.AppState.INSTANCE;
        Fragment fragment = app.getActivity().getVisualizationFragment();
        // The heat map is refreshed only when scan data exists and the visualization fragment is
        // shown; dateMatched is set to true just before the refresh.
        if (fragment != null && fragment.isVisible()) {
          this.task.fragment.dateMatched = true;
          this.task.fragment.refreshHeatMap(false);
        }
      }
    }
    // Reached whether or not there were routers, so the loading flags are cleared on every path.
    this.task.fragment.predictiveLoading = false;
    this.task.fragment.setLoadingState(false, "\u0437\u0430\u043a\u043e\u043d\u0447\u0438\u043b\u0438 \u043e\u0442\u0440\u0438\u0441\u043e\u0432\u043a\u0443 \u0441\u0442\u0435\u043d \u0438 \u0440\u043e\u0443\u0442\u0435\u0440\u043e\u0432 \u0432 \u043f\u0440\u0435\u0434\u0438\u043a\u0442\u0438\u0432\u0435");
    this.task.fragment.checkNewProjectFeedback();
    View mapView = this.task.fragment.getView();
    if (mapView != null) {
      this.task.fragment.setDoneButtonBackground(mapView, "onDataUpdate");
    }
  }
}
