package com.lansatec.netspot.wifi.model;

import com.lansatec.netspot.R;

/**
 * Security of a network as read from its capabilities string ("[WPA2-PSK-CCMP][ESS]"), from the
 * weakest to the strongest.
 */
public enum Security {
    NONE(R.drawable.icon_unlocked, R.string.security_none),
    WPS(R.drawable.icon_locked, R.string.security_wps),
    WEP(R.drawable.icon_locked, R.string.security_wep),
    WPA(R.drawable.icon_locked, R.string.security_wpa),
    WPA2(R.drawable.icon_locked, R.string.security_wpa2),
    WPA3(R.drawable.icon_locked, R.string.security_wpa3);

    private final int imageResource;
    private final int textResource;

    Security(int imageResource, int textResource) {
        this.imageResource = imageResource;
        this.textResource = textResource;
    }

    /**
     * The strongest kind the capabilities name; NONE when they name none.
     */
    public static Security findOne(String capabilities) {
        String text = capabilities == null ? "" : capabilities.toUpperCase();
        if (text.contains("SAE") || text.contains("OWE") || text.contains("SUITE_B") || text.contains("WPA3")) {
            return WPA3;
        }
        if (text.contains("WPA2") || text.contains("RSN")) {
            return WPA2;
        }
        if (text.contains("WPA")) {
            return WPA;
        }
        if (text.contains("WEP")) {
            return WEP;
        }
        if (text.contains("WPS")) {
            return WPS;
        }
        return NONE;
    }

    public int getImageResource() {
        return imageResource;
    }

    public int getTextResource() {
        return textResource;
    }
}
