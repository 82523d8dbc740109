/*
 * Click handler for the positive button of RefreshClickListener's no-walls dialog; its body is
 * empty, so pressing that button only dismisses the dialog.
 */
package com.lansatec.netspot.menu.mapview;

import android.content.DialogInterface;

 class DismissListener
 implements DialogInterface.OnClickListener {
  final RefreshClickListener listener;

  DismissListener(RefreshClickListener listener) {
    this.listener = listener;
  }

  public void onClick(DialogInterface dialog, int which) {
  }
}
