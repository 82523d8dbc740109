package com.lansatec.netspot.wifi.exportdiscover;

import java.util.ArrayList;
import java.util.List;

/**
 * The access points checked for export, each with its SSID (the export file takes its name from
 * it and from the BSSID, its rows from the BSSID) and the colour its box is drawn in. A BSSID is
 * held at most once.
 */
public class ExportSelectedAccessPoints {
    private final List<SelectedAccessPoints> checkedBSSID = new ArrayList<>();

    /**
     * A copy, so callers can walk it while boxes are toggled.
     */
    public synchronized List<SelectedAccessPoints> getCheckedBSSID() {
        return new ArrayList<>(checkedBSSID);
    }

    public synchronized void addAccessPoint(String BSSID, String SSID, int color) {
        removeAccessPoint(BSSID);
        checkedBSSID.add(new SelectedAccessPoints(BSSID, SSID, color));
    }

    public synchronized void removeAccessPoint(String BSSID) {
        for (int i = checkedBSSID.size() - 1; i >= 0; i--) {
            if (checkedBSSID.get(i).getBSSID().equals(BSSID)) {
                checkedBSSID.remove(i);
            }
        }
    }

    public static class SelectedAccessPoints {
        private final String BSSID;
        private final String SSID;
        private final int color;

        SelectedAccessPoints(String BSSID, String SSID, int color) {
            this.BSSID = BSSID;
            this.SSID = SSID;
            this.color = color;
        }

        public String getBSSID() {
            return BSSID;
        }

        public String getSSID() {
            return SSID;
        }

        public int getColor() {
            return color;
        }
    }
}
