/*
 * Backs the export list: it keeps every access point seen since the adapter was created, one row
 * per BSSID, and lets the user tick points for export. Each scan passed to update is filtered by
 * the current settings and merged in. This grows a de-duplicated list and a history of every
 * sighting from every scan. The rows are the de-duplicated list, filtered again and sorted by
 * SSID. Ticks live in the shared ExportSelectedAccessPoints, keyed by BSSID, which the parent
 * fragment reads together with getWiFiHistory when it writes export files.
 */
package com.lansatec.netspot.wifi.exportdiscover;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lansatec.netspot.MainActivity;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;
import com.lansatec.netspot.wifi.model.Security;
import com.lansatec.netspot.wifi.model.SortBy;
import com.lansatec.netspot.wifi.model.WiFiData;
import com.lansatec.netspot.wifi.model.WiFiDetail;
import com.lansatec.netspot.wifi.predicate.FilterPredicate;
import com.lansatec.netspot.wifi.scanner.UpdateNotifier;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.Predicate;

class AccessPointsAdapterExport extends BaseAdapter implements UpdateNotifier {

    private final Context context;


    /**
     * Rows currently shown; replaced on each update and read by getCount, getItem and getView.
     */
    private List<WiFiDetail> wiFiDetails;

    private List<WiFiDetail> wiFiDetailsAll; //уникальные точки доступа

    /**
     * Holds only the latest filtered scan and is overwritten on every update.
     */
    private List<WiFiDetail> wiFiDetailsTemp;

    private List<WiFiDetail> wiFiDetailsHistory; //повторяющиеся точки доступа

    /**
     * Joins BSSID and SSID in a checkbox tag for the click handler to split. String.split takes a
     * regex, but this all-letter text has no special characters and matches literally.
     */
    public static final String NETSPOTSPLITSYMBOL = "NETSPOTSPLITSYMBOL";

    /**
     * Returns the stored sightings that pass the current filter, ordered by timestamp, through the
     * ordering helper of WiFiData.EMPTY rather than of a live scan.
     */
    public List<WiFiDetail> getWiFiHistory() {

        final WiFiData wiFiData = WiFiData.EMPTY;
        return wiFiData.getWiFiDetailsOrdered(FilterPredicate.makeAccessPointsPredicate(AppState.INSTANCE.getSettings()), wiFiDetailsHistory, SortBy.TIMESTAMP);
    }

    public ExportSelectedAccessPoints getChannelSelectedAccessPoints() {
        return mChannelSelectedAccessPoints;
    }

    private ExportSelectedAccessPoints mChannelSelectedAccessPoints;

    private DiscoverExportFragment mParent;

    AccessPointsAdapterExport(Context context, ExportSelectedAccessPoints channelSelectedAccessPoints, DiscoverExportFragment parent) {
        this.context = context;
        this.wiFiDetails = new ArrayList<>();
        this.wiFiDetailsAll = new ArrayList<>();
        this.wiFiDetailsTemp = new ArrayList<>();

        this.wiFiDetailsHistory = new ArrayList<>();

        mChannelSelectedAccessPoints = channelSelectedAccessPoints;

        mParent = parent;


    }


    @Override
    public int getCount() {
        return wiFiDetails.size();
    }

    @Override
    public Object getItem(int i) {
        return wiFiDetails.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are positions, so they change whenever the SSID order shifts after an update.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        final WiFiDetail wiFiDetail = (WiFiDetail) getItem(position);
        final MainActivity parentActivity = AppState.INSTANCE.getActivity();

        if (convertView == null) {

            LayoutInflater inflater = parentActivity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.access_point_view_for_graph_progress, parent, false);
        }

        {
            TextView textView1 = convertView.findViewById(R.id.ssid_name);
            textView1.setText(wiFiDetail.getSSID() + "  ");
        }

        {
            TextView textView1 = convertView.findViewById(R.id.ssid_mac);
            textView1.setText(wiFiDetail.getBSSID() + " ");
        }


