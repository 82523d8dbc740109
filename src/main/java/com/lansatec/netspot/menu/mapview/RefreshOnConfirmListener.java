package com.lansatec.netspot.menu.mapview;

import android.content.DialogInterface;

/**
 * Negative button of the no-walls dialog. It passes true to goToNextStep, where the plain click
 * path passes false.
 */
class RefreshOnConfirmListener implements DialogInterface.OnClickListener {
    final PredictiveSyncClickListener clickListener;

    RefreshOnConfirmListener(PredictiveSyncClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        clickListener.fragment.goToNextStep(true);
    }
}
