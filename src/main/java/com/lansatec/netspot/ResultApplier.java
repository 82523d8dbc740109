/*
 * Runs on the UI thread once ResultPoller sees the map view report busy, and carries a submission
 * from the options screen into lasting state. In the Wi-Fi selection modes it hands the checked
 * networks to the map view. On the signal screen it writes slider, gradient, marker and switch
 * values to Settings and moves the shared signal range. Every mode ends with the result channel
 * call.
 */
package com.lansatec.netspot;

import app.map.markers.SignalMetric;

import com.lansatec.netspot.settings.Settings;

class ResultApplier implements Runnable {
    final ResultPoller poller;

    ResultApplier(ResultPoller poller) {
        this.poller = poller;
    }

    @Override
    public void run() {
        if (poller.mode.equals("2") || poller.mode.equals("4")) {//Wi-Fi selections
            poller.mapView.saveSelectedNetworks(poller.owner.getSelectedItems());
        }

        if (poller.mode.equals("3")) { //Signal screen
            AppState appState = AppState.INSTANCE;
            Settings _settings = appState.getSettings();
            _settings.saveVisAPDetectionSignal(poller.owner.progressToValue(poller.owner.signalSeekBar));
            _settings.saveHeatmapType(poller.owner.gradientType);

            SignalMetric _signalRange = poller.owner.signalRange;
            _signalRange.setMinValue(poller.owner.progressToValue(poller.owner.minSeekBar));
            _signalRange.setMaxValue(poller.owner.progressToValue(poller.owner.maxSeekBar));

            _settings.saveMarkersVisibleType(poller.owner.markersVisibleType);
            _settings.saveMarkersSizeType(poller.owner.markersSizeType);
            // Switch states are stored as 1 or 0, matching the == 1 checks that setupViews uses
            // when it reads them back.
            _settings.saveVisUnderlyingMap(poller.owner.underlyingMapVisible?1:0);
            _settings.saveVisPath(poller.owner.pathVisible?1:0);
            _settings.saveVisGreyOut(poller.owner.greyOutVisible?1:0);
            _settings.saveVisAPTitles(poller.owner.apTitlesVisible?1:0);
            _settings.saveVisAPPlacement(poller.owner.apPlacementSelected?1:0);


        }
        poller.channel.accept(poller.mode, poller.owner.selectedTitle, "", poller.wasIdle);
    }
}
