/*
 * Waits until the map fragment reports its router view as visible, then hands a finished
 * options-screen result to the map side. Each run checks visibility and, while it is still hidden,
 * re-posts itself on the same Handler 100 ms later, with no limit on tries. Once the router is
 * visible it moves to the activity's UI thread, saves what the action calls for, and ends by
 * passing the action, the fragment's selected network and the restore flag to the validator.
 */
package com.lansatec.netspot;

import android.os.Handler;

import com.lansatec.netspot.menu.mapview.MapViewFragment;

class ResultPoller implements Runnable {
    final VisualizationOptionsFragment fragment;
    final MapViewFragment mapFragment;
    final String action;
    final MiscUtils.Validator validator;
    /**
     * True when the sender had to stop the map fragment because its router was hidden; passed on
     * to the validator unchanged.
     */
    final boolean restore;
    final Handler handler;
    
    ResultPoller(VisualizationOptionsFragment fragment, MapViewFragment mapFragment, String action, MiscUtils.Validator validator, boolean restore, Handler handler) {
        this.fragment = fragment;
        this.mapFragment = mapFragment;
        this.action = action;
        this.validator = validator;
        this.restore = restore;
        this.handler = handler;

    }
    @Override
    public void run() {
        if (mapFragment.isRouterVisible("setResultInt ждем в потоке")) {
            AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // Actions 2 and 4 save the AP items ticked in the fragment's list. Action 3
                    // copies every visual option from the fragment's fields into the settings and
                    // moves the shared signal range to the min and max bar values.
                    if (action.equals("2") || action.equals("4")) { // save selected AP's
                            mapFragment.saveSelectedNetworks(fragment.getCheckedItems());
                    }
                    if (action.equals("3")) { // save selected visual options
                            AppState.INSTANCE.getSettings().saveVisAPDetectionSignal(fragment.progressToValue(fragment.signalSeekBar));
                            AppState.INSTANCE.getSettings().saveHeatmapType(fragment.heatmapType);
                            fragment.signalRange.setMinValue(fragment.progressToValue(fragment.minSeekBar));
                            fragment.signalRange.setMaxValue(fragment.progressToValue(fragment.maxSeekBar));
                            AppState.INSTANCE.getSettings().saveMarkersVisibleType(fragment.markersVisibleType);
                            AppState.INSTANCE.getSettings().saveMarkersSizeType(fragment.markersSizeType);
                            AppState.INSTANCE.getSettings().saveVisUnderlyingMap(fragment.underlyingMap ? 1: 0);
                            AppState.INSTANCE.getSettings().saveVisPath(fragment.showPath ? 1: 0);
                            AppState.INSTANCE.getSettings().saveVisGreyOut(fragment.greyOutEnabled ? 1: 0);
                            AppState.INSTANCE.getSettings().saveVisAPTitles(fragment.showApTitles ? 1: 0);
                            AppState.INSTANCE.getSettings().saveVisAPPlacement(fragment.apPlacementSelected ? 1: 0);
                    }
                    validator.accept(action, fragment.selectedNetwork, "", restore);
                }
            });
        } else {
            handler.postDelayed(this, 100);
        }
    }
}
