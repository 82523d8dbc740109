/*
 * Channel table for 6 GHz. Channel 1 is at 5955 MHz and 229 at 7095 MHz, while any frequency from
 * 5925 to 7125 counts as in the band.
 */
package com.lansatec.netspot.wifi.band;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 6 GHz (channel n at 5950 + 5n MHz), in the seven ranges the graphs show: 1-29, 33-61, 65-93,
 * 97-125, 129-157, 161-189 and 193-229.
 */
public class WiFiChannelsGHZ6 extends WiFiChannels {
    private static final int BASE = 5950;
    public static final Pair<WiFiChannel, WiFiChannel> SET1 = pair(BASE, 1, 29);
    public static final Pair<WiFiChannel, WiFiChannel> SET2 = pair(BASE, 33, 61);
    public static final Pair<WiFiChannel, WiFiChannel> SET3 = pair(BASE, 65, 93);
    public static final Pair<WiFiChannel, WiFiChannel> SET4 = pair(BASE, 97, 125);
    public static final Pair<WiFiChannel, WiFiChannel> SET5 = pair(BASE, 129, 157);
    public static final Pair<WiFiChannel, WiFiChannel> SET6 = pair(BASE, 161, 189);
    public static final Pair<WiFiChannel, WiFiChannel> SET7 = pair(BASE, 193, 229);

    WiFiChannelsGHZ6() {
        super(BASE, 5925, 7125, new ArrayList<>(Arrays.asList(SET1, SET2, SET3, SET4, SET5, SET6, SET7)));
    }

    @Override
    int channelStep() {
        // Counting from each pair's first number in steps of 4 gives 1, 5, 9 and so on; the pair 1
        // to 29 yields (29 - 1) / 4 + 1 = 8 channels.
        return 4;
    }
}
