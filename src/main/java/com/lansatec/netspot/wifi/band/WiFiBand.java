package com.lansatec.netspot.wifi.band;

import com.lansatec.netspot.R;

/**
 * The three Wi-Fi bands, each with its label and its channel table.
 */
public enum WiFiBand {
    GHZ2(R.string.wifi_band_2ghz, new WiFiChannelsGHZ2()),
    GHZ5(R.string.wifi_band_5ghz, new WiFiChannelsGHZ5()),
    GHZ6(R.string.wifi_band_6ghz, new WiFiChannelsGHZ6());

    private final int textResource;
    private final WiFiChannels wiFiChannels;

    WiFiBand(int textResource, WiFiChannels wiFiChannels) {
        this.textResource = textResource;
        this.wiFiChannels = wiFiChannels;
    }

    /**
     * The band holding the frequency (MHz); 2.4 GHz when none does.
     */
    public static WiFiBand find(int frequency) {
        for (WiFiBand wiFiBand : values()) {
            if (wiFiBand.wiFiChannels.isInRange(frequency)) {
                return wiFiBand;
            }
        }
        return GHZ2;
    }

    public int getTextResource() {
        return textResource;
    }

    public WiFiChannels getWiFiChannels() {
        return wiFiChannels;
    }
}