        final Security security = wiFiDetail.getSecurity();
        ImageView imageView = (ImageView) convertView.findViewById(R.id.securityImage);


        imageView.setImageResource(security.getImageResource());

        imageView.setColorFilter(ContextCompat.getColor(context, R.color.icons_color));


        CheckBox cb = (CheckBox) convertView.findViewById(R.id.chk);
        // The tick is recomputed on every bind by a linear BSSID search of the selection, because
        // a recycled view still carries the previous row's checked state.
        if (mChannelSelectedAccessPoints.getCheckedBSSID().size() != 0) {

            boolean ischang = false;
            List<ExportSelectedAccessPoints.SelectedAccessPoints> checkedBSSID = mChannelSelectedAccessPoints.getCheckedBSSID();


            for (ExportSelectedAccessPoints.SelectedAccessPoints SelectedAccessPointsItem : checkedBSSID) {

                if (SelectedAccessPointsItem.getBSSID().equals(wiFiDetail.getBSSID())) {
                    ischang = true;
                    break;


                }

            }
            cb.setChecked(ischang);
        } else cb.setChecked(false);

        // For BSSID aa:bb:cc:dd:ee:ff and SSID Home the tag is the BSSID, the separator, then
        // Home. The -1 limit in split keeps an empty trailing SSID, so line[1] exists even for a
        // network with no name.
        cb.setTag(wiFiDetail.getBSSID() + NETSPOTSPLITSYMBOL + wiFiDetail.getSSID());
        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String[] line = String.valueOf(view.getTag()).split(NETSPOTSPLITSYMBOL, -1);
                final String id = line[0].trim();
                final String name = line[1].trim();

                if (((CheckBox) view).isChecked()) {


                    // Every ticked point gets the same grey, 155,155,155; unticking removes the
                    // point by BSSID alone.
                    int unique_color = Color.rgb(155, 155, 155);

                    mChannelSelectedAccessPoints.addAccessPoint(id, name, unique_color);


                } else {

                    mChannelSelectedAccessPoints.removeAccessPoint(id);


                }


            }
        });


        return convertView;
    }


    @Override
    public void update(WiFiData wiFiData, boolean isConnected, boolean isWiFiAPEnabled, String requester, boolean show_message) {
        final Predicate<WiFiDetail> accessPointsPredicate = FilterPredicate.makeAccessPointsPredicate(AppState.INSTANCE.getSettings());

        wiFiDetailsTemp = wiFiData.getWiFiDetails(accessPointsPredicate, SortBy.SSID);


        // A BSSID joins the unique list only the first time it appears, so the earliest detail is
        // the one kept. Every sighting, repeat or not, goes into the history, which grows with
        // each scan.
        for (WiFiDetail key : wiFiDetailsTemp) {


            if (wiFiDetailsAll.size() > 0) {
                //есть
                boolean is_added_yet = false;
                for (WiFiDetail key_check : wiFiDetailsAll) {


                    if (key_check.getBSSID().equals(key.getBSSID())) {
                        is_added_yet = true;
                        break;
                    }


                }
                if (!is_added_yet) {

                    if (key != null) {

                        wiFiDetailsAll.add(key);
                    }


                }

            } else {

                if (key != null) {

                    wiFiDetailsAll.add(key);
                }
            }


            wiFiDetailsHistory.add(key);


        }


        // Rows are rebuilt from the whole unique list and filtered again, so a point that no
        // longer passes the filter drops from view but stays stored.
        wiFiDetails = wiFiData.getWiFiDetailsOrdered(accessPointsPredicate, wiFiDetailsAll, SortBy.SSID);

        DiscoverExportFragment main = mParent;
        // List visibility is changed only when the fragment has a view; an empty result hides the
        // list.
        final View rootView = (main == null || main.getView() == null) ? null : main.getView();
        final ListView list = (rootView == null) ? null : (ListView) rootView.findViewById(R.id.accessPointsViewForGraph);
        if (list != null) list.setVisibility(wiFiDetails.size() == 0 ? View.GONE : View.VISIBLE);

        notifyDataSetChanged();
    }


}
