/*
 * Click handler for the negative button of the no-walls dialog; it calls goNext(true), whereas the
 * normal click path calls goNext(false).
 */
package com.lansatec.netspot.menu.mapview;

import android.content.DialogInterface;

 class ProceedListener
 implements DialogInterface.OnClickListener {
  final RefreshClickListener listener;

  ProceedListener(RefreshClickListener listener) {
    this.listener = listener;
  }

  public void onClick(DialogInterface dialog, int which) {
    this.listener.fragment.goNext(true);
  }
}
