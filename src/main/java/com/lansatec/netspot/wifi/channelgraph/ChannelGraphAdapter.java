/*
 * Builds the graph views for one channel-graph type and seeds the shared selection set before
 * scans reach them. The constructor maps the graph type to a band and creates ChannelGraphView
 * notifiers for that band's channel pairs. Type 1 gets a view for every 2.4 GHz pair, types 2 to
 * 11 get one for the single pair whose first channel matches, and any other type gets none. The
 * resulting list goes to GraphAdapter. On update, the first non-empty scan of a fresh selection
 * set adds every filtered access point with its own color, and the scan is then passed on to
 * GraphAdapter in every case.
 */
package com.lansatec.netspot.wifi.channelgraph;

import androidx.core.util.Pair;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.settings.Settings;
import com.lansatec.netspot.wifi.band.WiFiBand;
import com.lansatec.netspot.wifi.band.WiFiChannel;
import com.lansatec.netspot.wifi.graphutils.GraphAdapter;
import com.lansatec.netspot.wifi.graphutils.GraphViewNotifier;
import com.lansatec.netspot.wifi.model.WiFiData;
import com.lansatec.netspot.wifi.model.WiFiDetail;
import com.lansatec.netspot.wifi.predicate.FilterPredicate;
import app.enums.EnumUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.Closure;
import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;

class ChannelGraphAdapter extends GraphAdapter {

    private ChannelSelectedAccessPoints mChannelSelectedAccessPoints;
    private int mGraphType;
    ChannelGraphAdapter(final ChannelSelectedAccessPoints channelSelectedAccessPoints, int graphType) {
        // The notifier list is built by a static method because super must receive it before any
        // instance field of this class is assigned.
        super(makeGraphViewNotifiers(channelSelectedAccessPoints, graphType));
        mChannelSelectedAccessPoints = channelSelectedAccessPoints;
        mGraphType = graphType;
    }

    private static List<GraphViewNotifier> makeGraphViewNotifiers(final ChannelSelectedAccessPoints channelSelectedAccessPoints, int graphType) {
        final List<GraphViewNotifier> graphViewNotifiers = new ArrayList<>();
        // The closure runs once. It picks its band from
        // graphType, not from the value passed in.
        new WiFiBandClosure(graphViewNotifiers, channelSelectedAccessPoints, graphType).execute(WiFiBand.GHZ2);
        return graphViewNotifiers;
    }

    /**
     * See explanation in AccessPointsAdapterForGraph.getView
     */

    @Override
    public void update(final WiFiData wiFiData, final boolean isConstant, final boolean isAutoscan, final String methodName, final boolean useHandler) {

        // If no access point has been selected yet, select all filtered access points
        // from wiFiData with a random color so that their lines appear
        // An update before the first scan (no networks yet) leaves the seeding to the first scan.
        if ((mChannelSelectedAccessPoints != null) && (mChannelSelectedAccessPoints.getSize() == 0) && (!mChannelSelectedAccessPoints.getInitialConnectedAccessPointAdded())
                && !wiFiData.getWiFiDetails().isEmpty()) {
            // This is done only once
            mChannelSelectedAccessPoints.setInitialConnectedAccessPointAdded();
            final Settings settings = AppState.INSTANCE.getSettings();
            final Predicate<WiFiDetail> predicate = FilterPredicate.makeAccessPointsPredicate(settings);
            // Uses the same predicate and sort as the list adapter but no band filter, so access
            // points on every band are seeded, not only those of this graph type.
            final List<WiFiDetail> unfiltered = wiFiData.getWiFiDetails(predicate, settings.getSortBy());

            for (WiFiDetail wiFiDetail : unfiltered) {
                // Each access point draws its own color from MiscUtils.nextColor.
                int color = MiscUtils.nextColor();
                mChannelSelectedAccessPoints.addAccessPoint(wiFiDetail.getBSSID(), color, true);
            }
        }

        // Called after seeding, so the graph views already see the seeded selection when they
        // handle this scan.
        super.update(wiFiData, isConstant, isAutoscan, methodName, useHandler);
    }

