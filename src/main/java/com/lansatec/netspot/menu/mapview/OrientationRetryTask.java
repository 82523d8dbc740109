/*
 * Finishes the work queued behind PanEndStatusPoller on the UI thread, taking every argument from
 * the poller's fields.
 */
package com.lansatec.netspot.menu.mapview;

import com.lansatec.netspot.AppState;

class OrientationRetryTask implements Runnable {
    final PanEndStatusPoller poller;

    OrientationRetryTask(PanEndStatusPoller poller) {
        this.poller = poller;
    }

    @Override
    public void run() {
        PanEndStatusPoller p = poller;
        int mode = p.mode;
        // Mode 0 advances the step with flags A to C; mode 1 requests orientation 4, then reopens
        // the marker actions; other modes do nothing.
        if (mode != 0) {
            if (mode != 1) {
                return;
            }
            AppState.INSTANCE.getActivity().setRequestedOrientation(4);
            PanEndStatusPoller p2 = poller;
            p2.fragment.showMarkerActions(p2.marker, p2.viewport, p2.mapData, p2.flagD, p2.flagE, false);
            return;
        }
        p.fragment.goToNextStep(p.flagA, p.flagB, p.flagC);
    }
}
