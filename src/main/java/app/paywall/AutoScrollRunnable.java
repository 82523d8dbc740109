/*
 * Wraps the fragment and its carousel adapter in a Runnable so the main-thread Handler can call
 * PayWallFragment.advancePage, which reposts the fragment's stored auto-scroll task.
 */
package app.paywall;

public final class AutoScrollRunnable implements Runnable {
    public final PayWallFragment fragment;
    public final PayWallAdapter adapter;

    public AutoScrollRunnable(
            PayWallFragment fragment,
            PayWallAdapter adapter) {
        this.fragment = fragment;
        this.adapter = adapter;
    }

    @Override
    public final void run() {
        PayWallFragment.advancePage(fragment, adapter);
    }
}
