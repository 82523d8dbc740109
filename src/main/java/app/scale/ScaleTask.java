/*
 * Runnable that captures a recycle flag, a map controller, a width and height, a ratio and a
 * quality, and on run passes them in that same order to ScaleRenderer.render.
 */
package app.scale;

import app.gesture.MapController;

public final class ScaleTask implements Runnable {
    public final boolean recycle;
    public final MapController source;
    public final int width;
    public final int height;
    public final float ratio;
    public final int quality;

    /**
     * Every value is stored as given; no checks on size, ratio or quality happen here.
     */
    public ScaleTask(boolean recycle, MapController source, int width, int height, float ratio, int quality) {
        this.recycle = recycle;
        this.source = source;
        this.width = width;
        this.height = height;
        this.ratio = ratio;
        this.quality = quality;
    }

    @Override
    public final void run() {
        ScaleRenderer.render(this.recycle, this.source, this.width, this.height, this.ratio, this.quality);
    }
}
