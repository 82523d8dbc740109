/*
 * Refreshes the fragment's heat map twice: first with dateMatched false and a false argument,
 * then, after the loading state is switched on, with dateMatched true and the flag captured by the
 * DelayedVisualizationStarter that posted it.
 */
package com.lansatec.netspot.menu.mapview;

 class DelayedVisualizationRunner
 implements Runnable {
  final DelayedVisualizationStarter starter;

  DelayedVisualizationRunner(DelayedVisualizationStarter starter) {
    this.starter = starter;
  }

  @Override
  public void run() {
    this.starter.fragment.dateMatched = false;
    this.starter.fragment.refreshHeatMap(false);
    this.starter.fragment.setLoadingState(true, "delayedVisualizationStart");
    this.starter.fragment.dateMatched = true;
    this.starter.fragment.refreshHeatMap(this.starter.flag);
  }
}
