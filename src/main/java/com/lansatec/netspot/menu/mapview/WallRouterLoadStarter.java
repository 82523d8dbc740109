package com.lansatec.netspot.menu.mapview;

import android.os.Handler;

import java.util.ArrayList;

/**
 * Both lists are raw. WallRouterLoadTask casts their items to WallSegment and RouterInfo, so
 * any other element type throws there.
 */
class WallRouterLoadStarter implements Runnable {
    final MapViewFragment fragment;
    final ArrayList walls;
    final ArrayList accessPoints;
    final com.lansatec.predictive.WallEditorView prediction;
    final com.lansatec.predictive.PredictiveLoader model;

    WallRouterLoadStarter(MapViewFragment fragment, ArrayList walls, ArrayList accessPoints, com.lansatec.predictive.WallEditorView prediction, com.lansatec.predictive.PredictiveLoader model) {
        this.fragment = fragment;
        this.walls = walls;
        this.accessPoints = accessPoints;
        this.prediction = prediction;
        this.model = model;
    }

    @Override
    public void run() {
        // Runs 100 ms later on the calling thread's looper, which must exist for Handler() to
        // work.
        new Handler().postDelayed(new WallRouterLoadTask(this), 100);
    }
}
