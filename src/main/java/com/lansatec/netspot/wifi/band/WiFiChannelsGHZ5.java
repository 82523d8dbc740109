package com.lansatec.netspot.wifi.band;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 5 GHz, in the three ranges the graphs show: 36-64, 100-144 and 149-165 (20 MHz channels are 4
 * numbers apart).
 */
public class WiFiChannelsGHZ5 extends WiFiChannels {
    private static final int BASE = 5000;
    public static final Pair<WiFiChannel, WiFiChannel> SET1 = pair(BASE, 36, 64);
    public static final Pair<WiFiChannel, WiFiChannel> SET2 = pair(BASE, 100, 144);
    public static final Pair<WiFiChannel, WiFiChannel> SET3 = pair(BASE, 149, 165);

    WiFiChannelsGHZ5() {
        super(BASE, 5150, 5895, new ArrayList<>(Arrays.asList(SET1, SET2, SET3)));
    }

    @Override
    int channelStep() {
        return 4;
    }
}
