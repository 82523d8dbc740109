/*
 * Remembers which groups of an expandable list are expanded, keyed by a string that depends on the
 * current grouping setting, so expansion can be reapplied after the list is rebuilt. Adding and
 * removing keys works from adapter positions and is gated by isGroupingEnabled. restoreExpansion
 * first refreshes the grouping and clears all keys if it changed, then expands or collapses each
 * adapter group based on whether its key is stored.
 */
package ui.accesspoint;

import android.widget.ExpandableListView;

import com.lansatec.netspot.AppState;

import com.lansatec.netspot.wifi.model.GroupBy;
import com.lansatec.netspot.wifi.model.WiFiDetail;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

class GroupExpansionTracker {

    /**
     * Group keys from groupKey; cleared whenever the grouping setting changes.
     */
    private final Set expandedGroups = new HashSet<>();
    /**
     * Null until the first refreshGroupBy, so that first call always clears the set and adopts the
     * setting.
     */
    private GroupBy groupBy = null;

    /**
     * Out-of-range positions yield WiFiDetail.EMPTY instead of throwing, so callers may pass any
     * adapter position.
     */
    private WiFiDetail getGroupAt(List list, int position) {
        try {
            return (WiFiDetail) list.get(position);
        } catch (IndexOutOfBoundsException e) {
            return WiFiDetail.EMPTY;
        }
    }

    /**
     * With SSID grouping the key is the SSID; with channel grouping the empty start plus the
     * channel, e.g. channel 6 gives "6"; any other grouping gives an empty key.
     */
    String groupKey(WiFiDetail ap) {
        String key = GroupBy.SSID.equals(groupBy) ? ap.getSSID() : "";
        if (GroupBy.CHANNEL.equals(groupBy)) {
            key += ap.getWiFiSignal().getPrimaryWiFiChannel().getChannel();
        }
        return key;
    }

    boolean isGroupingEnabled() {
        return false;
    }

    void removeExpandedGroup(List list, int position) {
        if (isGroupingEnabled()) {
            final WiFiDetail ap = getGroupAt(list, position);
            // Only entries with children are tracked as groups.
            if (ap.hasChildren()) {
                expandedGroups.remove(groupKey(ap));
            }
        }
    }

    void addExpandedGroup(List list, int position) {
        if (isGroupingEnabled()) {
            final WiFiDetail ap = getGroupAt(list, position);
            if (ap.hasChildren()) {
                expandedGroups.add(groupKey(ap));
            }
        }
    }

    void restoreExpansion(List list, ExpandableListView listView) {
        refreshGroupBy();
        if (isGroupingEnabled() && listView != null) {
            final int groupCount = listView
                    .getExpandableListAdapter().getGroupCount();
            // Bounded by the adapter's group count, not the list size; positions past the list
            // resolve to WiFiDetail.EMPTY.
            for (int i = 0; i < groupCount; i++) {
                WiFiDetail ap = getGroupAt(list, i);
                if (expandedGroups.contains(groupKey(ap))) {
                    listView.expandGroup(i);
                } else {
                    listView.collapseGroup(i);
                }
            }
        }
    }

    void refreshGroupBy() {
        GroupBy groupByNew = AppState.INSTANCE.getSettings().getGroupBy();
        // The setting must be non-null here, since equals is called on it.
        if (!groupByNew.equals(groupBy)) {
            expandedGroups.clear();
            groupBy = groupByNew;
        }
    }
}
