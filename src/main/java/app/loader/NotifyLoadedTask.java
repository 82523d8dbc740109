/*
 * Runnable that, when run, passes its stored load callback to ImageLoader.notifyLoaded and does
 * nothing else.
 */
package app.loader;

import app.image.LoadCallback;

public final class NotifyLoadedTask implements Runnable {
    public final LoadCallback callback;

    public NotifyLoadedTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        ImageLoader.notifyLoaded(this.callback);
    }
}
