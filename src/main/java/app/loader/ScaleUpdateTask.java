/*
 * Runnable that, when run, calls ImageLoader.updateScale with the loader and the scale value
 * captured at construction.
 */
package app.loader;

public final class ScaleUpdateTask implements Runnable {
    public final ImageLoader owner;
    public final float scale;

    public ScaleUpdateTask(ImageLoader owner, float scale) {
        this.owner = owner;
        this.scale = scale;
    }

    @Override
    public final void run() {
        ImageLoader.updateScale(this.owner, this.scale);
    }
}
