/*
 * Fills the best-channels screen from each Wi-Fi scan. The rows list every channel allowed for the
 * chosen band and country, and header views name the best channels. On update, the scan results
 * for the parent fragment's current band go into the ChannelRating, strongest first. The row list
 * is then rebuilt from the available channels, the header is recomputed and the list is redrawn.
 * getView asks the same ChannelRating for each row's access point count and strength. The parent
 * supplies both the band and the root view where the header and empty-state views are looked up.
 */
package com.lansatec.netspot.wifi.channels;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;
import com.lansatec.netspot.wifi.band.WiFiBand;
import com.lansatec.netspot.wifi.band.WiFiChannel;
import com.lansatec.netspot.wifi.model.SortBy;
import com.lansatec.netspot.wifi.model.Strength;
import com.lansatec.netspot.wifi.model.WiFiData;
import com.lansatec.netspot.wifi.model.WiFiDetail;
import com.lansatec.netspot.wifi.predicate.WiFiBandPredicate;
import com.lansatec.netspot.wifi.scanner.UpdateNotifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class ChannelRatingAdapter extends ArrayAdapter<WiFiChannel> implements UpdateNotifier {

    /**
     * Summary view passed in by the fragment; bestChannels writes the comma-separated channel list
     * or "None" into it, in the success or error colour.
     */
    private final TextView bestChannels;
    private BestChannelsFragment mParent;


    /**
     * Loaded by update with the band's scan results and read by getView and bestChannels for
     * counts, strengths and the ranking; setChannelRating replaces it.
     */
    private ChannelRating channelRating;

    /**
     * This signature draws nothing itself; it hands the scan data to the parent fragment's refresh
     * with a fixed reason string.
     */
    @Override
    public void update(WiFiData wiFiData, boolean isConnected, boolean isWiFiAPEnabled, String requester, boolean show_message) {
        mParent.refresh(wiFiData, "update from adapter for tablet");
    }


    ChannelRatingAdapter(final Context context, final TextView bestChannels, BestChannelsFragment parent) {
        super(context, R.layout.channels_content_list_row, new ArrayList<WiFiChannel>());
        this.bestChannels = bestChannels;
        this.mParent = parent;
        setChannelRating(new ChannelRating());
    }

    void setChannelRating(ChannelRating channelRating) {
        this.channelRating = channelRating;
    }

    @Override
    public void update(WiFiData wiFiData) {


        // The no-data label is shown for a null scan and hidden otherwise. When the label is
        // missing from the layout, a null scan still returns at the check below without touching
        // the list.
        TextView view3 = mParent.getRootView().findViewById(R.id.channelsListNoData);
        if (view3 != null) {
            if (wiFiData == null) {
                view3.setVisibility(View.VISIBLE);
                return;
            } else {
                view3.setVisibility(View.GONE);
            }
        }
        if (wiFiData == null) {
            return;
        }

        // The band comes from the parent's last selection, not from the scan, so the rows follow
        // whichever band the fragment shows.
        WiFiBand band = mParent.lastBestChannelsBand;

        // Only networks in that band reach the rating, sorted strongest first, so networks on
        // other bands never affect counts or ranking.
        List<WiFiDetail> wiFiDetails = wiFiData.getWiFiDetails(new WiFiBandPredicate(band), SortBy.STRENGTH);
        channelRating.setWiFiDetails(wiFiDetails);

        // setWiFiChannels must run first: it refills the adapter and returns the same channel list
        // that bestChannels ranks.
        bestChannels(band, setWiFiChannels(band));
        notifyDataSetChanged();
    }

    private List<WiFiChannel> setWiFiChannels(WiFiBand band) {
        String countryCode = AppState.INSTANCE.getSettings().getCountryCode();
        // Channels come from the band's table filtered by the settings' country code, so a country
        // that allows fewer channels yields fewer rows.
        final List<WiFiChannel> channels = band.getWiFiChannels().getAvailableChannels(countryCode);
        // clear then addAll replaces the rows on each scan instead of merging with the previous
        // ones.
        clear();
        addAll(channels);
        return channels;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A row is inflated only when no recycled view is given. Every field below is rewritten on
        // each call and visibility is set both ways, so a reused row never keeps another channel's
        // values.
        if (convertView == null) {

            LayoutInflater inflater = AppState.INSTANCE.getActivity().getLayoutInflater();
            convertView = inflater.inflate(R.layout.channels_content_list_row, parent, false);
        }
        WiFiChannel channel = getItem(position);

        if (channel != null) {
            {
                TextView textView1 = convertView.findViewById(R.id.channelNumber);
                // Locale.ENGLISH keeps the channel number in Western digits whatever the device
                // locale.
                textView1.setText(String.format(Locale.ENGLISH, "%d", channel.getChannel()));
            }

            {
                String text = channel.getFrequency() + "Mhz";
                TextView textView1 = convertView.findViewById(R.id.channelAPCount);
                textView1.setText(text);
            }

            ImageView image = (ImageView) convertView.findViewById(R.id.channelFreqIcon);
            if (image != null) {

                // A channel with no access points hides both the icon and the count; a count of 3
                // shows the icon and "3" followed by the caption string.
                image.setVisibility((channelRating.getCount(channel) == 0) ? View.GONE : View.VISIBLE);
            }

            TextView text = (TextView) convertView.findViewById(R.id.channelFreq);
            if (text != null) {


                text.setVisibility((channelRating.getCount(channel) == 0) ? View.GONE : View.VISIBLE);
                text.setText(channelRating.getCount(channel) + AppState.INSTANCE.getActivity().getString(R.string.best_channels_ap_count_caption));
            }

            LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.bestChannelItem);
            if (layout != null) {


                // The row position is stored as the tag so the listener can read which row was
                // clicked from the view itself.
                layout.setTag(position);


                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String tag = String.valueOf(view.getTag());
                        System.out.println("-------открое" + "м канал №" + tag);


                    }
                });

            }

            Strength strength = Strength.reverse(channelRating.getStrength(channel));



            TextView txt = (TextView) convertView.findViewById(R.id.channelLevel);
            if (txt != null) {
                int color = ContextCompat.getColor(getContext(), strength.colorResource());
                txt.setText(strength.getTextResourceForBestChannels());
                txt.setTextColor(color);
            }
        }
        return convertView;
    }


    private void setRatingBarColor(Drawable drawable, int color) {


        try {

            int primaryColor = ContextCompat.getColor(getContext(), R.color.connected_background);


            LayerDrawable stars = (LayerDrawable) drawable;

            stars.getDrawable(0).setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_ATOP);
            stars.getDrawable(1).setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_ATOP);
            stars.getDrawable(2).setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_ATOP);


        } catch (Exception e) {
            drawable.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_ATOP);

        }
    }

    /**
     * Limits how many names are listed. Both loops below test the index with a strict
     * greater-than, as traced there.
     */
    private static final int MAX_CHANNELS_TO_DISPLAY = 5;

    /**
     * Ranks the channels through ChannelRating, then puts the first in the best slot, the
     * following ones in the good slot and a comma-separated list in the summary view.
     */
    void bestChannels(WiFiBand band, List<WiFiChannel> channels) {

        List<ChannelAPCount> bestChannels = channelRating.getBestChannels(channels);




        TextView channelNumberBest = (TextView) mParent.getRootView().findViewById(R.id.channelRatingBestChannelsBest);
        TextView channelNumberGood = (TextView) mParent.getRootView().findViewById(R.id.channelRatingBestChannelsGood);
        TextView channelNumberNone = (TextView) mParent.getRootView().findViewById(R.id.channelRatingBestChannelsNone);
        LinearLayout channelGoodBestGroup = (LinearLayout) mParent.getRootView().findViewById(R.id.channelRatingBestChannelsGoodGroup);
        LinearLayout channelBestBestGroup = (LinearLayout) mParent.getRootView().findViewById(R.id.channelRatingBestChannelsBestGroup);


        // All five header views must be found in the parent's root view; if any is missing nothing
        // here changes, the summary text included.
        if ((channelNumberGood != null) && (channelNumberBest != null) && (channelNumberNone != null) && (channelGoodBestGroup != null) && (channelBestBestGroup != null)) {
            if (bestChannels.size() == 0) {

                //нет лучших
                channelBestBestGroup.setVisibility(View.GONE);
                channelGoodBestGroup.setVisibility(View.GONE);
                channelNumberNone.setVisibility(View.VISIBLE);
                this.bestChannels.setText("None");
                this.bestChannels.setTextColor(ContextCompat.getColor(getContext(), R.color.error_color));

            } else {


                channelNumberBest.setText(String.valueOf(bestChannels.get(0).getWiFiChannel().getChannel()));

                // With a single ranked channel only the best group shows; the good group is hidden
                // and its text is left as it was.
                if (bestChannels.size() == 1) {


                    channelBestBestGroup.setVisibility(View.VISIBLE);
                    channelGoodBestGroup.setVisibility(View.GONE);
                    channelNumberNone.setVisibility(View.GONE);

                } else {

                    channelBestBestGroup.setVisibility(View.VISIBLE);
                    channelGoodBestGroup.setVisibility(View.VISIBLE);
                    channelNumberNone.setVisibility(View.GONE);




                    StringBuilder channelNumberString = new StringBuilder();

                    int i = 0;
                    // Index 0 is skipped because it already shows as best. The loop appends
                    // indices 1 to 5 and stops at 6, so a ranking of 1, 6, 11, 36, 40, 44, 48
                    // gives the good text "6, 11, 36, 40, 44".
                    for (ChannelAPCount channelAPCount : bestChannels) {

                        if (i > 0) {
                            if (i > MAX_CHANNELS_TO_DISPLAY) break;
                            if (channelNumberString.length() > 0)
                                channelNumberString.append(", ");
                            channelNumberString.append(channelAPCount.getWiFiChannel().getChannel());
                        }

                        i++;
                    }


                    if (channelNumberString.length() > 0) {




                        channelNumberGood.setText(channelNumberString.toString());
                    }

                }





                // The summary starts again from index 0. Indices 0 to 5 are appended, and if a
                // seventh entry exists "..." is added with no separator. A ranking of 1, 6, 11,
                // 36, 40, 44, 48 gives "1, 6, 11, 36, 40, 44...".
                StringBuilder channelNumberString = new StringBuilder();

                int i = 0;
                for (ChannelAPCount channelAPCount : bestChannels) {

                    if (i > MAX_CHANNELS_TO_DISPLAY) {
                        channelNumberString.append("...");
                        break;
                    }

                    if (channelNumberString.length() > 0)
                        channelNumberString.append(", ");


                    channelNumberString.append(channelAPCount.getWiFiChannel().getChannel());


                    i++;
                }


                if (channelNumberString.length() > 0) {


                    this.bestChannels.setText(channelNumberString.toString());
                    this.bestChannels.setTextColor(ContextCompat.getColor(getContext(), R.color.success_color));
                } else {
                    this.bestChannels.setText("None");
                    this.bestChannels.setTextColor(ContextCompat.getColor(getContext(), R.color.error_color));
                }



            }


        }

    }

}
