/*
 * Captures a fragment and a flag. When run, it posts a DelayedVisualizationRunner with zero delay,
 * so the refreshes happen on a later pass of the current thread's message loop instead of inline.
 */
package com.lansatec.netspot.menu.mapview;

import android.os.Handler;

 class DelayedVisualizationStarter
 implements Runnable {
  final MapViewFragment fragment;
  final boolean flag;

  DelayedVisualizationStarter(MapViewFragment fragment, boolean flag) {
    this.fragment = fragment;
    this.flag = flag;
  }

  @Override
  public void run() {
    new Handler().postDelayed((Runnable)new DelayedVisualizationRunner(this), 0L);
  }
}
