/*
 * Adapter for the channel list of the fragment's selected band, fed by onResultsChanged. That
 * method keeps only the scan results for the selected band, sorted by strength, and gives them to
 * a NetworkFilter. It then reloads the band's channels for the configured country as the list
 * items, rewrites the recommended-channel summary and notifies the list. getView then uses the
 * same NetworkFilter to show, for each channel, how many networks are on it and its overlap level.
 * As a ListAdapterCallback it forwards Wi-Fi updates to the fragment, which calls onResultsChanged
 * again.
 */
package app.channels;

import routerTemplate.ListAdapterCallback;

import band.Band;
import band.Channel;

import filters.BandFilter;

import wifi.ChannelInfo;
import wifi.ScanResults;
import wifi.SortOrder;

import app.resources.ColorIds;
import resources.LayoutIds;
import resources.StringIds;
import app.resources.ViewIds;

import com.lansatec.netspot.AppState;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class ChannelAdapter extends ArrayAdapter implements ListAdapterCallback {
    /**
     * Holds the current band's deduplicated networks and answers the per-channel queries; it is
     * replaced only through setRanking.
     */
    private NetworkFilter ranking;
    private final TextView summaryText;
    private BandFragment fragment;

    ChannelAdapter(Context context, TextView summaryTextView, BandFragment fragment) {
        super(context, LayoutIds.channel_row, new ArrayList());
        summaryText = summaryTextView;
        this.fragment = fragment;
        setRanking(new NetworkFilter());
    }

    /**
     * Replaces every list item with the band's channels available in the configured country code,
     * and returns the same list for the summary.
     */
    private List loadChannels(Band band) {
        String country = AppState.INSTANCE.getSettings().getCountryCode();
        List channels = band.getChannels().getAvailableChannels(country);
        clear();
        addAll(channels);
        return channels;
    }

    @Override
    public void onUpdate(ScanResults scanResults, boolean wiFiEnabled, boolean locationEnabled,
                  String ssidInfo, boolean measurementPending)
    {
        // Wi-Fi controller callback, registered only on tablets and large screens; it goes through
        // the fragment so the info panel and layout update along with the list.
        fragment.setResults(scanResults, "update from adapter for tablet");
    }

    void updateSummary(Band band, List channels) {
        // Ranked holds only channels with overlap level ZERO or ONE, ordered by how few networks
        // use them; its first entry is the recommended channel.
        List ranked = ranking.filterAndSort(channels);
        TextView textViewRecommended = fragment.getRootView().findViewById(ViewIds.recommended_channel);
        TextView textViewOthers = fragment.getRootView().findViewById(ViewIds.other_channels);
        TextView textViewNoRecommended = fragment.getRootView().findViewById(ViewIds.no_recommended);
        LinearLayout layoutOthers = fragment.getRootView().findViewById(ViewIds.others_layout);
        LinearLayout layoutRecommended = fragment.getRootView().findViewById(ViewIds.recommended_layout);

        // If the layout lacks any of these views, the method returns before touching the summary
        // text.
        if ((textViewOthers == null) || (textViewRecommended == null) || (textViewNoRecommended == null)  || (layoutOthers == null) || (layoutRecommended == null) )
            return;

        // No channel qualifies: both result rows are hidden, the "no recommended" text is shown
        // and the summary reads "None".
        if (ranked.size() == 0) {
            layoutRecommended.setVisibility(View.GONE);
            layoutOthers.setVisibility(View.GONE);
            textViewNoRecommended.setVisibility(View.VISIBLE);
            summaryText.setText("None");
            summaryText.setTextColor(ContextCompat.getColor(getContext(), ColorIds.channel_summary_none));
        } else {

            textViewRecommended.setText(String.valueOf(((ChannelScore) ranked.get(0)).getNetwork().getNumber()));

            if(ranked.size() == 1) {
                layoutRecommended.setVisibility(View.VISIBLE);
                layoutOthers.setVisibility(View.GONE);
                textViewNoRecommended.setVisibility(View.GONE);
                summaryText.setText(String.valueOf(((ChannelScore) ranked.get(0)).getNetwork().getNumber()));
                summaryText.setTextColor(ContextCompat.getColor(getContext(), ColorIds.channel_summary));
                return;
            } else
            {
                layoutRecommended.setVisibility(View.VISIBLE);
                layoutOthers.setVisibility(View.VISIBLE);
                textViewNoRecommended.setVisibility(View.GONE);
            }

            // The first loop skips index 0 (the recommended channel) and appends ranked indices 1
            // to 5, breaking when count reaches 6, so at most five other channels are listed.
            int countBestChannels = 5;
            int count = 0;

            StringBuilder list = new StringBuilder();
            for (ChannelScore score01 : (List<ChannelScore>) ranked) {
                if (0 < count) {
                    if (count > countBestChannels) break;

                    if (list.length() > 0) {
                        list.append(", ");
                    }
                    list.append(score01.getNetwork().getNumber());
                }
                ++count;
            }


            if (list.length() > 0) {
                textViewOthers.setText(list.toString());
            }

            // The second loop lists indices 0 to 5 for the summary and appends "..." once a
            // seventh channel exists. For example, 8 ranked channels give six numbers followed by
            // "...", and exactly 6 give six numbers with no ellipsis.
            count = 0;
            list = new StringBuilder();
            for (ChannelScore score : (List<ChannelScore>) ranked) {
                if (count > countBestChannels)
                {
                    list.append("...");
                    break;
                }

                if (list.length() > 0) {
                    list.append(", ");
                }
                list.append(score.getNetwork().getNumber());

                ++count;
           }

            // With zero or one ranked channel the method branches or returns before this point,
            // after setting summaryText there.
            if (list.length() > 0) {
                summaryText.setText(list.toString());
                summaryText.setTextColor(ContextCompat.getColor(getContext(), ColorIds.channel_summary));
            } else {
                getContext().getResources();
                StringBuilder noBandChannels = new StringBuilder("None");
                summaryText.setText(noBandChannels);
                summaryText.setTextColor(ContextCompat.getColor(getContext(), ColorIds.channel_summary_none));
            }
        }
    }

    void setRanking(NetworkFilter ranking) {
        this.ranking = ranking;
    }

    /**
     * A null result shows the empty message and leaves the items and the summary unchanged. The
     * null check is repeated after the view lookup because the layout may have no empty-message
     * view.
     */
    public void onResultsChanged(ScanResults scanResults) {
        TextView emptyMessage = fragment.getRootView().findViewById(ViewIds.empty_message);
        if (emptyMessage != null) {
            if (scanResults == null) {
                emptyMessage.setVisibility(View.VISIBLE);
                return;
            } else
                emptyMessage.setVisibility(View.GONE);
        }
        if (scanResults == null) return;

        Band selectedBand = fragment.selectedBand;
        List results = scanResults.getNetworks(new BandFilter(selectedBand), SortOrder.STRENGTH);
        // The filter must receive the networks before loadChannels and updateSummary run, because
        // both the ranking and the later getView calls read these networks.
        ranking.setNetworks(results);
        updateSummary(selectedBand, loadChannels(selectedBand));

        notifyDataSetChanged();
    }

    @Override public View getView(int index, View row, ViewGroup parent) {
        // Recycled rows are reused as they are; a new row is inflated only when the list passes
        // none.
        if (row == null) {
            row =
                    AppState.INSTANCE
                            .getActivity()
                            .getLayoutInflater()
                            .inflate(LayoutIds.channel_row, parent, false);
        }

        Channel channel = (Channel) getItem(index);
        if (channel == null) return row;

        TextView channelName = row.findViewById(ViewIds.channel_number);
        channelName.setText(String.format(Locale.ENGLISH,"%d", channel.getNumber()));

        String channelFreq =  channel.getFrequency() + "Mhz";
        TextView channelFreqView = row.findViewById(ViewIds.channel_frequency);
        channelFreqView.setText(channelFreq);

        ImageView routerImage = row.findViewById(ViewIds.router_image);

        // The router image and the count text are shown only when at least one network is on this
        // channel; countOnChannel filters the whole network list on each call.
        if (routerImage !=  null)
             routerImage.setVisibility(ranking.countOnChannel(channel) != 0 ? View.VISIBLE : View.GONE);

        TextView textView = row.findViewById(ViewIds.network_count);
        if (textView != null)
        {
            textView.setVisibility( ranking.countOnChannel(channel) == 0 ? View.GONE : View.VISIBLE);
            textView.setText(String.valueOf(ranking.countOnChannel(channel)) + AppState.INSTANCE.getActivity().getString(StringIds.networks_suffix));
        }

        LinearLayout itemBase = row.findViewById(ViewIds.item_base);
        if( itemBase != null)
        {
            // The row index is stored as a tag on the item base for use by click handling.
            itemBase.setTag(index);
            itemBase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        ChannelInfo overlapLevel = ranking.getOverlapLevel(channel);

        // The overlap level is passed through ChannelInfo.reverse before its text and colour
        // resource are shown.
        ChannelInfo exceptionInfo = ChannelInfo.reverse(overlapLevel);
        TextView channelOverlapLevel = row.findViewById(ViewIds.channel_overlap_level);
        if( channelOverlapLevel != null) {
            int textColorId = ContextCompat.getColor(getContext(), exceptionInfo.getColorResource());
            channelOverlapLevel.setText(exceptionInfo.getTextResource());
            channelOverlapLevel.setTextColor(textColorId);
        }

        return row;
    }
}
