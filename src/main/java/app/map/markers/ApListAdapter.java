/*
 * Backs an expandable list of access points for a VisualizationOptionsFragment: each group is a
 * WifiItem, and its children are the WifiItem list mapped to it in childrenByGroup. Child rows
 * show SSID, upper-cased MAC, then noise level or vendor and a security icon; group rows show SSID
 * and an expand arrow. Both row kinds carry a checkbox bound to WifiItem.selected. Ticking a group
 * applies its state to every child, and ticking a child recomputes the group's state. Every click
 * then marks the host changed, refreshes it and redraws the list.
 */
package app.map.markers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import com.lansatec.netspot.wifi.model.Security;
import com.lansatec.netspot.wifi.model.WiFiAdditional;
import com.lansatec.netspot.wifi.model.WiFiDetail;
import com.lansatec.netspot.wifi.model.WiFiSignal;
import com.lansatec.netspot.VisualizationOptionsFragment;
import np.NPFog;
import com.lansatec.netspot.wifi.band.WiFiWidth;

public class ApListAdapter extends BaseExpandableListAdapter {
    private Context context;
    private List groups;
    /**
     * Lookups use the objects in groups as keys, and WifiItem does not override equals or
     * hashCode, so the map must hold those same instances. Every group needs an entry, or getChild
     * and getChildrenCount throw on the null list.
     */
    private HashMap childrenByGroup;
    /**
     * Told about every checkbox click through markChanged and refresh.
     */
    private VisualizationOptionsFragment host;

    public ApListAdapter(Context context, List groups, HashMap childrenByGroup, VisualizationOptionsFragment host) {
        this.context = context;
        this.groups = groups;
        this.childrenByGroup = childrenByGroup;
        this.host = host;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return ((List) childrenByGroup.get(getGroup(groupPosition))).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are just positions; they are not kept across data changes, matching hasStableIds
        // returning false.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Rows are recycled, so every field below is rebound each time, including the icon and the
        // listener.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(NPFog.d(2131496401), null);
        }

        TextView tvSsid = (TextView) convertView.findViewById(NPFog.d(2131298344));
        TextView tvMac = (TextView) convertView.findViewById(NPFog.d(2131298350));
        TextView tvSignalLevel = (TextView) convertView.findViewById(NPFog.d(2131299850));

        final CheckBox cbDetailAll =  (CheckBox) convertView.findViewById(NPFog.d(2131299783));
        final WifiItem item = (WifiItem) getChild(groupPosition, childPosition);
        tvSsid.setText(item.getSsid());
        tvMac.setText(item.getMac().toUpperCase());

        String displayText;
        // A noise level of 0 means none is known: -92 shows as "-92 dBm", and 0 shows the vendor
        // name instead.
        if (item.getNoiseLevel() != 0) {
            displayText = item.getNoiseLevel() + " dBm";
        } else {
            displayText = item.getVendor();
        }
        tvSignalLevel.setText(displayText);

        ImageView apSecurityIcone = (ImageView) convertView.findViewById(NPFog.d(2131298345));
        if (apSecurityIcone != null) {
            // A temporary WiFiDetail is built only to read the security kind of the item's security
            // string. Nothing else from it is used.
            Security sec = (new WiFiDetail("EMPTY", "EMPTY", item.getSecurity(), new WiFiSignal(1000, 1000, WiFiWidth.MHZ_20, 333), WiFiAdditional.EMPTY, Calendar.getInstance().getTime(), false)).getSecurity();
            if (sec != Security.NONE) {
                apSecurityIcone.setImageResource(sec.getImageResource());
                apSecurityIcone.setColorFilter(ContextCompat.getColor(context, 2131099885));
            } else {
                // Clearing the image matters on a recycled row, which may still show the icon of
                // an earlier secured network.
                apSecurityIcone.setImageResource(0);
            }
        }

        cbDetailAll.setChecked(item.isSelected());
        // Skips the check animation so a recycled row does not animate from the state of its
        // previous item.
        cbDetailAll.jumpDrawablesToCurrentState();
        // Each bind replaces the previous listener. The child is looked up again by position on
        // click, so the listener acts on whatever item now sits there.
        cbDetailAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((WifiItem) getChild(groupPosition, childPosition)).setSelected(cbDetailAll.isChecked());

                int childrenSize = getChildrenCount(groupPosition);
                int selNum = 0;
                int unselNum = 0;
                for (int i = 0; i < childrenSize; i++) {
                    WifiItem item = (WifiItem) getChild(groupPosition, i);
                    if (item.isSelected()) {
                        selNum++;
                    } else {
                        unselNum++;
                    }
                }
                WifiItem groupItem = (WifiItem) getGroup(groupPosition);
                // The group ends up selected only when every child is selected. With 3 children
                // and 2 selected, the first test fails, the second fails, and the third (3 > 2)
                // clears the group.
                if (childrenSize == selNum) {
                    groupItem.setSelected(true);
                } else if (childrenSize == unselNum) {
                    groupItem.setSelected(false);
                } else if (childrenSize > selNum) {
                    groupItem.setSelected(false);
                }

                // The host is updated before notifyDataSetChanged so the list redraws with
                // checkbox states that already match the host's view.
                host.markChanged(true, "getChildView click");
                host.refresh();
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return ((List) childrenByGroup.get(getGroup(groupPosition))).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(NPFog.d(2131496400), null);
        }

        TextView tvSsid = (TextView) convertView.findViewById(NPFog.d(2131298351));

        final CheckBox cbDetailAll =  (CheckBox) convertView.findViewById(NPFog.d(2131299782));
        ImageView apDetailArrow = (ImageView) convertView.findViewById(NPFog.d(2131300308));

        if(apDetailArrow != null) {

            // One of two arrow images, chosen by whether the group is expanded.
            apDetailArrow.setImageResource(isExpanded ? 2131231014 : 2131231015);


        }

        tvSsid.setText(((WifiItem) getGroup(groupPosition)).getSsid());

        cbDetailAll.setChecked(((WifiItem) getGroup(groupPosition)).isSelected());
        cbDetailAll.jumpDrawablesToCurrentState();
        cbDetailAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WifiItem item = (WifiItem) getGroup(groupPosition);
                boolean isChecked = cbDetailAll.isChecked();
                item.setSelected(isChecked);

                // A group click forces every child to the group's new state, so mixed selections
                // are lost.
                for (int i = 0; i < getChildrenCount(groupPosition); i++) {
                    WifiItem apDetail = (WifiItem) getChild(groupPosition, i);
                    apDetail.setSelected(isChecked);
                }
                host.markChanged(true, "getGroupView click");
                host.refresh();
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
