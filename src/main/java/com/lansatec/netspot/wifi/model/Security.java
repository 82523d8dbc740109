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

    /**
     * Every security kind the capabilities name, as the SecurityMode column stores them after the
     * raw capabilities: bracketed labels weakest first, e.g. "[WPA2-PSK-CCMP][RSN-SAE-CCMP]" gives
     * "[WPA2 Personal][WPA3 Personal]" (the labels of WifiSecurityUtils.SecurityType, as the
     * access-point sheet reads them); "[Open]" when none is named. The kinds come from the
     * capabilities alone; ssid is the network they belong to.
     */
    public static String findAllForDB(String capabilities, String ssid) {
        String[] labels = {"Open", "WPS", "WEP", "WPA Personal", "WPA2 Personal", "WPA Enterprise", "WPA2 Enterprise", "WPA3 Personal", "WPA3 Enterprise"};
        boolean[] found = new boolean[labels.length];
        String text = capabilities == null ? "" : capabilities.toUpperCase();
        for (String tag : text.replace("[", "").split("]")) {
            String[] parts = tag.split("-");
            String protocol = parts[0];
            if (protocol.equals("WPS")) {
                found[1] = true;
            } else if (protocol.equals("WEP")) {
                found[2] = true;
            } else if (protocol.equals("OWE")) {
                found[0] = true;
            } else if (parts.length > 1 && (protocol.equals("WPA") || protocol.equals("WPA2") || protocol.equals("RSN") || protocol.equals("WPA3"))) {
                boolean wpa1 = protocol.equals("WPA");
                for (String key : parts[1].split("\\+")) {
                    if (key.contains("SUITE_B")) {
                        found[8] = true;
                    } else if (key.contains("SAE")) {
                        found[7] = true;
                    } else if (key.contains("EAP")) {
                        found[wpa1 ? 5 : 6] = true;
                    } else if (key.contains("PSK")) {
                        found[wpa1 ? 3 : 4] = true;
                    } else if (key.contains("OWE")) {
                        found[0] = true;
                    }
                }
            }
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < labels.length; i++) {
            if (found[i]) result.append('[').append(labels[i]).append(']');
        }
        return result.length() > 0 ? result.toString() : "[Open]";
    }

    public int getImageResource() {
        return imageResource;
    }

    public int getTextResource() {
        return textResource;
    }
}
