/*
 * Channel widths, looked up by the index that ScanResult.channelWidth reports.
 */
package com.lansatec.netspot.wifi.band;

import android.net.wifi.ScanResult;

/**
 * Channel width, in the order of ScanResult.channelWidth (CHANNEL_WIDTH_20MHZ ... 320MHZ).
 */
public enum WiFiWidth {
    MHZ_20(20),
    MHZ_40(40),
    MHZ_80(80),
    MHZ_160(160),
    /**
     * 80+80 spans 160 MHz in total, the same as MHZ_160.
     */
    MHZ_80_PLUS(160),
    MHZ_320(320);

    private final int frequencyWidth;

    WiFiWidth(int frequencyWidth) {
        this.frequencyWidth = frequencyWidth;
    }

    public static WiFiWidth find(int channelWidth) {
        // The lookup is by position, so the declaration order must stay as it is; any index out of
        // range falls back to 20 MHz.
        return channelWidth >= 0 && channelWidth < values().length ? values()[channelWidth] : MHZ_20;
    }

    public static WiFiWidth find(ScanResult scanResult) {
        return find(scanResult.channelWidth);
    }

    public int getFrequencyWidth() {
        return frequencyWidth;
    }

    public int getFrequencyWidthHalf() {
        return frequencyWidth / 2;
    }
}
