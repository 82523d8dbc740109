/*
 * Channel table for 2.4 GHz, where channel n sits at 2407 + 5n MHz and channel 14 is handled apart
 * because 2484 MHz does not fit that step. The first pair, and from it the list of available
 * channels, depend on the country code.
 */
package com.lansatec.netspot.wifi.band;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 2.4 GHz: channels 1 to 13 (2412 to 2472 MHz), 1 to 11 in the countries that allow no more, and
 * 14 (2484 MHz) in Japan only.
 */
public class WiFiChannelsGHZ2 extends WiFiChannels {
    private static final int BASE = 2407;
    private static final List<String> COUNTRIES_11 = Arrays.asList("US", "CA", "TW", "CO", "DO", "GT", "MX", "PA", "PR", "UZ");
    static final Pair<WiFiChannel, WiFiChannel> SET = pair(BASE, 1, 13);

    WiFiChannelsGHZ2() {
        super(BASE, 2400, 2499, new ArrayList<>(Collections.singletonList(SET)));
    }

    @Override
    public WiFiChannel getWiFiChannelByFrequency(int frequency) {
        // By the 5 MHz rule 2484 would round to channel 15 ((2484 - 2407) / 5 = 15.4), so it is
        // mapped to 14 directly.
        if (frequency == 2484) {
            return new WiFiChannel(14, 2484);
        }
        return super.getWiFiChannelByFrequency(frequency);
    }

    @Override
    public Pair<WiFiChannel, WiFiChannel> getWiFiChannelPairFirst(String countryCode) {
        // Null counts as no country, and upper-casing lets "us" match "US".
        String country = countryCode == null ? "" : countryCode.toUpperCase();
        if (COUNTRIES_11.contains(country)) {
            return pair(BASE, 1, 11);
        }
        if ("JP".equals(country)) {
            return new Pair<>(SET.first, new WiFiChannel(14, 2484));
        }
        return SET;
    }

    @Override
    public List<WiFiChannel> getAvailableChannels(String countryCode) {
        Pair<WiFiChannel, WiFiChannel> pair = getWiFiChannelPairFirst(countryCode);
        List<WiFiChannel> channels = new ArrayList<>();
        // The loop stops at 13, so channel 14 is never built from the formula (which would give
        // 2477 MHz); it is taken from the pair instead. Example: "JP" gives 1 to 13 then 14, "US"
        // gives 1 to 11.
        for (int n = pair.first.getChannel(); n <= Math.min(13, pair.second.getChannel()); n++) {
            channels.add(channel(BASE, n));
        }
        if (pair.second.getChannel() == 14) {
            channels.add(pair.second);
        }
        return channels;
    }

    @Override
    int channelStep() {
        return 1;
    }
}
