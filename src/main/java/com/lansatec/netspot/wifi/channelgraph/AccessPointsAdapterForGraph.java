/*
 * Drives the list of access points shown beside a channel graph and keeps each row's checkbox in
 * step with the shared ChannelSelectedAccessPoints set, which decides which access points get a
 * line. When update receives a scan, it starts a background thread. That thread filters the
 * networks by the user's access-point predicate and by the channel range of the fragment's current
 * graph type. It then posts the result to the UI thread, which replaces the rows, shows or hides
 * the list, reports the row count to the fragment and calls notifyDataSetChanged. A generation
 * counter lets a job's result through only if no newer job has been created since. Ticking a row
 * adds its BSSID and a color to the shared set, unticking removes it, and either way the graph
 * notifiers are refreshed at once.
 */
package com.lansatec.netspot.wifi.channelgraph;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;

import com.lansatec.netspot.MainActivity;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;
import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.settings.Settings;
import com.lansatec.netspot.wifi.band.WiFiBand;
import com.lansatec.netspot.wifi.band.WiFiChannelsGHZ5;
import com.lansatec.netspot.wifi.band.WiFiChannelsGHZ6;
import com.lansatec.netspot.wifi.model.Security;
import com.lansatec.netspot.wifi.model.Strength;
import com.lansatec.netspot.wifi.model.WiFiData;
import com.lansatec.netspot.wifi.model.WiFiDetail;
import com.lansatec.netspot.wifi.model.WiFiSignal;
import com.lansatec.netspot.wifi.predicate.FilterPredicate;
import com.lansatec.netspot.wifi.scanner.UpdateNotifier;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections4.Predicate;

class AccessPointsAdapterForGraph extends BaseAdapter implements UpdateNotifier {

    private final Context context;
    private List<WiFiDetail> wiFiDetails;
    private ChannelGraphFragment mSwipeRefreshLayout;
    private ChannelSelectedAccessPoints mChannelSelectedAccessPoints;
    private ChannelGraphFragment mParent;
    /**
     * Set to one day before construction, then overwritten with the current time on every call to
     * update.
     */
    private Date lastScanTimeStamp;
    /**
     * Incremented on the calling thread by each UpdateInThread constructor. A job's UI-thread step
     * compares its captured value with the current one and discards its rows if a newer job
     * exists. For example, if job 3 finishes after job 4 was created, job 3's rows are dropped
     * whichever job finishes first.
     */
    private final AtomicInteger scanGeneration = new AtomicInteger();
    AccessPointsAdapterForGraph(final Context context, final ChannelSelectedAccessPoints channelSelectedAccessPoints, final ChannelGraphFragment channelGraphFragment) {
        this.context = context;
        wiFiDetails = new ArrayList<>();
        mChannelSelectedAccessPoints = channelSelectedAccessPoints;
        mParent = channelGraphFragment;
        Calendar tempCalendarToday = Calendar.getInstance();
        tempCalendarToday.add(Calendar.DATE, -1);
        lastScanTimeStamp = tempCalendarToday.getTime();
    }

    @Override
    public int getCount() {
        return wiFiDetails.size();
    }

