package com.lansatec.netspot.visualization;

import app.map.markers.WifiItem;
import com.lansatec.netspot.wifi.band.WiFiWidth;

/**
 * One network chosen for the heat map of a survey: its BSSID, name, channels, width, modes and
 * security, whether it is selected, and its signal (dBm, 0 when not measured here).
 * It is the heat map's network item (WifiItem), so the triangulation can look it up by BSSID.
 */
public class Networks extends WifiItem {

    private final String bssid;
    private final String ssid;
    private final int primaryChannel;
    private final int centerChannel;
    private final WiFiWidth width;
    private final String phyModes;
    private final String security;
    private boolean selected;
    private int signal;

    public Networks(String bssid, String ssid, int primaryChannel, int centerChannel, WiFiWidth width,
                    String phyModes, String security, boolean selected, int signal) {
        super(bssid, ssid, primaryChannel, signal, width, "", security, selected, 0);
        this.bssid = bssid;
        this.ssid = ssid;
        this.primaryChannel = primaryChannel;
        this.centerChannel = centerChannel;
        this.width = width;
        this.phyModes = phyModes;
        this.security = security;
        this.selected = selected;
        this.signal = signal;
    }

    public String getBSSID() {
        return bssid;
    }

    public String getSSID() {
        return ssid;
    }

    public int getPrimaryChannel() {
        return primaryChannel;
    }

    public int getCenterChannel() {
        return centerChannel;
    }

    public WiFiWidth getWidth() {
        return width;
    }

    public String getPhyModes() {
        return phyModes;
    }

    public String getSecurity() {
        return security;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getSignal() {
        return signal;
    }

    public void setSignal(int signal) {
        this.signal = signal;
    }
}
