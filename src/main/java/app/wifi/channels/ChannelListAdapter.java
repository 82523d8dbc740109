/*
 * Lists the available channels of the selected band and fills the best-channel summary views. Each
 * row shows how many scanned networks overlap the channel and how strong the strongest secured one
 * is. refresh is the entry point: it filters the scan to fragment.band, loads it into a
 * ChannelAnalyzer, replaces the list items with the band's channels for the configured country and
 * rebuilds the summary. When the adapter is registered with the Wi-Fi controller, each update goes
 * back through the fragment's setNetwork, so the details panel refreshes with it.
 */
package app.wifi.channels;

import com.lansatec.netspot.wifi.band.WiFiBand;
import com.lansatec.netspot.wifi.band.WiFiChannel;
import com.lansatec.netspot.wifi.model.SortBy;
import com.lansatec.netspot.wifi.model.Strength;
import com.lansatec.netspot.wifi.model.WiFiData;
import com.lansatec.netspot.wifi.predicate.WiFiBandPredicate;
import com.lansatec.netspot.wifi.scanner.UpdateNotifier;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lansatec.netspot.AppState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import np.NPFog;

class ChannelListAdapter extends ArrayAdapter implements UpdateNotifier {
    private final TextView summaryView;
    /**
     * Holds the scan from the last refresh; getView asks it for counts and levels, so rows show
     * that scan until the next refresh.
     */
    private ChannelAnalyzer manager;
    private BestChannelsFragment fragment;

    ChannelListAdapter(Context context, TextView summaryView, BestChannelsFragment _fragment) {
        super(context, 2131492918, new ArrayList());
        this.summaryView = summaryView;
        fragment = _fragment;
        setManager(new ChannelAnalyzer());
    }

    /**
     * The items are cleared and refilled on every refresh, so the list always matches the current
     * band and country code.
     */
    private List loadChannels(WiFiBand band) {
        String countryCode = AppState.INSTANCE.getSettings().getCountryCode();
        List channels = band.getWiFiChannels().getAvailableChannels(countryCode);
        clear();
        addAll(channels);
        return channels;
    }

    /**
     * The flags and message are ignored. Going through the fragment keeps band filtering and the
     * details panel in step with the live scan.
     */
    @Override
    public void update(WiFiData scan, boolean firstScan, boolean lastScan, String message, boolean force) {
        fragment.setNetwork(scan, "update from adapter for tablet");
    }

    /**
     * Only channels that pass the analyzer's low-level filter are listed, ranked by fewest
     * networks, so index 0 is shown as the best channel.
     */
    void updateSummary(WiFiBand band, List channels) {
        List channelCounts = manager.getChannelCounts(channels);

        TextView bestChannel = (TextView) fragment.getRootView().findViewById(NPFog.d(2131299372));
        TextView channelListSummary = (TextView) fragment.getRootView().findViewById(NPFog.d(2131299374));
        TextView emptyChannels = (TextView) fragment.getRootView().findViewById(NPFog.d(2131299368));
        LinearLayout channelListLayout = (LinearLayout) fragment.getRootView().findViewById(NPFog.d(2131299375));
        LinearLayout bestChannelLayout = (LinearLayout) fragment.getRootView().findViewById(NPFog.d(2131299373));

        // If any of these views is missing, the method returns before it touches summaryView too.
        if (channelListSummary == null || bestChannel == null || emptyChannels == null || channelListLayout == null || bestChannelLayout == null)
            return;

        // No channel passed the filter, so both lists are hidden, the empty message is shown and
        // the summary reads None.
        if (channelCounts.size() == 0) {
            bestChannelLayout.setVisibility(View.GONE);
            channelListLayout.setVisibility(View.GONE);
            emptyChannels.setVisibility(View.VISIBLE);
            summaryView.setText("None");
            summaryView.setTextColor(ContextCompat.getColor(getContext(), 2131099877));
            return;
        }

        bestChannel.setText(String.valueOf(((ChannelCount) channelCounts.get(0)).getChannel().getChannel()));

        // A single candidate is shown as the best channel with no list of alternatives.
        if (channelCounts.size() == 1) {
            bestChannelLayout.setVisibility(View.VISIBLE);
            channelListLayout.setVisibility(View.GONE);
            emptyChannels.setVisibility(View.GONE);
            summaryView.setText(bestChannel.getText());
            summaryView.setTextColor(ContextCompat.getColor(getContext(), 2131100384));

            return;
        }

        bestChannelLayout.setVisibility(View.VISIBLE);
        channelListLayout.setVisibility(View.VISIBLE);
        emptyChannels.setVisibility(View.GONE);


        // Alternatives are indices 1 to 5, at most five channels after the best one.
        int index = 0;
        StringBuilder channelList = new StringBuilder();
        for (Iterator iter = channelCounts.iterator(); iter.hasNext(); ++index) {
            ChannelCount channelCount = (ChannelCount) iter.next();
            if (index > 0) {
                if (index > 5) {
                    break;
                }
                if (channelList.length() > 0) {                    channelList.append(", ");

                }
                channelList.append(channelCount.getChannel().getChannel());
            }
        }
        if (channelList.length() > 0) {
            channelListSummary.setText(channelList.toString());
        }

        // The summary lists indices 0 to 5 and adds "..." straight after the sixth when a seventh
        // exists. Example: candidates 1, 6, 11, 3, 4, 5, 7, 8 give alternatives "6, 11, 3, 4, 5"
        // and the summary "1, 6, 11, 3, 4, 5...".
        index = 0;
        StringBuilder summary = new StringBuilder();
        for (Iterator iter = channelCounts.iterator(); iter.hasNext(); ++index) {
            ChannelCount channelCount = (ChannelCount) iter.next();
            if (index > 5) {
                summary.append("...");
                break;
            }
            if (summary.length() > 0) {
                summary.append(", ");
            }
            summary.append(channelCount.getChannel().getChannel());
        }

        if (summary.length() > 0) {
            summaryView.setText(summary.toString());
            summaryView.setTextColor(ContextCompat.getColor(getContext(), 2131100384));
        } else {
            getContext().getResources();
            StringBuilder none = new StringBuilder("None");
            summaryView.setText(none);
            summaryView.setTextColor(ContextCompat.getColor(getContext(), 2131099877));
        }
    }

