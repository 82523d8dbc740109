/*
 * Derives an access point's band, channels and frequency span from its frequencies and width. The
 * band is fixed once in the constructor from the primary frequency. Both channel lookups then go
 * through that band's channel table, and strength comes from the level through Strength.calculate.
 */
package com.lansatec.netspot.wifi.model;

import com.lansatec.netspot.wifi.band.WiFiBand;
import com.lansatec.netspot.wifi.band.WiFiChannel;
import com.lansatec.netspot.wifi.band.WiFiWidth;

import java.util.Locale;

/**
 * Radio side of one access point: primary and centre frequency (MHz), channel width and level
 * (dBm).
 */
public class WiFiSignal {
    public static final WiFiSignal EMPTY = new WiFiSignal(0, 0, WiFiWidth.MHZ_20, 0);

    private final int primaryFrequency;
    private final int centerFrequency;
    private final WiFiWidth wiFiWidth;
    private final int level;
    private final WiFiBand wiFiBand;

    public WiFiSignal(int primaryFrequency, int centerFrequency, WiFiWidth wiFiWidth, int level) {
        this.primaryFrequency = primaryFrequency;
        // ScanResult leaves centerFreq0 at 0 for 20 MHz channels: the centre is the primary.
        this.centerFrequency = centerFrequency == 0 ? primaryFrequency : centerFrequency;
        this.wiFiWidth = wiFiWidth;
        this.level = level;
        this.wiFiBand = WiFiBand.find(primaryFrequency);
    }

    public int getPrimaryFrequency() {
        return primaryFrequency;
    }

    public int getCenterFrequency() {
        return centerFrequency;
    }

    public int getFrequencyStart() {
        // The span is the centre minus and plus half the width. For centre 5210 and half width h
        // it runs from 5210 - h to 5210 + h.
        return centerFrequency - wiFiWidth.getFrequencyWidthHalf();
    }

    public int getFrequencyEnd() {
        return centerFrequency + wiFiWidth.getFrequencyWidthHalf();
    }

    public WiFiBand getWiFiBand() {
        return wiFiBand;
    }

    public WiFiWidth getWiFiWidth() {
        return wiFiWidth;
    }

    public WiFiChannel getPrimaryWiFiChannel() {
        // The channel table belongs to the band found from the primary frequency.
        return wiFiBand.getWiFiChannels().getWiFiChannelByFrequency(primaryFrequency);
    }

    public WiFiChannel getCenterWiFiChannel() {
        // The centre frequency is looked up in the primary frequency's band table, not a band of
        // its own.
        return wiFiBand.getWiFiChannels().getWiFiChannelByFrequency(centerFrequency);
    }

    public int getLevel() {
        return level;
    }

    public Strength getStrength() {
        return Strength.calculate(level);
    }

    public boolean isInRange(int frequency) {
        // Both span ends count as inside.
        return frequency >= getFrequencyStart() && frequency <= getFrequencyEnd();
    }

    /**
     * "6" for a 20 MHz channel, "36 (42)" when the centre channel differs from the primary one.
     */
    public String getChannelDisplay() {
        int primary = getPrimaryWiFiChannel().getChannel();
        int center = getCenterWiFiChannel().getChannel();
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale; equal channels print
        // only once.
        return primary == center ? String.valueOf(primary) : String.format(Locale.ENGLISH, "%d (%d)", primary, center);
    }
}
