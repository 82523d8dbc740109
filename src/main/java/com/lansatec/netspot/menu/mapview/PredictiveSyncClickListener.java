/*
 * Handles the click that completes the current map step, after checking that the step may end.
 * Survey sessions and predictive sessions in mode 1 need the calibration overlay's room size check
 * to pass. Other sessions need the predictive view to be ready and not stopped, or a toast is
 * shown. In mode 2 with a plan view, it also starts a background JSON refresh, and when no walls
 * are drawn it asks through a dialog instead of advancing.
 */
package com.lansatec.netspot.menu.mapview;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.lansatec.netspot.AppState;

import app.resources.ResourceIdsD;

class PredictiveSyncClickListener implements View.OnClickListener {
    final MapViewFragment fragment;

    PredictiveSyncClickListener(MapViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        AppState appState = AppState.INSTANCE;
        // Clicks that arrive while the activity is closing are ignored.
        if (appState.getActivity().isFinishing()) {
            return;
        }
        if (fragment.scanSession.isSurvey()) {
            if (fragment.scanSession.getMode() == 1 && !fragment.mapView.getCalibrationOverlay().checkRoomSize()) return;
        } else if (appState.getActivity().isPredictiveEnabled() && !fragment.scanSession.isSurvey() && fragment.scanSession.getMode() == 1) {
            if (!fragment.mapView.getCalibrationOverlay().checkRoomSize()) return;
        } else {
            if (!fragment.isPredictiveReady() || fragment.isStopped()) {
                Toast.makeText(appState.getActivity(), ResourceIdsD.predictiveNotReady, Toast.LENGTH_SHORT).show();
                return;
            }
            if (fragment.scanSession.getMode() == 2 && fragment.mapView2 != null
                    && fragment.mapView2.getPredictiveModel() != null
                    && fragment.mapView2.getPredictiveModel().getPlanView() != null) {
                // The refresh thread is not joined, so the wall count and the step change below go
                // on without waiting for it; the refresh itself runs only on a fresh install.
                Thread t = new Thread(() -> {
                    try {
                        if (com.lansatec.predictive.SynchronizeFile.isFreshInstall()) {
                            com.lansatec.predictive.SynchronizeFile.refreshJsonFiles(fragment.mapView2.getPredictiveModel().getPlanView().getContext(),
                                    AppState.INSTANCE.getActivity().getStringPaths());
                        }
                    } catch (java.io.IOException e) {
                        // Only IOException is caught here; it is logged and the thread ends.
                        Log.e("Error SynchronizeFile.refreshJsonFiles", e.getMessage(), e);
                    }
                });
                t.start();
                int wallCount = fragment.mapView2.getPredictiveModel().getPlanView().getCountWalls();
                // With zero walls the step is not completed here. The dialog decides: the negative
                // button calls completeStep(true) and the positive button only closes the dialog.
                if (wallCount == 0) {
                    String warningText = appState.getActivity().getString(ResourceIdsD.noWallsWarning);
                    androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(appState.getActivity(), appState.getActivity().getDialogTheme())
                            .setMessage(warningText)
                            .setPositiveButton(ResourceIdsD.noWallsPositive, null)
                            .setNegativeButton(ResourceIdsD.noWallsNegative, new RefreshOnConfirmListener(this))
                            .show();
                    appState.getActivity().setAlertDialog(dialog);
                    return;
                }
            }
        }
        // Reached when a check passed or no check applied, e.g. a survey in mode 2, or mode 2 with
        // walls drawn.
        fragment.goToNextStep(false);
    }
}
