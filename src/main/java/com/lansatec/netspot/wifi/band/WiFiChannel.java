/*
 * Pairs a channel number with its centre frequency in MHz, and serves as the ends of channel pairs
 * and as the result of channel lookups.
 */
package com.lansatec.netspot.wifi.band;

/**
 * One Wi-Fi channel: its number and its centre frequency in MHz.
 */
public class WiFiChannel implements Comparable<WiFiChannel> {
    /**
     * Lookups return this for frequencies outside a band; its frequency of 0 matches no real
     * channel.
     */
    public static final WiFiChannel UNKNOWN = new WiFiChannel(0, 0);

    private final int channel;
    private final int frequency;

    public WiFiChannel(int channel, int frequency) {
        this.channel = channel;
        this.frequency = frequency;
    }

    public int getChannel() {
        return channel;
    }

    public int getFrequency() {
        return frequency;
    }

    @Override
    public int compareTo(WiFiChannel other) {
        // Order uses only the channel number, while equals also checks frequency, so same number
        // with different frequencies compares as 0 but is not equal.
        return Integer.compare(channel, other.channel);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WiFiChannel)) return false;
        WiFiChannel that = (WiFiChannel) o;
        return channel == that.channel && frequency == that.frequency;
    }

    @Override
    public int hashCode() {
        return 31 * channel + frequency;
    }

    @Override
    public String toString() {
        return String.valueOf(channel);
    }
}
