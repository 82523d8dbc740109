/*
 * Binds the dialog's six security views (NONE, WPS, WEP, WPA, WPA2, WPA3) to the security filter
 * and reveals the security filter group; the TreeMap visits them in Security declaration order.
 */
package app.ui.wifi;

import android.app.Dialog;

import app.resources.ViewIds;

import com.lansatec.netspot.wifi.model.Security;
import com.lansatec.netspot.wifi.filter.adapter.EnumFilterAdapter;

import java.util.Map;
import java.util.TreeMap;

class SecurityBinder extends EnumBinder {
    static final Map labelIds = new TreeMap();

    static {
        labelIds.put(Security.NONE, ViewIds.security_none);
        labelIds.put(Security.WPS, ViewIds.security_wps);
        labelIds.put(Security.WEP, ViewIds.security_wep);
        labelIds.put(Security.WPA, ViewIds.security_wpa);
        labelIds.put(Security.WPA2, ViewIds.security_wpa2);
        labelIds.put(Security.WPA3, ViewIds.security_wpa3);
    }

    SecurityBinder(EnumFilterAdapter enumSettings, Dialog dialog, Callback callback) {
        super(labelIds, enumSettings, dialog, ViewIds.security_filter_group, callback);
    }
}