    @Override
    public Object getItem(final int position) {
        return wiFiDetails.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * Linear scan comparing BSSIDs with equals, returning the first matching index. It returns 0
     * both for a match in the first row and for no match at all.
     */
    int getPositionByBSSID(String bssid) {
        for (int i = 0; i < wiFiDetails.size(); i++) {
            if (wiFiDetails.get(i).getBSSID().equals(bssid)) {
                return i;
            }
        }
        return 0;
    }


    /**
     * Binds an access point row.
     * The checkbox state and color are taken from [mChannelSelectedAccessPoints], the container that is
     * shared with [ChannelGraphAdapter] and [ChannelGraphView] to draw lines for the selected access points.
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final WiFiDetail wiFiDetail = (WiFiDetail) getItem(position);

        // The activity comes from the AppState singleton and is used here for inflating, colors
        // and strings.
        final MainActivity ma = AppState.INSTANCE.getActivity();

        // A recycled row keeps whatever state an earlier position left on it, so every widget
        // below (image, colors, visibility, check state, tint, listener) is set again on each bind
        // rather than only when the view is new.
        if (convertView == null) {
            convertView = ma.getLayoutInflater().inflate(R.layout.access_point_view_for_graph_progress, parent, false);
        }

        final TextView firstLine = (TextView) convertView.findViewById(R.id.ssid_name);
        firstLine.setText(wiFiDetail.getSSID() + "  ");

        final TextView secondLine = (TextView) convertView.findViewById(R.id.ssid_mac);
        secondLine.setText(wiFiDetail.getBSSID() + " ");

        // security image
        final Security security = wiFiDetail.getSecurity();
        final ImageView securityView = (ImageView) convertView.findViewById(R.id.securityImage);
        // Resource 0 clears the image, so a recycled row does not keep a previous row's lock icon.
        if (security != Security.NONE) {
            securityView.setImageResource(security.getImageResource());
            securityView.setColorFilter(ContextCompat.getColor(context, R.color.icons_color));

        } else
            securityView.setImageResource(0);

        final CheckBox chk = (CheckBox) convertView.findViewById(R.id.chk);
        final ProgressBar pb = (ProgressBar) convertView.findViewById(R.id.progressBar1);
        final WiFiSignal wiFiSignal = wiFiDetail.getWiFiSignal();
        final Strength strength = wiFiSignal.getStrength();

        // the dark progress drawable is used for both themes
        pb.setProgressDrawable(AppState.INSTANCE.getActivity().getDrawable(strength.xmlResourceDark()));

        // Shifts the signal level into a non-negative progress, e.g. a level of -65 gives 35 and
        // -100 gives 0.
        pb.setProgress((int) wiFiSignal.getLevel() + 100);

        // Hide divider for the last item in the list.
        final View divider = convertView.findViewById(R.id.discoverAPDivider);
        // Reset to visible first because a recycled view may have been the last row earlier and
        // still have its divider hidden.
        divider.setVisibility(View.VISIBLE);
        if (getCount() == position + 1) {
            divider.setVisibility(View.GONE);
        }

        // Access points no longer seen in the scan get grey SSID text, the rest the theme's
        // primary text color.
        if (wiFiDetail.isInvisible())
            firstLine.setTextColor(ma.getColor(R.color.custom_silver));
        else {
            firstLine.setTextColor(MiscUtils.getThemeColor(android.R.attr.textColorPrimary));
        }

        // Both the checked and the default state map to the same color below, so the tint does not
        // change when the box is toggled. The color only ties the row to its line on the graph.
        final int[][] states = new int[][]{
                new int[]{android.R.attr.state_checked}, // checked
                new int[]{}  // unchecked (default)
        };

        // This color is kept unless the access point is found in the selected set, in which case
        // the stored entry's color replaces it.
        int color = MiscUtils.getIntByName(mChannelSelectedAccessPoints, wiFiDetail.getBSSID());

        boolean isFound = false;
        // Check the box and take the color if this access point is already selected
        if (mChannelSelectedAccessPoints.getCheckedBSSID().size() != 0) {
            Iterator<ChannelSelectedAccessPoints.SelectedAccessPoints> iterator = mChannelSelectedAccessPoints.getCheckedBSSID().iterator();
            while (iterator.hasNext()) {
                ChannelSelectedAccessPoints.SelectedAccessPoints selectedAccessPoints = iterator.next();

                if (selectedAccessPoints.getBSSID().equals(wiFiDetail.getBSSID())) {
                    color = selectedAccessPoints.getColor();
                    isFound = true;
                    break;
                }
            }
            chk.setChecked(isFound);
        } else
                chk.setChecked(false);

        mParent.checkSelectedAP();

        final int[] colors = new int[]{
                color,
                color
        };

        CompoundButtonCompat.setButtonTintList(chk, new ColorStateList(states, colors));


        convertView.setTag(chk);

        // The BSSID travels on the checkbox tag so the listener reads the row it was bound for
        // from the clicked view itself.
        chk.setTag(wiFiDetail.getBSSID());
        chk.setClickable(true);
        // A new listener replaces the previous one on every bind, so a recycled checkbox never
        // acts on an earlier row's BSSID.
        chk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mac = String.valueOf(v.getTag());
                // The tag set above is always the BSSID, so this early return fires only for a
                // BSSID equal to that literal.
                if (mac.equals("invisible"))
                    return; // without further action if invisible

                int color = MiscUtils.getIntByName(mChannelSelectedAccessPoints, mac);
                CheckBox cb = (CheckBox) v;
                // By the time onClick runs the CheckBox has already toggled, so isChecked reports
                // the new state.
                if (cb.isChecked()) { // Line added
                    // A zero from the lookup is treated as no color yet and replaced by the next
                    // color from MiscUtils.nextColor.
                    if (color == 0)
                        color = MiscUtils.nextColor();
                    final int[][] states = new int[][]{
                            new int[]{android.R.attr.state_checked}, // checked
                            new int[]{}  // unchecked (default)
                    };

                    final int[] colors = new int[]{
                            color,
                            color
                    };

                    CompoundButtonCompat.setButtonTintList(cb, new ColorStateList(states, colors));
                    mChannelSelectedAccessPoints.addAccessPoint(mac, color, true);
                } else { // Line removed - force remove
                    // The removal passes the color looked up by name, not a color read from the
                    // checkbox tint.
                    mChannelSelectedAccessPoints.removeAccessPoint(mac, color);

                }

                // need to force update
                AppState.INSTANCE.getWifiController().updateNotifiersFromGraph(false,false, getClass().getName());
            }
        });


        // if Invisible we set ProgressBar as invisible
        // and write how long ago the AP was last seen
        final String secondsStr = new SimpleDateFormat("ss").format(wiFiDetail.getTimestamp().getTime());
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(AppState.INSTANCE.getActivity());
        // minutes since the AP was last seen
        long diff = Calendar.getInstance().getTime().getTime() - wiFiDetail.getTimestamp().getTime();
        int difInMin = (int) ((diff / 1000) / 60);
        if (difInMin < 1) { // at least one minute showed
            difInMin = 1;
        }

        final TextView lastSeenLbl = (TextView) convertView.findViewById(R.id.last_seen_AP);
        lastSeenLbl.setTextColor(ContextCompat.getColor(context, R.color.colorLightBlack));
        // A visible access point shows its signal bar; an invisible one swaps the bar for the
        // "last seen N minutes" caption.
        if (!wiFiDetail.isInvisible()) {
            pb.setVisibility(View.VISIBLE);
            lastSeenLbl.setVisibility(View.GONE);
        } else {
            String timeToShow = timeFormat.format(wiFiDetail.getTimestamp()) + ":" + secondsStr;
            lastSeenLbl.setText(String.format(ma.getString(R.string.last_seen_caption_short), String.valueOf(difInMin)));
            pb.setVisibility(View.GONE);
            lastSeenLbl.setVisibility(View.VISIBLE);
        }


        return convertView;
    }


    /**
     * Formats the long through the "#.##" pattern and parses it back, so the value comes out as a
     * double with nothing dropped, e.g. 42 yields 42.0.
     */
    double roundTwoDecimals(final long value) {
        final DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(value));
    }


