/*
 * Backs the access point list. Each scan update starts a background FilterTask that filters and
 * sorts the results by the settings and keeps those inside the host's chosen band range. It then
 * posts them to the UI thread, where they replace the adapter's items and the list's visibility
 * and count are refreshed. The scanGeneration counter lets only the newest task publish. getView
 * binds one row, coloring and checking its checkbox from the shared ChannelSelection. A checkbox
 * click selects or deselects that bssid and requests a new scan.
 */
package ui;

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

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.MainActivity;
import com.lansatec.netspot.settings.Settings;

import app.resources.ColorIds;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import band.Band;
import band.BandRanges;
import band.BandRangesSixGhz;
import band.Channel;
import filter.SettingsMapper;
import rootView.RangePair;
import scan.AccessPoint;
import scan.ChannelInfo;
import scan.ScanResults;
import scan.SecurityType;
import scan.Signal;
import util.Predicate2;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

class SpotListAdapter extends BaseAdapter implements routerTemplate.ListAdapterCallback {
    private final Context context;
    /**
     * Changed only inside the UI-thread runnable posted by FilterTask, where it is cleared and
     * refilled in one step, so getCount and getItem never see a half-built result.
     */
    private List items;
    private ChannelSelection selection;
    /**
     * Starts one day before construction and is reset to the current time by each update.
     */
    private Date lastRefresh;
    /**
     * Incremented by each FilterTask constructor. A task publishes only if its captured value is
     * still the latest when its UI runnable runs.
     */
    private final AtomicInteger scanGeneration = new AtomicInteger();
    private SpotListHost host;

    /**
     * Takes its generation at construction on the thread calling update, so tasks are numbered in
     * the order they were created even if their threads finish out of order.
     */
    private class FilterTask implements Runnable {
        private SpotListHost listener;
        private ScanResults scanResult;
        private final int generation;


        public FilterTask(SpotListHost spotListHost, ScanResults scanResults) {
            this.listener = spotListHost;
            this.scanResult = scanResults;
            this.generation = scanGeneration.incrementAndGet();
        }

