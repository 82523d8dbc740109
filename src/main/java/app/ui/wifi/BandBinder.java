/*
 * Binds the dialog's 2, 5 and 6 GHz band views to the band filter and reveals the band filter
 * group inside the dialog.
 */
package app.ui.wifi;

import android.app.Dialog;

import app.resources.ViewIds;

import com.lansatec.netspot.wifi.band.WiFiBand;
import com.lansatec.netspot.wifi.filter.adapter.EnumFilterAdapter;

import java.util.Map;
import java.util.TreeMap;

class BandBinder extends EnumBinder {
    /**
     * TreeMap over enum keys, so binding iterates bands in their declaration order.
     */
    static final Map labelIds = new TreeMap();

    static {
        labelIds.put(WiFiBand.GHZ2, ViewIds.band_2ghz);
        labelIds.put(WiFiBand.GHZ5, ViewIds.band_5ghz);
        labelIds.put(WiFiBand.GHZ6, ViewIds.band_6ghz);
    }

    BandBinder(EnumFilterAdapter enumSettings, Dialog dialog, Callback callback) {
        super(labelIds, enumSettings, dialog, ViewIds.band_filter_group, callback);
    }
}