    @Override
    public void update(final WiFiData wiFiData, final boolean isConstant, final boolean isAutoscan, final String methodName, final boolean useHandler) {


        final Date now = Calendar.getInstance().getTime();

        final Date start = lastScanTimeStamp;
        final long diff = now.getTime() - start.getTime();

        // Flags the activity's update status, passing this class's simple name and the handler
        // flag through.
        AppState.INSTANCE.getActivity().setUpdateStatus(true, this.getClass().getSimpleName(), useHandler);


        lastScanTimeStamp = Calendar.getInstance().getTime();


        // filter the data on a background thread
        UpdateInThread upfi = new UpdateInThread(mParent, wiFiData);

        // The job is built here, on the calling thread, so its generation number follows the order
        // of update calls, not the order in which threads start or finish.
        new Thread(upfi).start();
    }

    /**
     * One filtering job per scan. It holds the fragment and the scan data it was created with,
     * plus the generation it claimed.
     */
    private class UpdateInThread implements Runnable {
        private ChannelGraphFragment mParent;
        private WiFiData mWiFiData;
        private final int generation;

        public UpdateInThread(ChannelGraphFragment channelGraphFragment, WiFiData wiFiData) {
            mParent = channelGraphFragment;
            mWiFiData = wiFiData;
            generation = scanGeneration.incrementAndGet();
        }

