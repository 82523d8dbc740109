/*
 * Runs the follow-up chosen by the checker's mode once panning has settled. Mode 0 continues to
 * the fragment's next step with the three flags, and mode 1 changes the requested orientation and
 * opens the marker dialog with the captured marker, controller and data. Any other mode does
 * nothing.
 */
package com.lansatec.netspot.menu.mapview;

import com.lansatec.netspot.AppState;

 class PanEndFinisher
 implements Runnable {
  final PanEndChecker checker;

  PanEndFinisher(PanEndChecker checker) {
    this.checker = checker;
  }

  public void run() {
    PanEndChecker checkerRef = this.checker;
    switch (checkerRef.mode) {
      case 0: {
        checkerRef.fragment.nextStep(checkerRef.flagOne, checkerRef.flagTwo, checkerRef.flagThree);
        break;
      }
      case 1: {
        AppState.INSTANCE.getActivity().setRequestedOrientation(4);
        PanEndChecker panChecker = this.checker;
        panChecker.fragment.showMarkerDialog(panChecker.marker, panChecker.controller, panChecker.data, panChecker.flagFour, panChecker.flagFive, false);
        break;
      }
    }
  }
}
