package com.lansatec.netspot.wifi.band;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * The channels of one band: channel n sits at base + 5 * n MHz, and the band is cut into the
 * channel pairs (first, last) that the graphs show one at a time.
 */
public abstract class WiFiChannels {
    /**
     * Half the frequency span drawn around a pair on a channel graph.
     */
    public static final int FREQUENCY_SPREAD = 20;
    static final int FREQUENCY_STEP = 5;

    private final int baseFrequency;
    private final int frequencyStart;
    private final int frequencyEnd;
    private final List<Pair<WiFiChannel, WiFiChannel>> wiFiChannelPairs;

    WiFiChannels(int baseFrequency, int frequencyStart, int frequencyEnd, List<Pair<WiFiChannel, WiFiChannel>> wiFiChannelPairs) {
        this.baseFrequency = baseFrequency;
        this.frequencyStart = frequencyStart;
        this.frequencyEnd = frequencyEnd;
        this.wiFiChannelPairs = wiFiChannelPairs;
    }

    static WiFiChannel channel(int baseFrequency, int channel) {
        return new WiFiChannel(channel, baseFrequency + channel * FREQUENCY_STEP);
    }

    static Pair<WiFiChannel, WiFiChannel> pair(int baseFrequency, int first, int last) {
        return new Pair<>(channel(baseFrequency, first), channel(baseFrequency, last));
    }

    public boolean isInRange(int frequency) {
        return frequency >= frequencyStart && frequency <= frequencyEnd;
    }

    /**
     * The channel whose centre is the given frequency, or UNKNOWN outside the band.
     */
    public WiFiChannel getWiFiChannelByFrequency(int frequency) {
        if (!isInRange(frequency)) {
            return WiFiChannel.UNKNOWN;
        }
        return channel(baseFrequency, Math.round((frequency - baseFrequency) / (float) FREQUENCY_STEP));
    }

    public WiFiChannel getWiFiChannelByChannel(int channel) {
        return channel(baseFrequency, channel);
    }

    public List<Pair<WiFiChannel, WiFiChannel>> getWiFiChannelPairs() {
        return wiFiChannelPairs;
    }

    /**
     * The first pair, which for 2.4 GHz depends on the country.
     */
    public Pair<WiFiChannel, WiFiChannel> getWiFiChannelPairFirst(String countryCode) {
        return wiFiChannelPairs.get(0);
    }

    /**
     * Every channel of the pairs, one per channel number, in order.
     */
    public List<WiFiChannel> getAvailableChannels(String countryCode) {
        List<WiFiChannel> channels = new ArrayList<>();
        for (Pair<WiFiChannel, WiFiChannel> pair : wiFiChannelPairs) {
            for (int n = pair.first.getChannel(); n <= pair.second.getChannel(); n += channelStep()) {
                channels.add(channel(baseFrequency, n));
            }
        }
        return channels;
    }

    /**
     * Distance between two usable channel numbers of this band.
     */
    abstract int channelStep();
}