    private static class WiFiBandClosure implements Closure<WiFiBand> {

        private final List<GraphViewNotifier> graphViewNotifiers;
        private final ChannelSelectedAccessPoints mChannelSelectedAccessPoints;
        private final int mGraphType;

        private WiFiBandClosure(final List<GraphViewNotifier> graphViewNotifiers, final ChannelSelectedAccessPoints channelSelectedAccessPoints, int graphType) {
            this.graphViewNotifiers = graphViewNotifiers;
            this.mChannelSelectedAccessPoints = channelSelectedAccessPoints;
            this.mGraphType = graphType;
        }

        @Override
        public void execute(final WiFiBand wiFiBand) {

            // the band is chosen by graph type, not by the iterated band
            WiFiBand b = null;
            // Types 0 and 1 map to 2.4 GHz, 2 to 4 to 5 GHz, and everything from 5 up to 6 GHz.
            // For example, type 3 gives GHZ5 and type 9 gives GHZ6.
            if (mGraphType <= 1)
                b = WiFiBand.GHZ2;
            else if (mGraphType <= 4)
                b = WiFiBand.GHZ5;
            else
                b = WiFiBand.GHZ6;
            // Every channel pair of the chosen band is passed through WiFiChannelClosure, which
            // decides whether it gets a graph view.
            IterableUtils.forEach(b.getWiFiChannels().getWiFiChannelPairs(), new WiFiChannelClosure(graphViewNotifiers, b, mChannelSelectedAccessPoints, mGraphType));
        }
    }

    private static class WiFiChannelClosure implements Closure<Pair<WiFiChannel, WiFiChannel>> {

        private final List<GraphViewNotifier> graphViewNotifiers;
        private final WiFiBand wiFiBand;
        private final ChannelSelectedAccessPoints mChannelSelectedAccessPoints;
        private final int mGraphType;

        private WiFiChannelClosure(final List<GraphViewNotifier> graphViewNotifiers, final WiFiBand wiFiBand, final ChannelSelectedAccessPoints channelSelectedAccessPoints, int graphType) {
            this.graphViewNotifiers = graphViewNotifiers;
            this.wiFiBand = wiFiBand;
            this.mChannelSelectedAccessPoints = channelSelectedAccessPoints;
            this.mGraphType = graphType;
        }

        @Override
        public void execute(final Pair<WiFiChannel, WiFiChannel> wiFiChannelPair) {
            // Type 1 keeps every pair. Types 2 to 11 keep only the pair whose first channel equals
            // the number in that case, e.g. type 7 keeps the 6 GHz pair starting at channel 65.
            // Type 0 and any other value reach default and add nothing.
            switch (mGraphType) {
                case 1: // 2.4 GHz
                    break;
                case 2:
                    if (wiFiChannelPair.first.getChannel()!=36)
                        return;
                    break;
                case 3:
                    if (wiFiChannelPair.first.getChannel()!=100)
                        return;
                    break;
                case 4:
                    if (wiFiChannelPair.first.getChannel()!=149)
                        return;
                    break;
                case 5:
                    if (wiFiChannelPair.first.getChannel()!=1)
                        return;
                    break;
                case 6:
                    if (wiFiChannelPair.first.getChannel()!=33)
                        return;
                    break;
                case 7:
                    if (wiFiChannelPair.first.getChannel()!=65)
                        return;
                    break;
                case 8:
                    if (wiFiChannelPair.first.getChannel()!=97)
                        return;
                    break;
                case 9:
                    if (wiFiChannelPair.first.getChannel()!=129)
                        return;
                    break;
                case 10:
                    if (wiFiChannelPair.first.getChannel()!=161)
                        return;
                    break;
                case 11:
                    if (wiFiChannelPair.first.getChannel()!=193)
                        return;
                    break;
                default:
                    return;

            }

            // Each view gets the band, its channel pair, the shared selection set and the graph
            // type, and is added to the list handed to GraphAdapter.
            graphViewNotifiers.add(new ChannelGraphView(wiFiBand, wiFiChannelPair, mChannelSelectedAccessPoints, mGraphType));
        }
    }
}
