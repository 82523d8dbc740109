package app.ui.wifi;

import android.app.Dialog;

import app.resources.ViewIds;

import radio.Band;
import filter.EnumSettings;

import java.util.Map;
import java.util.TreeMap;

/**
 * Band toggles in the dialog's band group; keys sort by enum declaration order.
 */
class BandBinder extends EnumBinder {
    static final Map labelIds = new TreeMap();

    static {
        labelIds.put(Band.GHZ2, ViewIds.band_2ghz);
        labelIds.put(Band.GHZ5, ViewIds.band_5ghz);
        labelIds.put(Band.GHZ6, ViewIds.band_6ghz);
    }

    BandBinder(EnumSettings enumSettings, Dialog dialog, Callback callback) {
        super(labelIds, enumSettings, dialog, ViewIds.band_filter_group, callback);
    }
}