        @Override // java.lang.Runnable
        public void run() {
            // Once the activity is finishing, nothing is filtered or posted and items stay as they
            // were.
            if (AppState.INSTANCE.getActivity().isFinishing()) {
                return;
            }
            // Lowers this worker thread to background priority (10) so filtering yields to the UI
            // thread.
            Process.setThreadPriority(10);
            try {
                Settings settings = AppState.INSTANCE.getSettings();
                // The band filter is read once per task: 0 passes every access point, 1 to 11 each
                // keep one channel range, and any other value leaves z false, so nothing passes.
                final int bandFilter = this.listener.getBandFilter();
                final Predicate2 predicate = SettingsMapper.predicateFor(settings);
                final String countryCode = settings.getCountryCode();
                final ArrayList arrayList = new ArrayList();
                for (AccessPoint accessPoint : (List<AccessPoint>) this.scanResult.filter(predicate, settings.getSortBy())) {
                    boolean z = false;
                    int number = accessPoint.signal().channel().number();
                    Band band = accessPoint.signal().band();
                    // Each case passes an access point when its band matches and its channel
                    // number lies between the range's first and last channel, inclusive; e.g. with
                    // filter 2 a GHZ5 access point passes only within BandRanges.ch36. Case 1
                    // takes its GHZ2 range from the country code setting instead of a fixed range.
                    switch (bandFilter) {
                        case 0:
                            z = true;
                            break;
                        case 1:
                            if (band == Band.GHZ2) {
                                if (number >= ((Channel) Band.GHZ2.table().rangeFor(countryCode).first).number()
                                        && number <= ((Channel) Band.GHZ2.table().rangeFor(countryCode).last).number()) {
                                    z = true;
                                    break;
                                }
                            }
                            break;
                        case 2:
                            if (band == Band.GHZ5) {
                                RangePair rangePair = BandRanges.ch36;
                                if (number >= ((Channel) rangePair.first).number() && number <= ((Channel) rangePair.last).number()) {
                                    z = true;
                                    break;
                                }
                            }
                            break;
                        case 3:
                            if (band == Band.GHZ5) {
                                RangePair rangePair2 = BandRanges.ch100;
                                if (number >= ((Channel) rangePair2.first).number() && number <= ((Channel) rangePair2.last).number()) {
                                    z = true;
                                    break;
                                }
                            }
                            break;
                        case 4:
                            if (band == Band.GHZ5) {
                                RangePair rangePair3 = BandRanges.ch149;
                                if (number >= ((Channel) rangePair3.first).number() && number <= ((Channel) rangePair3.last).number()) {
                                    z = true;
                                    break;
                                }
                            }
                            break;
                        case 5:
                            if (band == Band.GHZ6) {
                                RangePair rangePair4 = BandRangesSixGhz.ch1;
                                if (number >= ((Channel) rangePair4.first).number() && number <= ((Channel) rangePair4.last).number()) {
                                    z = true;
                                    break;
                                }
                            }
                            break;
                        case 6:
                            if (band == Band.GHZ6) {
                                RangePair rangePair5 = BandRangesSixGhz.ch33;
                                if (number >= ((Channel) rangePair5.first).number() && number <= ((Channel) rangePair5.last).number()) {
                                    z = true;
                                    break;
                                }
                            }
                            break;
                        case 7:
                            if (band == Band.GHZ6) {
                                RangePair rangePair6 = BandRangesSixGhz.ch65;
                                if (number >= ((Channel) rangePair6.first).number() && number <= ((Channel) rangePair6.last).number()) {
                                    z = true;
                                    break;
                                }
                            }
                            break;
                        case 8:
                            if (band == Band.GHZ6) {
                                RangePair rangePair7 = BandRangesSixGhz.ch97;
                                if (number >= ((Channel) rangePair7.first).number() && number <= ((Channel) rangePair7.last).number()) {
                                    z = true;
                                    break;
                                }
                            }
                            break;
                        case 9:
                            if (band == Band.GHZ6) {
                                RangePair rangePair8 = BandRangesSixGhz.ch129;
                                if (number >= ((Channel) rangePair8.first).number() && number <= ((Channel) rangePair8.last).number()) {
                                    z = true;
                                    break;
                                }
                            }
                            break;
                        case 10:
                            if (band == Band.GHZ6) {
                                RangePair rangePair9 = BandRangesSixGhz.ch161;
                                if (number >= ((Channel) rangePair9.first).number() && number <= ((Channel) rangePair9.last).number()) {
                                    z = true;
                                    break;
                                }
                            }
                            break;
                        case 11:
                            if (band == Band.GHZ6) {
                                RangePair rangePair10 = BandRangesSixGhz.ch193;
                                if (number >= ((Channel) rangePair10.first).number() && number <= ((Channel) rangePair10.last).number()) {
                                    z = true;
                                    break;
                                }
                            }
                            break;
                    }
                    if (z) {
                        arrayList.add(accessPoint);
                    }
                }
                // The filtered list is handed to the UI thread because adapter data and list views
                // must change there. This thread no longer touches arrayList after posting it.
                AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
                    @Override // java.lang.Runnable
                    public void run() {
                        // A newer update has already created its task, so this stale result is
                        // dropped and items keep their previous contents.
                        if (generation != scanGeneration.get())
                            return;
                        SpotListAdapter.this.items.clear();
                        SpotListAdapter.this.items.addAll(arrayList);
                        // The host's view may be null or lack the list. Then visibility and count
                        // are skipped, but the adapter is still notified below.
                        if (FilterTask.this.listener != null && FilterTask.this.listener.getView() != null) {
                            ListView listView = (ListView) FilterTask.this.listener.getView().findViewById(ViewIds.spot_list);
                            if (listView != null) {
                                // GONE (8) hides the list when no access point passed; VISIBLE (0)
                                // shows it otherwise.
                                listView.setVisibility(SpotListAdapter.this.items.size() == 0 ? 8 : 0);
                                FilterTask.this.listener.updateCount(SpotListAdapter.this.items.size());
                            }
                        }
                        SpotListAdapter.this.notifyDataSetChanged();
                    }
                });
            } catch (Exception unused) {
                AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
                    @Override // java.lang.Runnable
                    public void run() {
                    }
                });
            }
        }
    }

    SpotListAdapter(Context context, ChannelSelection channelSelection, SpotListHost spotListHost) {
        this.context = context;
        this.items = new ArrayList();
        this.selection = channelSelection;
        this.host = spotListHost;
        // Calendar field 5 is DATE, so adding -1 moves the start time back one day.
        Calendar instance = Calendar.getInstance();
        instance.add(5, -1);
        this.lastRefresh = instance.getTime();
    }

    @Override // routerTemplate.ListAdapterCallback
    public void update(ScanResults scanResult, boolean z, boolean z2, String reason, boolean z3) {
        Date time = Calendar.getInstance().getTime();
        this.lastRefresh.getTime();
        time.getTime();
        this.lastRefresh = Calendar.getInstance().getTime();
        // Each update starts its own thread. Only the latest update's filter reaches the list.
        new Thread(new FilterTask(this.host, scanResult)).start();
    }

    /**
     * Compares each item's bssid in list order and returns the first matching position. When
     * nothing matches it returns 0, the same value as a match on the first row.
     */
    int indexOfBssid(String bssid) {
        for (int i = 0; i < this.items.size(); i++) {
            if (((AccessPoint) this.items.get(i)).bssid().equals(bssid)) {
                return i;
            }
        }
        return 0;
    }

    @Override // android.widget.Adapter
    public int getCount() {
        return this.items.size();
    }

    @Override // android.widget.Adapter
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override // android.widget.Adapter
    public long getItemId(int position) {
        // Row ids are positions, so the same id names a different access point after the items are
        // replaced.
        return position;
    }

    @Override // android.widget.Adapter
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View view;
        ProgressBar progress;
        AppState state = AppState.INSTANCE;
        AccessPoint accessPoint = (AccessPoint) getItem(position);
        MainActivity activity = state.getActivity();
        if (convertView == null) {
            view = activity.getLayoutInflater().inflate(LayoutIds.spot_list_item, viewGroup, false);
        } else {
            view = convertView;
        }
        TextView ssidText = (TextView) view.findViewById(ViewIds.ssid_text);
        ssidText.setText(accessPoint.ssid() + "  ");
        ((TextView) view.findViewById(ViewIds.bssid_text)).setText(accessPoint.bssid() + " ");
        SecurityType security = accessPoint.security();
        ImageView securityImage = (ImageView) view.findViewById(ViewIds.security_icon);
        // SecurityType.NONE gets resource 0, which clears any icon left from a recycled row; every
        // other type shows its own icon with the security tint.
        if (security != SecurityType.NONE) {
            securityImage.setImageResource(security.iconResId());
            securityImage.setColorFilter(ContextCompat.getColor(this.context, ColorIds.security_tint));
        } else {
            securityImage.setImageResource(0);
        }
        CheckBox checkBox = (CheckBox) view.findViewById(ViewIds.selection_checkbox);
        ProgressBar progressBar = (ProgressBar) view.findViewById(ViewIds.signal_bar);
        Signal signal = accessPoint.signal();
        ChannelInfo info = signal.info();
        progressBar.setProgressDrawable(state.getActivity().getDrawable(info.drawableRes()));
        // The bar shows the level plus 100, e.g. a level of -65 fills 35 and -30 fills 70.
        progressBar.setProgress(((int) signal.level()) + 100);
        // The divider is hidden (8) only under the last row, where position + 1 equals getCount.
        view.findViewById(ViewIds.divider).setVisibility(getCount() == position + 1 ? 8 : 0);
        if (accessPoint.isConnected()) {
            ssidText.setTextColor(activity.getColor(ColorIds.connected_text));
        } else {
            ssidText.setTextColor(MiscUtils.resolveAttr(16842806));
        }
        // The first state set holds one state attribute and the empty set matches any state. Both
        // map to the same color, so the checkbox tint stays the same whichever state applies.
        int[][] states = {new int[]{16842912}, new int[0]};
        // Starts from MiscUtils.colorFor for this bssid. An entry in the selection with the same
        // bssid overrides that color and checks the box. No match, or an empty selection, leaves
        // the box unchecked.
        int color = MiscUtils.colorFor(this.selection, accessPoint.bssid());
        if (this.selection.entries().size() != 0) {
            Iterator it = this.selection.entries().iterator();
            boolean z = false;
            while (it.hasNext()) {
                ChannelSelection.ChannelSelectionEntry channelSelectionEntry = (ChannelSelection.ChannelSelectionEntry) it.next();
                if (channelSelectionEntry.bssid().equals(accessPoint.bssid())) {
                    color = channelSelectionEntry.color();
                    z = true;
                    break;
                }
            }
            checkBox.setChecked(z);
        } else {
            checkBox.setChecked(false);
        }
        this.host.refreshColors();
        // Both states get the resolved color, so a selected access point keeps its own color on
        // this row.
        int[] colors = {color, color};
        CompoundButtonCompat.setButtonTintList(checkBox, new ColorStateList(states, colors));
        // The row's tag holds its checkbox and the checkbox's tag holds the bssid. onClick reads
        // the bssid back from the tag rather than capturing accessPoint, so a recycled checkbox
        // acts on the access point currently bound to it.
        view.setTag(checkBox);
        checkBox.setTag(accessPoint.bssid());
        checkBox.setClickable(true);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view2) {
                String bssid = String.valueOf(view2.getTag());
                // A checkbox tagged "invisible" ignores the click entirely: no selection change
                // and no scan.
                if (bssid.equals("invisible")) {
                    return;
                }
                int colorFor = MiscUtils.colorFor(SpotListAdapter.this.selection, bssid);
                CheckBox checkBox2 = (CheckBox) view2;
                // CheckBox toggles before onClick runs, so isChecked is the new state. Checked
                // selects the bssid with its color and retints the box; unchecked deselects it,
                // passing the color it had.
                if (checkBox2.isChecked()) {
                    // A newly checked bssid with no color yet takes the next one from
                    // MiscUtils before it is selected.
                    if (colorFor == 0) {
                        colorFor = MiscUtils.nextColor();
                    }
                    int[][] iArr = {new int[]{16842912}, new int[0]};
                    int[] iArr2 = {colorFor, colorFor};
                    CompoundButtonCompat.setButtonTintList(checkBox2, new ColorStateList(iArr, iArr2));
                    SpotListAdapter.this.selection.select(bssid, colorFor, true);
                } else {
                    SpotListAdapter.this.selection.deselect(bssid, colorFor);
                }
                // A scan is requested after every handled click, passing false for both flags and
                // this listener's class name as the reason.
                AppState.INSTANCE.getWifiController().scan(false, false, getClass().getName());
            }
        });
        String format = new SimpleDateFormat("ss").format(Long.valueOf(accessPoint.lastSeen().getTime()));
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(AppState.INSTANCE.getActivity());
        TextView timeText = (TextView) view.findViewById(ViewIds.last_seen_text);
        // Seconds since the access point was last seen, turned into whole minutes rounded down and
        // raised to at least 1; e.g. 150 s gives 2 and 30 s gives 1.
        long time = (Calendar.getInstance().getTime().getTime() - accessPoint.lastSeen().getTime()) / 1000;
        int i = (int) (time / 60);
        if (i < 1) {
            i = 1;
        }
        timeText.setTextColor(ContextCompat.getColor(this.context, ColorIds.last_seen_text));
        // A connected access point shows the minutes-ago text in place of the signal bar, filled
        // from the minutes_ago string. Others show the bar and hide the text.
        if (accessPoint.isConnected()) {
            String format2 = timeFormat.format(accessPoint.lastSeen());
            timeText.setText(String.format(activity.getString(StringIds.minutes_ago), String.valueOf(i)));
            progress = progressBar;
            progress.setVisibility(8);
            timeText.setVisibility(0);
        } else {
            progress = progressBar;
            progress.setVisibility(0);
            timeText.setVisibility(8);
        }
        return view;
    }

    @Override // android.widget.Adapter
    public boolean isEnabled(int position) {
        // Every row is enabled, including rows whose checkbox ignores clicks.
        return true;
    }
}
