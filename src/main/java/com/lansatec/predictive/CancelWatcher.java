/*
 * Waits 100 ms, then interrupts the Heatmap's native investigation if it is still running; any
 * exception is printed.
 */
package com.lansatec.predictive;

class CancelWatcher implements Runnable{
  final Heatmap outer;
  CancelWatcher(Heatmap heatmap){ outer = heatmap; }

  @Override
  public void run() {
    try
    {
      Thread.sleep(100L);
      if (outer.investigating) { outer.cancelInvestigate(outer.mapPointer); }
    } catch (Exception e) { e.printStackTrace(); }
  }
}
