/*
 * Describes the current connection, with EMPTY standing for none. Equality looks only at SSID and
 * BSSID, and isConnected tests against EMPTY through it.
 */
package com.lansatec.netspot.wifi.model;

/**
 * The network the device is connected to: SSID, BSSID, IP address and link speed (Mbps).
 */
public class WiFiConnection {
    public static final int LINK_SPEED_INVALID = -1;
    public static final WiFiConnection EMPTY = new WiFiConnection("", "", "", LINK_SPEED_INVALID);

    private final String SSID;
    private final String BSSID;
    private final String ipAddress;
    private final int linkSpeed;

    public WiFiConnection(String SSID, String BSSID, String ipAddress, int linkSpeed) {
        this.SSID = SSID;
        this.BSSID = BSSID;
        this.ipAddress = ipAddress;
        this.linkSpeed = linkSpeed;
    }

    public WiFiConnection(String SSID, String BSSID) {
        this(SSID, BSSID, "", LINK_SPEED_INVALID);
    }

    public String getSSID() {
        return SSID;
    }

    public String getBSSID() {
        return BSSID;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public int getLinkSpeed() {
        return linkSpeed;
    }

    public boolean isConnected() {
        // IP address and link speed play no part here. A connection whose SSID and BSSID are both
        // empty counts as not connected, even with an address set.
        return !EMPTY.equals(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WiFiConnection)) return false;
        WiFiConnection that = (WiFiConnection) o;
        return SSID.equals(that.SSID) && BSSID.equalsIgnoreCase(that.BSSID);
    }

    @Override
    public int hashCode() {
        // The BSSID is lowercased to agree with equalsIgnoreCase, so "AA:BB" and "aa:bb" hash
        // alike.
        return 31 * SSID.hashCode() + BSSID.toLowerCase().hashCode();
    }
}
