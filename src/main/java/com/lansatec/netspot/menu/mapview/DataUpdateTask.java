/*
 * Holds the fragment, the wall and router lists, the editor and the loader for one data load. When
 * run, it posts a DataUpdateApplier with a 100 ms delay, and the applier does the work by reading
 * these fields.
 */
package com.lansatec.netspot.menu.mapview;

import android.os.Handler;

import com.lansatec.predictive.PredictiveLoader;
import com.lansatec.predictive.WallEditorView;

import java.util.ArrayList;

 class DataUpdateTask
 implements Runnable {
  final MapViewFragment fragment;
  final ArrayList walls;
  final ArrayList routers;
  final WallEditorView editor;
  final PredictiveLoader loader;

  DataUpdateTask(MapViewFragment fragment, ArrayList walls, ArrayList routers, WallEditorView editor, PredictiveLoader loader) {
    this.fragment = fragment;
    this.walls = walls;
    this.routers = routers;
    this.editor = editor;
    this.loader = loader;
  }

  @Override
  public void run() {
    // The no-argument Handler uses the current thread's Looper, so run must be called on a thread
    // that has one.
    new Handler().postDelayed((Runnable)new DataUpdateApplier(this), 100L);
  }
}
