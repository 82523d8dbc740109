/*
 * Polls every 100 ms until the map's pan has ended, the fragment is no longer busy, or about fifty
 * polls have passed, then hands control to PanEndFinisher on the UI thread. The constructor
 * captures everything the finisher needs: mode picks the follow-up, and the flags, marker,
 * controller and data pass through unchanged. The same instance reposts itself on the given
 * handler, so ticks counts polls across runs.
 */
package com.lansatec.netspot.menu.mapview;

import android.os.Handler;

import heatmap.HeatMapOverlayView;
import mapengine.MapController;
import mapmodel.MapData;
import markerview.MarkerIconView;

 class PanEndChecker
 implements Runnable {
  final MapViewFragment fragment;
  final int mode;
  final boolean flagOne;
  final boolean flagTwo;
  final boolean flagThree;
  final MarkerIconView marker;
  final MapController controller;
  final MapData data;
  final boolean flagFour;
  final boolean flagFive;
  final Handler handler;
  int ticks;

  PanEndChecker(MapViewFragment fragment, int mode, boolean flagOne, boolean flagTwo, boolean flagThree, MarkerIconView marker, MapController controller, MapData data, boolean flagFour, boolean flagFive, Handler handler) {
    this.fragment = fragment;
    this.mode = mode;
    this.flagOne = flagOne;
    this.flagTwo = flagTwo;
    this.flagThree = flagThree;
    this.marker = marker;
    this.controller = controller;
    this.data = data;
    this.flagFour = flagFour;
    this.flagFive = flagFive;
    this.handler = handler;
    this.ticks = 0;
  }

  @Override
  public void run() {
    ++this.ticks;
    boolean panEndCompleted = this.fragment.mapView.getPanEndStatus();
    // More than 50 ticks ends the polling; at 100 ms per repost, the 51st run stops about five
    // seconds in, even if the pan is still moving.
    boolean timeoutOrDone = panEndCompleted || !this.fragment.isBusy() || this.ticks > 50;
    com.lansatec.netspot.AppState app = com.lansatec.netspot.AppState.INSTANCE;
    // ticks / 10 is integer division, so only whole seconds are logged; for example, 15 polls log
    // 1.
    app.getActivity().log("checkPanEndStatus " + (this.ticks / 10) + "sec...");
    if (timeoutOrDone) {
      HeatMapOverlayView heatOverlayView = this.fragment.mapContainer.getHeatMapOverlayView();
      if (heatOverlayView != null) {
        // The heat overlay is updated before the finisher is queued.
        heatOverlayView.setLastCenterPointX("checkPanEndStatus");
      }
      // The finisher is queued on the UI thread because this runnable runs on whatever thread the
      // handler uses.
      app.getActivity().runOnUiThread(new PanEndFinisher(this));
    } else {
      this.handler.postDelayed((Runnable)this, 100L);
    }
  }
}
