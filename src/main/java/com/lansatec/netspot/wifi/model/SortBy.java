/*
 * Each list order holds one comparator over WiFiDetail, and find turns a stored index into an
 * order. The comparators chain their tie-breaks: channel falls back to strength, strength to SSID,
 * and SSID to BSSID. So two entries tie only under TIMESTAMP or when channel, level, SSID and
 * BSSID all match (the last two without regard to case).
 */
package com.lansatec.netspot.wifi.model;

import java.util.Comparator;

/**
 * Orders of the access point lists.
 */
public enum SortBy {
    STRENGTH(new StrengthComparator()),
    SSID(new SSIDComparator()),
    CHANNEL(new ChannelComparator()),
    TIMESTAMP(new TimestampComparator());

    private final Comparator<WiFiDetail> comparator;

    SortBy(Comparator<WiFiDetail> comparator) {
        this.comparator = comparator;
    }

    /**
     * An index outside 0 to 3, negative ones included, gives STRENGTH instead of throwing.
     */
    public static SortBy find(int index) {
        return index >= 0 && index < values().length ? values()[index] : STRENGTH;
    }

    public Comparator<WiFiDetail> comparator() {
        return comparator;
    }

    /**
     * Strongest first, then SSID, then BSSID.
     */
    static class StrengthComparator implements Comparator<WiFiDetail> {
        @Override
        public int compare(WiFiDetail lhs, WiFiDetail rhs) {
            // Passing rhs before lhs makes the order descending: levels -40 and -70 put the -40
            // entry first.
            int result = Integer.compare(rhs.getWiFiSignal().getLevel(), lhs.getWiFiSignal().getLevel());
            return result != 0 ? result : SSID.comparator().compare(lhs, rhs);
        }
    }

    /**
     * SSID without regard to case, then BSSID.
     */
    static class SSIDComparator implements Comparator<WiFiDetail> {
        @Override
        public int compare(WiFiDetail lhs, WiFiDetail rhs) {
            int result = lhs.getSSID().compareToIgnoreCase(rhs.getSSID());
            return result != 0 ? result : lhs.getBSSID().compareToIgnoreCase(rhs.getBSSID());
        }
    }

    /**
     * Channel, then strength.
     */
    static class ChannelComparator implements Comparator<WiFiDetail> {
        @Override
        public int compare(WiFiDetail lhs, WiFiDetail rhs) {
            int result = Integer.compare(lhs.getWiFiSignal().getPrimaryWiFiChannel().getChannel(), rhs.getWiFiSignal().getPrimaryWiFiChannel().getChannel());
            // On the same channel the strength order decides, and that in turn falls back to SSID
            // and then BSSID.
            return result != 0 ? result : STRENGTH.comparator().compare(lhs, rhs);
        }
    }

    /**
     * Oldest sighting first.
     */
    static class TimestampComparator implements Comparator<WiFiDetail> {
        @Override
        public int compare(WiFiDetail lhs, WiFiDetail rhs) {
            // This order has no tie-break, so entries with equal timestamps keep their input order
            // under a stable sort.
            return lhs.getTimestamp().compareTo(rhs.getTimestamp());
        }
    }
}
