/*
 * Runnable that, when run, passes its stored load callback to ImageLoader.notifyFailed and does
 * nothing else.
 */
package app.loader;

import app.image.LoadCallback;

public final class NotifyFailedTask implements Runnable {
    public final LoadCallback callback;

    public NotifyFailedTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        ImageLoader.notifyFailed(this.callback);
    }
}
