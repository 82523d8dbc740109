package app.map.overlay;

import logging.Renderer;
import wifi.Renderers;

public class RenderConfig {

    /**
     * 1 << 12, i.e. 4096; new configs start in this mode.
     */
    private static final int RENDER_DEFAULT = 0b0001 << 12;

    private int mode;
    private final boolean enabled;
    private Renderer renderer;


public RenderConfig(boolean enabled) {
    this.enabled = enabled;
    setMode(RENDER_DEFAULT );
    setRenderer(Renderers.DEFAULT);
}

/**
 * Compares the whole mode value, so any added bits make this false.
 */
public boolean isDefaultMode() {
    return mode == RENDER_DEFAULT;
}

public void setMode(int mode) {
    this.mode = mode;
}

public void setRenderer(Renderer renderer) {
    this.renderer = renderer;
}


}
