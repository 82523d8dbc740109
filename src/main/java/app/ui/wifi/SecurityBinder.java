package app.ui.wifi;

import android.app.Dialog;

import app.resources.ViewIds;

import network.SecurityType;
import filter.EnumSettings;

import java.util.Map;
import java.util.TreeMap;

/**
 * Security toggles in the dialog. TreeMap orders enum keys by declaration order, so views are
 * bound in that order.
 */
class SecurityBinder extends EnumBinder {
    static final Map labelIds = new TreeMap();

    static {
        labelIds.put(SecurityType.NONE, ViewIds.security_none);
        labelIds.put(SecurityType.WPS, ViewIds.security_wps);
        labelIds.put(SecurityType.WEP, ViewIds.security_wep);
        labelIds.put(SecurityType.WPA, ViewIds.security_wpa);
        labelIds.put(SecurityType.WPA2, ViewIds.security_wpa2);
        labelIds.put(SecurityType.WPA3, ViewIds.security_wpa3);
    }

    SecurityBinder(EnumSettings enumSettings, Dialog dialog, Callback callback) {
        super(labelIds, enumSettings, dialog, ViewIds.security_filter_group, callback);
    }
}