        @Override
        public void run() {
            // No filtering is done once the activity is finishing.
            if (!AppState.INSTANCE.getActivity().isFinishing()) {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                try {

                    final Settings settings = AppState.INSTANCE.getSettings();
                    final Predicate<WiFiDetail> predicate = FilterPredicate.makeAccessPointsPredicate(settings);
                    // The list is taken in the order of the user's sort setting, and that order is
                    // kept through the band filter below.
                    final List<WiFiDetail> unfiltered = mWiFiData.getWiFiDetails(predicate, settings.getSortBy());
                    final String countryCode = settings.getCountryCode();

                    // Read once per job from the fragment, off the UI thread, so a graph type
                    // changed mid-job only affects the next scan.
                    int graphType = mParent.getGraphType();

                    final List<WiFiDetail> wiFiDetailsAdd = new ArrayList<>(); // this is the filtered data that goes to the graphviews
                    for (WiFiDetail wd : unfiltered) {

                        boolean showNetwork = false;
                        int channel = wd.getWiFiSignal().getPrimaryWiFiChannel().getChannel();
                        WiFiBand wiFiBand = wd.getWiFiSignal().getWiFiBand();

                        switch (graphType) {
                            // Type 0 keeps every access point that passed the user filter,
                            // whatever its band.
                            case 0: // overview
                                showNetwork = true;
                                break;
                            case 1: // 2.4 GHz
                                // Type 1 keeps 2.4 GHz networks whose primary channel lies
                                // inclusively within the first channel pair for the configured
                                // country code.
                                if (wiFiBand == WiFiBand.GHZ2 && channel >= WiFiBand.GHZ2.getWiFiChannels().getWiFiChannelPairFirst(countryCode).first.getChannel() &&
                                        channel <= WiFiBand.GHZ2.getWiFiChannels().getWiFiChannelPairFirst(countryCode).second.getChannel())
                                    showNetwork = true;
                                break;
                            // Types 2 to 4 use the 5 GHz SET1 to SET3 ranges and types 5 to 11 the
                            // 6 GHz SET1 to SET7 ranges. Each compares the primary channel
                            // inclusively against the set's first and second channel and also
                            // requires the matching band. Any other type keeps nothing.
                            case 2:
                                if (wiFiBand == WiFiBand.GHZ5 && channel >= WiFiChannelsGHZ5.SET1.first.getChannel() &&
                                        channel <= WiFiChannelsGHZ5.SET1.second.getChannel())
                                    showNetwork = true;
                                break;
                            case 3:
                                if (wiFiBand == WiFiBand.GHZ5 && channel >= WiFiChannelsGHZ5.SET2.first.getChannel() &&
                                        channel <= WiFiChannelsGHZ5.SET2.second.getChannel())
                                    showNetwork = true;
                                break;
                            case 4:
                                if (wiFiBand == WiFiBand.GHZ5 && channel >= WiFiChannelsGHZ5.SET3.first.getChannel() &&
                                        channel <= WiFiChannelsGHZ5.SET3.second.getChannel())
                                    showNetwork = true;
                                break;
                            case 5:
                                if (wiFiBand == WiFiBand.GHZ6 && channel >= WiFiChannelsGHZ6.SET1.first.getChannel() &&
                                        channel <= WiFiChannelsGHZ6.SET1.second.getChannel())
                                    showNetwork = true;
                                break;
                            case 6:
                                if (wiFiBand == WiFiBand.GHZ6 && channel >= WiFiChannelsGHZ6.SET2.first.getChannel() &&
                                        channel <= WiFiChannelsGHZ6.SET2.second.getChannel())
                                    showNetwork = true;
                                break;
                            case 7:
                                if (wiFiBand == WiFiBand.GHZ6 && channel >= WiFiChannelsGHZ6.SET3.first.getChannel() &&
                                        channel <= WiFiChannelsGHZ6.SET3.second.getChannel())
                                    showNetwork = true;
                                break;
                            case 8:
                                if (wiFiBand == WiFiBand.GHZ6 && channel >= WiFiChannelsGHZ6.SET4.first.getChannel() &&
                                        channel <= WiFiChannelsGHZ6.SET4.second.getChannel())
                                    showNetwork = true;
                                break;
                            case 9:
                                if (wiFiBand == WiFiBand.GHZ6 && channel >= WiFiChannelsGHZ6.SET5.first.getChannel() &&
                                        channel <= WiFiChannelsGHZ6.SET5.second.getChannel())
                                    showNetwork = true;
                                break;
                            case 10:
                                if (wiFiBand == WiFiBand.GHZ6 && channel >= WiFiChannelsGHZ6.SET6.first.getChannel() &&
                                        channel <= WiFiChannelsGHZ6.SET6.second.getChannel())
                                    showNetwork = true;
                                break;
                            case 11:
                                if (wiFiBand == WiFiBand.GHZ6 && channel >= WiFiChannelsGHZ6.SET7.first.getChannel() &&
                                        channel <= WiFiChannelsGHZ6.SET7.second.getChannel())
                                    showNetwork = true;
                                break;
                        }
                        if (showNetwork)
                            wiFiDetailsAdd.add(wd);
                    }
                    // The adapter's list is only changed on the UI thread, alongside
                    // notifyDataSetChanged, so the ListView never sees the data change between
                    // those calls.
                    AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (generation != scanGeneration.get())
                                return;
                            AccessPointsAdapterForGraph.this.wiFiDetails.clear();
                            AccessPointsAdapterForGraph.this.wiFiDetails.addAll(wiFiDetailsAdd);

                            // When the fragment has no view, only the data is replaced and the
                            // adapter notified.
                            if (mParent != null && mParent.getView() != null) {
                                final ListView listView = (ListView) mParent.getView().findViewById(R.id.accessPointsViewForGraph);
                                if (listView != null) {
                                    // An empty result hides the list, and the row count is also
                                    // passed to the fragment's selection panel.
                                    listView.setVisibility(AccessPointsAdapterForGraph.this.wiFiDetails.size() == 0 ? View.GONE : View.VISIBLE);
                                    mParent.showSelectionPanel(AccessPointsAdapterForGraph.this.wiFiDetails.size());

                                }

                            }
                            AccessPointsAdapterForGraph.this.notifyDataSetChanged();
                        }
                    });
                } catch (Exception e) {
                    // An exception during filtering leaves the current rows untouched; the
                    // runnable posted here does nothing.
                    AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            }
        }
    }
}
