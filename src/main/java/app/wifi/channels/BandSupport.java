/*
 * Asks WifiManager whether the device supports the 6 GHz band; this call needs API 30.
 */
package app.wifi.channels;

import android.net.wifi.WifiManager;

public abstract class BandSupport {
    public static boolean is6GHzSupported(WifiManager wifiManager) {
        return wifiManager.is6GHzBandSupported();
    }
}