    void setManager(ChannelAnalyzer manager) {
        this.manager = manager;
    }

    /**
     * For a null scan, shows the empty view and stops. The second null check still stops when the
     * layout has no empty view.
     */
    public void refresh(WiFiData scan) {
        TextView empty = (TextView) fragment.getRootView().findViewById(NPFog.d(2131299382));
        if (empty != null) {

            if (scan == null) {
                empty.setVisibility(View.VISIBLE);
                return;
            }
            empty.setVisibility(View.GONE);
        }
        if (scan == null) {
            return;
        }

        WiFiBand band = fragment.band;

        // Only networks on the selected band reach the analyzer.
        List filtered = scan.getWiFiDetails(new WiFiBandPredicate(band), SortBy.STRENGTH);

        manager.setScanResults(filtered);

        // setScanResults must run before updateSummary and before rows are redrawn, since both
        // read the analyzer.
        updateSummary(band, loadChannels(band));
        notifyDataSetChanged();

    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Recycled rows are reused, and new ones inflate the same row layout that was given to the
        // constructor.
        if (view == null) {
            view = AppState.INSTANCE.getActivity().getLayoutInflater().inflate(2131492918, parent, false);
        }
        WiFiChannel channel = (WiFiChannel) getItem(position);
        if (channel == null) {
            return view;
        }
        ((TextView) view.findViewById(NPFog.d(2131299362))).setText(String.format(Locale.ENGLISH, "%d", channel.getChannel()));
        ((TextView) view.findViewById(NPFog.d(2131299366))).setText(channel.getFrequency() + "Mhz");
        ImageView checkView = (ImageView) view.findViewById(NPFog.d(2131299360));
        if (checkView != null) {
            // The check icon and the count label appear only for channels with at least one
            // overlapping network.
            checkView.setVisibility((manager.countNetworks(channel) == 0) ? View.GONE : View.VISIBLE);
        }

        TextView countLabel = (TextView) view.findViewById(NPFog.d(2131299367));
        if (countLabel != null) {
            countLabel.setVisibility((manager.countNetworks(channel) == 0) ? View.GONE : View.VISIBLE);
            countLabel.setText(String.valueOf(manager.countNetworks(channel)) + AppState.INSTANCE.getActivity().getString(NPFog.d(2131823768)));
        }
        LinearLayout rootView = (LinearLayout) view.findViewById(NPFog.d(2131299426));
        if (rootView != null) {
            rootView.setTag(Integer.valueOf(position));
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
        // The label uses Strength.reverse of the strongest secured network, so its text and colour
        // come from the reversed value, not the raw signal strength.
        Strength maxLevel = Strength.reverse(manager.getMaxLevel(channel));
        TextView levelLabel = (TextView) view.findViewById(NPFog.d(2131299361));
        if (levelLabel != null) {
            int levelColor = ContextCompat.getColor(getContext(), maxLevel.colorResource());
            levelLabel.setText(maxLevel.getTextResourceForBestChannels());
            levelLabel.setTextColor(levelColor);
        }

        return view;
    }
}
