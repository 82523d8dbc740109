/*
 * Feeds the comparison screen's network list and binds each row. Every scan update starts a
 * ScanLoader on a new thread, which keeps the access points that belong to the current tab's band
 * and sub-band and posts the result to the UI thread, where only the loader from the latest update
 * may replace the items. getView fills a row with name, BSSID, security icon and either a signal
 * bar or a minutes-since-seen text, and tints its checkbox with the network's selection color.
 * Ticking or clearing a checkbox adds or removes the BSSID from the selection set and asks the
 * wifi controller to refresh.
 */
package app.comparison;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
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
import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;
import com.lansatec.netspot.settings.Settings;

import app.band.Channel;
import app.band.Ghz5Ranges;
import app.band.Ghz6Ranges;
import app.band.WifiBand;
import app.collections.Filter;
import app.filter.FilterFactory;
import app.scanner.NetworkUpdateListener;
import app.wifi.AccessPoint;
import app.wifi.ChannelInfo;
import app.wifi.NetworkScan;
import app.wifi.SecurityDetails;
import app.wifi.SignalLevel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import np.NPFog;

class NetworkListAdapter extends BaseAdapter implements NetworkUpdateListener {
    private ComparisonFragment fragment;
    private final Context context;
    private List<AccessPoint> items;
    private Date lastScan;
    private AttributeSet2 selection;
    /**
     * Counts scan updates; each loader keeps the value it drew, and a result is published only
     * while that value is still the current one.
     */
    private final AtomicInteger scanGeneration = new AtomicInteger();

