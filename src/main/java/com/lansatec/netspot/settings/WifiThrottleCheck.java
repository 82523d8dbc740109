/*
 * Reports whether Wi-Fi scan throttling is on; the WifiManager call needs Android API level 30.
 */
package com.lansatec.netspot.settings;

import android.net.wifi.WifiManager;

public abstract class WifiThrottleCheck {
    public static boolean isThrottleEnabled(WifiManager wifiManager){
        return wifiManager.isScanThrottleEnabled();
    }
}
