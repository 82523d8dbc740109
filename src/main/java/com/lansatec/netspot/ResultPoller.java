/*
 * Waits for the map view before a result is applied. Each run checks mapView.isBusy(), and while
 * that is false the poller reposts itself on the same Handler every 100 ms. Once it is true, a
 * ResultApplier holding this poller's captured fields runs on the activity's UI thread, and
 * polling stops.
 */
package com.lansatec.netspot;

import android.os.Handler;

import com.lansatec.netspot.menu.mapview.MapViewFragment;

class ResultPoller implements Runnable {
    final VisualizationOptionsFragment owner;
    final MapViewFragment mapView;
    final String mode;
    final MiscUtils.Validator channel;
    final boolean wasIdle;
    final Handler handler;

    ResultPoller(VisualizationOptionsFragment owner, MapViewFragment mapView, String mode,
                 MiscUtils.Validator channel, boolean wasIdle, Handler handler) {
        this.owner = owner;
        this.mapView = mapView;
        this.mode = mode;
        this.channel = channel;
        this.wasIdle = wasIdle;
        this.handler = handler;
    }

    @Override
    public void run() {
        if (mapView.isBusy()) {
            AppState.INSTANCE.getActivity().runOnUiThread(new ResultApplier(this));
        } else {
            handler.postDelayed(this, 100L);
        }
    }
}