    NetworkListAdapter(Context context, AttributeSet2 selection,ComparisonFragment fragment) {
        this.context = context;
        this.items = new ArrayList();
        this.selection = selection;
        this.fragment = fragment;

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);
        this.lastScan = cal.getTime();
    }

    /**
     * Filters one scan for the current tab off the UI thread and posts the filtered list back to
     * the UI thread.
     */
    private class ScanLoader implements Runnable{
        private ComparisonFragment fragment;
        private NetworkScan scan;
        private final int generation;

        public ScanLoader(final ComparisonFragment fragment, final NetworkScan scan) {
            this.fragment = fragment;
            this.scan = scan;
            // The generation is drawn in the constructor, which runs on the caller's thread inside
            // onUpdate, so generations follow the order of updates rather than the order in which
            // the threads finish.
            this.generation = scanGeneration.incrementAndGet();
        }

        public void run() {
            AppState app = AppState.INSTANCE;
            // Nothing is filtered or posted once the activity is finishing.
            if(app.getActivity().isFinishing())
                return;
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            try {
                Settings s = app.getSettings();
                // The tab is read when the thread runs, so a tab change between the update and
                // this point decides which networks are kept.
                final int currentTab = fragment.getCurrentTab();
                Filter comparator = FilterFactory.create(s);

                List<AccessPoint> temp = new ArrayList();
                String countryCode = s.getCountryCode();
                // keep only the networks that lie in the sub-band of the current tab
                for (AccessPoint network : scan.getAccessPoints(comparator, s.getSortBy())) {
                    int centralChannel = network.getChannelInfo().getCenterChannel().getNumber();
                    boolean showNet = false;
                    final WifiBand band = network.getChannelInfo().getBand();
                    // Tab 0 keeps every network, tab 1 keeps 2.4 GHz networks inside the country's
                    // channel range, tabs 2 to 4 keep 5 GHz networks inside RANGE_1 to RANGE_3,
                    // and tabs 5 to 11 keep 6 GHz networks inside RANGE_1 to RANGE_7; any other
                    // tab keeps none. Bounds are inclusive and are checked against the center
                    // channel, so a 5 GHz network centered on 40 appears on tab 2 only if 40 lies
                    // between RANGE_1's first and last channel numbers.
                    switch (currentTab) {
                        case 0:
                            showNet = true;
                            break;
                        case 1:
                            if (band.equals(WifiBand.GHZ2) &&
                                    centralChannel >= ((Channel) band.getChannels().getChannelRange(countryCode).first).getNumber() &&
                                    centralChannel <= ((Channel) band.getChannels().getChannelRange(countryCode).second).getNumber())
                                showNet = true;
                            break;
                        case 2:
                            if (band.equals(WifiBand.GHZ5) &&
                                    centralChannel >= ((Channel) Ghz5Ranges.RANGE_1.first).getNumber() &&
                                    centralChannel <= ((Channel) Ghz5Ranges.RANGE_1.second).getNumber())
                                showNet = true;
                            break;
                        case 3:
                            if (band.equals(WifiBand.GHZ5) &&
                                    centralChannel >= ((Channel) Ghz5Ranges.RANGE_2.first).getNumber() &&
                                    centralChannel <= ((Channel) Ghz5Ranges.RANGE_2.second).getNumber())
                                showNet = true;
                            break;
                        case 4:
                            if (band.equals(WifiBand.GHZ5) &&
                                    centralChannel >= ((Channel) Ghz5Ranges.RANGE_3.first).getNumber() &&
                                    centralChannel <= ((Channel) Ghz5Ranges.RANGE_3.second).getNumber())
                                showNet = true;
                            break;
                        case 5:
                            if (band.equals(WifiBand.GHZ6) &&
                                    centralChannel >= ((Channel) Ghz6Ranges.RANGE_1.first).getNumber() &&
                                    centralChannel <= ((Channel) Ghz6Ranges.RANGE_1.second).getNumber())
                                showNet = true;
                            break;
                        case 6:
                            if (band.equals(WifiBand.GHZ6) &&
                                    centralChannel >= ((Channel) Ghz6Ranges.RANGE_2.first).getNumber() &&
                                    centralChannel <= ((Channel) Ghz6Ranges.RANGE_2.second).getNumber())
                                showNet = true;
                            break;
                        case 7:
                            if (band.equals(WifiBand.GHZ6) &&
                                    centralChannel >= ((Channel) Ghz6Ranges.RANGE_3.first).getNumber() &&
                                    centralChannel <= ((Channel) Ghz6Ranges.RANGE_3.second).getNumber())
                                showNet = true;
                            break;
                        case 8:
                            if (band.equals(WifiBand.GHZ6) &&
                                    centralChannel >= ((Channel) Ghz6Ranges.RANGE_4.first).getNumber() &&
                                    centralChannel <= ((Channel) Ghz6Ranges.RANGE_4.second).getNumber())
                                showNet = true;
                            break;
                        case 9:
                            if (band.equals(WifiBand.GHZ6) &&
                                    centralChannel >= ((Channel) Ghz6Ranges.RANGE_5.first).getNumber() &&
                                    centralChannel <= ((Channel) Ghz6Ranges.RANGE_5.second).getNumber())
                                showNet = true;
                            break;
                        case 10:
                            if (band.equals(WifiBand.GHZ6) &&
                                    centralChannel >= ((Channel) Ghz6Ranges.RANGE_6.first).getNumber() &&
                                    centralChannel <= ((Channel) Ghz6Ranges.RANGE_6.second).getNumber())
                                showNet = true;
                            break;
                        case 11:
                            if (band.equals(WifiBand.GHZ6) &&
                                    centralChannel >= ((Channel) Ghz6Ranges.RANGE_7.first).getNumber() &&
                                    centralChannel <= ((Channel) Ghz6Ranges.RANGE_7.second).getNumber())
                                showNet = true;
                            break;
                    }
                    if (showNet)
                        temp.add(network);
                }
                // The items list is changed only on the UI thread, where the adapter also reads
                // it.
                AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {

                    public void run() {
                        // A stale loader drops its result: if update A and then update B start
                        // loaders and A finishes last, A's generation is no longer current and B's
                        // list stays.
                        if (generation != scanGeneration.get())
                            return;
                        // The list is refilled in place, so the items field always points at the
                        // same list.
                        items.clear();
                        items.addAll(temp);
                        if (fragment != null && fragment.getView() != null) {
                            ListView list = (ListView)fragment.getView().findViewById(NPFog.d(2131299537));
                            if (list != null) {
                                // The list is hidden when the tab has no networks, and the bottom
                                // bar gets the new count.
                                list.setVisibility(items.size() == 0 ? View.GONE : View.VISIBLE);
                                fragment.updateBottomBar(items.size());
                            }
                        }
                        // The adapter is notified even when the fragment has no view.
                        notifyDataSetChanged();
                    }
                });
            } catch (Exception e){
                AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }
    }

    /**
     * Each scan starts its own loader thread. The list then shows only the latest scan's loader.
     */
    @Override
    public void onUpdate(NetworkScan networkSSIDs, boolean refreshFromFile ,boolean allChannels ,String apHost, boolean instScan) {
        Date datetime = Calendar.getInstance().getTime();
        long i = datetime.getTime();
        i = lastScan.getTime();
        lastScan = Calendar.getInstance().getTime();

        // Each update gets its own loader and thread; earlier threads are not stopped, only
        // outdated by the generation check.
        ScanLoader scanLoader = new ScanLoader(fragment, networkSSIDs);

        new Thread((Runnable)scanLoader).start();

    }

    /**
     * Linear search by BSSID over the current items.
     */
    int indexOfNetwork(String net) {
        for(int i = 0; i < this.items.size(); i++) {
            if(((AccessPoint)this.items.get(i)).getBssid().equals(net)) {
                return i;
            }
        }

        // A BSSID that is not in the list, or an empty list, gives 0, the same as a match at the
        // first row.
        return 0;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }


    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the row, not the network, when the list
        // is refilled.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AccessPoint network = (AccessPoint)this.getItem(position);
        AppState app = AppState.INSTANCE;
        MainActivity activity = app.getActivity();
        View rowView = convertView;
        // Recycled rows are reused and only new ones are inflated, so every field below must be
        // set on each call to clear what the previous network left.
        if(convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            rowView = inflater.inflate(NPFog.d(2131496154), parent, false);
        }

        TextView text = (TextView)rowView.findViewById(NPFog.d(2131298456));
        // String.valueOf turns a null SSID into the text "null" instead of throwing.
        StringBuilder bld = new StringBuilder(String.valueOf(network.getSsid()));
        bld.append("  ");
        text.setText(bld.toString());

        TextView bssidText = (TextView)rowView.findViewById(NPFog.d(2131298463));
        bld = new StringBuilder(String.valueOf(network.getBssid()));
        bld.append(" ");
        bssidText.setText(bld.toString());

        final SecurityDetails sd = network.getSecurity();
        ImageView security_icon = (ImageView)rowView.findViewById(NPFog.d(2131298504));
        // Secured networks get their security icon tinted red; open networks clear the image with
        // resource 0 so a recycled row does not keep an old icon.
        if(sd != SecurityDetails.NONE) {
            security_icon.setImageResource(sd.getIconResource());
            security_icon.setColorFilter(ContextCompat.getColor(this.context, R.color.red));
        }
        else {
            security_icon.setImageResource(0);
        }

        CheckBox cb = (CheckBox)rowView.findViewById(NPFog.d(2131299781));

        ProgressBar bar = (ProgressBar)rowView.findViewById(NPFog.d(2131300287));
        ChannelInfo info = network.getChannelInfo();
        SignalLevel level = info.getSignalLevel();
        bar.setProgressDrawable(app.getActivity().getDrawable(level.getDrawableResource()));
        // The level is shifted up by 100 for the progress value, so a level of -65 shows as 35.
        bar.setProgress((int)info.getLevel() + 100);

        View sep = rowView.findViewById(NPFog.d(2131299735));
        int count_item = this.getCount();
        // Only the last row hides its separator; the others set it visible again because rows are
        // recycled.
        if( count_item == position +1)
            sep.setVisibility(View.GONE);
        else
            sep.setVisibility(View.VISIBLE);

        // Inactive rows take a fixed color resource and active rows the theme's primary text
        // color.
        boolean inactive = network.isInactive();
        if(inactive) {
            text.setTextColor(activity.getColor(NPFog.d(2131102845)));
        } else {
            text.setTextColor(MiscUtils.getThemeColor(android.R.attr.textColorPrimary));
        }

        int[][] states = new int[][]{
            new int[]{android.R.attr.state_checked},
            new int[]{}
        };

        // This lookup is the color used when the BSSID has no entry in the selection's attributes.
        int color = MiscUtils.getIntByName(selection, network.getBssid());

        //Work on color selection
        if(this.selection.getAttributes().size() != 0) {
            boolean val = false;
            for (AttributeSet2.Attribute set : selection.getAttributes()) {
                if (!set.getName().equals(network.getBssid()))
                    continue;
                val = true;
                color = set.getColor();
                break;
            }

            cb.setChecked(val);
        }
        else
            cb.setChecked(false);
        // The fragment recounts the selection each time a row is bound.
        fragment.updateSelectionCount();

        int[] colors = new int[]{color,color};
        // The same color is used for the checked and default states, so the tint stays fixed
        // whether the box is ticked or not.
        CompoundButtonCompat.setButtonTintList(cb,new ColorStateList(states, colors));

        // The row's tag holds its checkbox and the checkbox's tag holds the BSSID, which the click
        // handler reads back instead of capturing the network.
        rowView.setTag(cb);
        cb.setTag(network.getBssid());
        cb.setClickable(true);
        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String bssid = String.valueOf(v.getTag());
                // A checkbox tagged "invisible" ignores clicks.
                if(bssid.equals("invisible"))
                    return;
                int color = MiscUtils.getIntByName(selection, bssid);

                CheckBox b = (CheckBox)v;
                // isChecked already reflects the state after the click; a newly ticked network
                // with no stored color (0) draws the next color, is tinted with it and is added to
                // the selection.
                if(b.isChecked()) {
                    if(color == 0)
                        color = MiscUtils.nextColor();
                    int[][] states = new int[][]{
                            new int[]{android.R.attr.state_checked},
                            new int[]{}
                    };
                    int[] colors = new int[]{color,color};
                    CompoundButtonCompat.setButtonTintList(b,new ColorStateList(states, colors));
                    selection.add(bssid, color,true);
                } else {
                    // Unticking removes the BSSID together with the color found for it.
                    selection.remove(bssid,color);
                }
                AppState app = AppState.INSTANCE;
                // After either change the wifi controller is asked to refresh, passing the
                // anonymous listener's class name.
                app.getWifiController().refresh(false,false,this.getClass().getName());

            }
        });

        SimpleDateFormat s = new SimpleDateFormat("ss");
        s.format(network.getLastSeen().getTime());
        java.text.DateFormat f = android.text.format.DateFormat.getTimeFormat(app.getActivity());
        // Milliseconds since the network was last seen, turned into whole minutes rounded down
        // with a floor of 1: 150,000 ms gives 2 and 30,000 ms gives 0, raised to 1.
        long duration  = Calendar.getInstance().getTime().getTime() - network.getLastSeen().getTime(); // in milliseconds
        int diff = (int) (duration / 1000 / 60);
        if(diff < 1)
            diff = 1;
        TextView lastSeen = (TextView) rowView.findViewById(NPFog.d(2131300072));
        lastSeen.setTextColor(ContextCompat.getColor(this.context, R.color.gray_600));
        // Inactive rows replace the signal bar with the minutes-since-seen text; active rows show
        // the bar and hide the text.
        if(inactive) {
            String ss = f.format(network.getLastSeen());
            lastSeen.setText(String.format(activity.getString(NPFog.d(2131824005)), String.valueOf(diff)));
            bar.setVisibility(View.GONE);
            lastSeen.setVisibility(View.VISIBLE);


        } else {
            lastSeen.setVisibility(View.GONE);
            bar.setVisibility(View.VISIBLE);
        }

        return rowView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row stays enabled.
        return true;
    }
}
