package com.lansatec.netspot.wifi.model;

/**
 * How access points are gathered under one list row: not at all, by SSID or by channel.
 */
public enum GroupBy {
    NONE,
    SSID,
    CHANNEL;

    public static GroupBy find(int index) {
        return index >= 0 && index < values().length ? values()[index] : NONE;
    }

    /**
     * Key shared by the access points of one group.
     */
    public String groupKey(WiFiDetail wiFiDetail) {
        switch (this) {
            case SSID:
                return wiFiDetail.getSSID();
            case CHANNEL:
                return String.valueOf(wiFiDetail.getWiFiSignal().getPrimaryWiFiChannel().getChannel());
            default:
                return wiFiDetail.getBSSID();
        }
    }
}
