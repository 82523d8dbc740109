/*
 * Holds a render mode, an enabled flag and a pair of WiFi channels. Construction sets the mode to
 * RENDER_DEFAULT and the pair to WiFiChannelsGHZ5.SET1, and isDefaultMode reports whether the mode
 * still equals that value.
 */
package app.map.overlay;

import androidx.core.util.Pair;

import com.lansatec.netspot.wifi.band.WiFiChannel;
import com.lansatec.netspot.wifi.band.WiFiChannelsGHZ5;

public class RenderConfig {

    /**
     * Bit 12 set, so the value is 4096.
     */
    private static final int RENDER_DEFAULT = 0b0001 << 12;

    private int mode;
    private final boolean enabled;
    private Pair<WiFiChannel, WiFiChannel> renderer;


public RenderConfig(boolean enabled) {
    this.enabled = enabled;
    setMode(RENDER_DEFAULT );
    setRenderer(WiFiChannelsGHZ5.SET1);
}

public boolean isDefaultMode() {
    return mode == RENDER_DEFAULT;
}

public void setMode(int mode) {
    this.mode = mode;
}

public void setRenderer(Pair<WiFiChannel, WiFiChannel> renderer) {
    this.renderer = renderer;
}


}
