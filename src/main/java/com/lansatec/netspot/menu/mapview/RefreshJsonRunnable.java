/*
 * Lets RefreshClickListener run its static JSON refresh on a separate thread; it holds the
 * listener whose fragment supplies the editor's context.
 */
package com.lansatec.netspot.menu.mapview;

public final class RefreshJsonRunnable implements Runnable {
    public final RefreshClickListener refreshListener;
    public RefreshJsonRunnable(RefreshClickListener listener) {
        this.refreshListener = listener;
    }

    @Override
    public final void run() {
        RefreshClickListener.refreshJsonFiles(refreshListener);
    }
}
