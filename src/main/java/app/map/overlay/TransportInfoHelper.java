/*
 * Static wrapper returning the TransportInfo held by the given NetworkCapabilities.
 */
package app.map.overlay;

import android.net.NetworkCapabilities;
import android.net.TransportInfo;

public abstract class TransportInfoHelper {
    public static TransportInfo getTransportInfo(NetworkCapabilities networkCapabilities) {
        return networkCapabilities.getTransportInfo();
    }
}
