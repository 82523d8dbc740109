package com.lansatec.netspot.wifi.model;

/**
 * What a scan result does not say itself: the vendor of its BSSID, whether the device is connected
 * through it and whether it is one of the device's configured networks.
 */
public class WiFiAdditional {
    public static final WiFiAdditional EMPTY = new WiFiAdditional("", WiFiConnection.EMPTY, false);

    private final String vendorName;
    private final WiFiConnection wiFiConnection;
    private final boolean configuredNetwork;

    public WiFiAdditional(String vendorName, WiFiConnection wiFiConnection, boolean configuredNetwork) {
        this.vendorName = vendorName;
        this.wiFiConnection = wiFiConnection;
        this.configuredNetwork = configuredNetwork;
    }

    public String getVendorName() {
        return vendorName;
    }

    public WiFiConnection getWiFiConnection() {
        return wiFiConnection;
    }

    public boolean isConfiguredNetwork() {
        return configuredNetwork;
    }
}
