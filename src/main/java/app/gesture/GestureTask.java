/*
 * Runnable that, when run, calls MapController.dispatchGesture with the controller and the network
 * object it was built with.
 */
package app.gesture;

public final class GestureTask implements Runnable {
    public final MapController owner;
    public final WifiNetwork listener;

    public GestureTask(MapController owner, WifiNetwork listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public final void run() {
        MapController.dispatchGesture(this.owner, this.listener);
    }
}
