package com.lansatec.netspot.wifi.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * One access point of a scan: SSID, BSSID, capabilities, signal, the additional facts about it, the
 * time it was last seen and whether it was missing from the latest scan ("invisible"). In a
 * grouped list it carries the other access points of its group as children.
 */
public class WiFiDetail implements Comparable<WiFiDetail> {
    public static final WiFiDetail EMPTY = new WiFiDetail("", "", "", WiFiSignal.EMPTY, WiFiAdditional.EMPTY, new Date(0), false);

    private final String SSID;
    private final String BSSID;
    private final String capabilities;
    private final WiFiSignal wiFiSignal;
    private final WiFiAdditional wiFiAdditional;
    private final Date timestamp;
    private final boolean invisible;
    private final List<WiFiDetail> children = new ArrayList<>();

    public WiFiDetail(String SSID, String BSSID, String capabilities, WiFiSignal wiFiSignal,
                      WiFiAdditional wiFiAdditional, Date timestamp, boolean invisible) {
        this.SSID = SSID == null ? "" : SSID;
        this.BSSID = BSSID == null ? "" : BSSID;
        this.capabilities = capabilities == null ? "" : capabilities;
        this.wiFiSignal = wiFiSignal;
        this.wiFiAdditional = wiFiAdditional;
        this.timestamp = timestamp;
        this.invisible = invisible;
    }

    /**
     * A copy of the access point with the given children.
     */
    public WiFiDetail(WiFiDetail wiFiDetail, List<WiFiDetail> children) {
        this(wiFiDetail.SSID, wiFiDetail.BSSID, wiFiDetail.capabilities, wiFiDetail.wiFiSignal,
                wiFiDetail.wiFiAdditional, wiFiDetail.timestamp, wiFiDetail.invisible);
        this.children.addAll(children);
    }

    public String getSSID() {
        return SSID;
    }

    public String getBSSID() {
        return BSSID;
    }

    public String getCapabilities() {
        return capabilities;
    }

    public Security getSecurity() {
        return Security.findOne(capabilities);
    }

    public WiFiSignal getWiFiSignal() {
        return wiFiSignal;
    }

    public WiFiAdditional getWiFiAdditional() {
        return wiFiAdditional;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public boolean isHidden() {
        return WiFiUtils.isHiddenSsid(SSID);
    }

    public boolean isConnected() {
        WiFiConnection connection = wiFiAdditional.getWiFiConnection();
        return connection.isConnected() && BSSID.equalsIgnoreCase(connection.getBSSID());
    }

    /**
     * "SSID (BSSID)".
     */
    public String getTitle() {
        return String.format("%s (%s)", SSID, BSSID);
    }

    public List<WiFiDetail> getChildren() {
        return Collections.unmodifiableList(children);
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WiFiDetail)) return false;
        WiFiDetail that = (WiFiDetail) o;
        return SSID.equals(that.SSID) && BSSID.equalsIgnoreCase(that.BSSID);
    }

    @Override
    public int hashCode() {
        return 31 * SSID.hashCode() + BSSID.toLowerCase().hashCode();
    }

    /**
     * By BSSID, then SSID: one entry per access point in a sorted set.
     */
    @Override
    public int compareTo(WiFiDetail other) {
        int result = BSSID.compareToIgnoreCase(other.BSSID);
        return result != 0 ? result : SSID.compareTo(other.SSID);
    }

    @Override
    public String toString() {
        return getTitle();
    }
}
