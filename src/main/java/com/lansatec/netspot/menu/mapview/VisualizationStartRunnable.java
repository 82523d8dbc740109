/*
 * Defers DelayedVisualizationStart to a later pass of the current thread's message loop; new
 * Handler() needs that thread to have a Looper.
 */
package com.lansatec.netspot.menu.mapview;

class VisualizationStartRunnable implements Runnable {
    final MapViewFragment fragment;
    final boolean enabled;

    VisualizationStartRunnable(MapViewFragment fragment, boolean enabled) {
        this.fragment = fragment;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        new android.os.Handler().postDelayed(new DelayedVisualizationStart(this), 0L);
    }
}
