package app.ui.wifi;

import android.widget.LinearLayout;

import app.resources.ViewIds;

import filter.EnumSettings;
import network.ChannelInfo;

import java.util.Map;
import java.util.TreeMap;

/**
 * Mode toggles live in the caller's layout, not the dialog; their images follow each constant's on
 * or off state.
 */
class ModeBinder extends EnumBinder {
    static final Map labelIds = new TreeMap();

    static {
        labelIds.put(ChannelInfo.ZERO, ViewIds.mode_zero);
        labelIds.put(ChannelInfo.ONE, ViewIds.mode_one);
        labelIds.put(ChannelInfo.TWO, ViewIds.mode_two);
        labelIds.put(ChannelInfo.THREE, ViewIds.mode_three);
        labelIds.put(ChannelInfo.FOUR, ViewIds.mode_four);
    }

    ModeBinder(EnumSettings enumSettings, LinearLayout linearLayout, Callback callback) {
        super(labelIds, enumSettings, linearLayout, ViewIds.mode_filter_group, callback);
    }
}
