/*
 * Binds the five signal-strength views inside a LinearLayout to the mode filter and reveals the
 * mode filter group there; because the keys sit in a TreeMap, they are bound in Strength
 * declaration order, ZERO through FOUR.
 */
package app.ui.wifi;

import android.widget.LinearLayout;

import app.resources.ViewIds;

import com.lansatec.netspot.wifi.filter.adapter.EnumFilterAdapter;
import com.lansatec.netspot.wifi.model.Strength;

import java.util.Map;
import java.util.TreeMap;

class ModeBinder extends EnumBinder {
    static final Map labelIds = new TreeMap();

    static {
        labelIds.put(Strength.ZERO, ViewIds.mode_zero);
        labelIds.put(Strength.ONE, ViewIds.mode_one);
        labelIds.put(Strength.TWO, ViewIds.mode_two);
        labelIds.put(Strength.THREE, ViewIds.mode_three);
        labelIds.put(Strength.FOUR, ViewIds.mode_four);
    }

    ModeBinder(EnumFilterAdapter enumSettings, LinearLayout linearLayout, Callback callback) {
        super(labelIds, enumSettings, linearLayout, ViewIds.mode_filter_group, callback);
    }
}
