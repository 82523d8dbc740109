/*
 * Decides, on click, whether the map screen moves on through the fragment's goNext, stops, or asks
 * first. Once a survey has started, it blocks only a type 1 project whose calibration is
 * incomplete. Before a survey, it checks pending calibration and requires a predictive model and
 * an unlocked map. For type 2 projects it also starts a background JSON refresh and shows a
 * confirmation dialog when the editor has no walls. The static helper performs the refresh and is
 * what RefreshJsonRunnable calls.
 */
package com.lansatec.netspot.menu.mapview;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.lansatec.predictive.SynchronizeFile;

import java.io.IOException;

 class RefreshClickListener
 implements View.OnClickListener {
  final MapViewFragment fragment;

  RefreshClickListener(MapViewFragment fragment) {
    this.fragment = fragment;
  }

  /**
   * Refreshes the JSON files only when SynchronizeFile reports a fresh install, using the editor's
   * context and the activity's data directory; an IOException is logged and swallowed, so the
   * caller never sees the failure.
   */
  public static void refreshJsonFiles(RefreshClickListener listener) {
    try {
      if (SynchronizeFile.isFreshInstall()) {
        SynchronizeFile.refreshJsonFiles(listener.fragment.mapContainer.getPredictiveModel().getEditor().getContext(), com.lansatec.netspot.AppState.INSTANCE.getActivity().getDataDirectory());
      }
    }
    catch (IOException fail) {
      Log.e((String)"Error SynchronizeFile.refreshJsonFiles", (String)fail.getMessage(), (Throwable)fail);
    }
  }

  @Override
  public void onClick(View view) {
    boolean myMapState;
    com.lansatec.netspot.AppState app = com.lansatec.netspot.AppState.INSTANCE;
    // Nothing happens while the activity is finishing.
    if (app.getActivity().isFinishing()) {
      return;
    }
    if (this.fragment.scanSession.isSurveyStarted()) {
      if (this.fragment.scanSession.getProjectType() == 1 && !this.fragment.mapView.getCalibrationOverlay().isComplete()) {
        return;
      }
    } else {
      validated: {
        calibrationCheck: {
          // Each break falls through to the model checks. For a pending calibration on a type 1
          // project, an incomplete calibration returns at once, and a complete one skips every
          // check and goes straight to goNext(false).
          if (!app.getActivity().isCalibrationPending()) break calibrationCheck;
          if (this.fragment.scanSession.isSurveyStarted()) break calibrationCheck;
          if (this.fragment.scanSession.getProjectType() != 1) break calibrationCheck;
          if (this.fragment.mapView.getCalibrationOverlay().isComplete()) break validated;
          return;
        }
        // With no predictive model, or with the map locked, a toast is shown and the screen does
        // not move on.
        if (!this.fragment.hasPredictiveModel() || this.fragment.isMapLocked()) {
          Toast.makeText(app.getActivity(), 2131820869, 0).show();
          return;
        }
        if (this.fragment.scanSession.getProjectType() == 2) {
          myMapState = false;
          if (this.fragment.mapContainer != null) {
            myMapState = false;
            if (this.fragment.mapContainer.getPredictiveModel() != null) {
              myMapState = false;
              if (this.fragment.mapContainer.getPredictiveModel().getEditor() != null) {
                // The refresh runs on its own thread, so the wall count check below does not wait
                // for it to finish.
                Thread refreshThread = new Thread((Runnable)new RefreshJsonRunnable(this));
                refreshThread.start();
                myMapState = false;
                // myMapState becomes true only for a type 2 project whose container, model and
                // editor all exist and whose wall count is 0; a null anywhere in that chain leaves
                // it false.
                if (this.fragment.mapContainer.getPredictiveModel().getEditor().getCountWalls() == 0) {
                  myMapState = true;
                }
              }
            }
          }
        } else {
          myMapState = false;
        }
        // A predictive project without walls asks for confirmation first
        if (myMapState) {
          String noWallsWarning = app.getActivity().getString(2131820976);
          AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(app.getActivity(), app.getActivity().getDialogTheme()).setMessage((CharSequence)noWallsWarning).setPositiveButton(2131820977, new DismissListener(this)).setNegativeButton(2131820978, new ProceedListener(this));
          AlertDialog dialog = dialogBuilder.show();
          // The dialog is handed to the activity and the click ends here; the dialog's buttons
          // make the choice.
          app.getActivity().setAlertDialog(dialog);
          return;
        }
      }
    }
    this.fragment.goNext(false);
  }
}
