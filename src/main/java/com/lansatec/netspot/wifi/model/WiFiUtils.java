package com.lansatec.netspot.wifi.model;

import java.util.Locale;

/**
 * Signal and address helpers shared by the Wi-Fi model.
 */
public final class WiFiUtils {
    private static final int MIN_RSSI = -100;
    private static final int MAX_RSSI = -55;

    private WiFiUtils() {
    }

    /**
     * Bucket of a level in dBm, from 0 (at or below -100) to numLevels - 1 (at or above -55),
     * linear in between, e.g. -80 with 5 levels gives 1.78.
     */
    public static double calculateSignalLevel(double rssi, int numLevels) {
        if (rssi <= MIN_RSSI) {
            return 0;
        }
        if (rssi >= MAX_RSSI) {
            return numLevels - 1;
        }
        return (rssi - MIN_RSSI) * (numLevels - 1) / (MAX_RSSI - MIN_RSSI);
    }

    /**
     * The bucket counted from the strong end: numLevels - 1 - calculateSignalLevel.
     */
    public static double calculateSignalLevelReverse(double rssi, int numLevels) {
        return (numLevels - 1) - calculateSignalLevel(rssi, numLevels);
    }

    /**
     * An SSID is hidden when it is empty or the platform's placeholder for an unknown one.
     */
    public static boolean isHiddenSsid(String ssid) {
        return ssid == null || ssid.trim().isEmpty() || "<unknown ssid>".equals(ssid);
    }

    /**
     * The SSID as the platform reports a connection, with its surrounding quotes taken off.
     */
    public static String convertSSID(String ssid) {
        if (ssid == null) {
            return "";
        }
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * WifiInfo's little-endian IPv4 address as dotted text; empty for 0.
     */
    public static String convertIpAddress(int ipAddress) {
        if (ipAddress == 0) {
            return "";
        }
        return String.format(Locale.ENGLISH, "%d.%d.%d.%d",
                ipAddress & 0xff, (ipAddress >> 8) & 0xff, (ipAddress >> 16) & 0xff, (ipAddress >> 24) & 0xff);
    }
}
