package com.lansatec.netspot.menu.mapview;

class DelayedVisualizationStart implements Runnable {
    final VisualizationStartRunnable runnable;

    DelayedVisualizationStart(VisualizationStartRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        // The first refresh runs with checkboxChecked false and the second with it true. The busy
        // state is set between them, so keep this order: enabled (the submit found the map idle
        // and made it busy) switches it back, otherwise it stays busy.
        runnable.fragment.checkboxChecked = false;
        runnable.fragment.refreshHeatMap(false);
        runnable.fragment.setStopped(!runnable.enabled);
        runnable.fragment.checkboxChecked = true;
        runnable.fragment.refreshHeatMap(runnable.enabled);
    }
}
