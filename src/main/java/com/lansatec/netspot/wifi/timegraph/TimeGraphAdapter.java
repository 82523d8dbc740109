/*
 * Supplies GraphAdapter with one TimeGraphView for the 2.4 GHz band, which shares the caller's
 * ChannelSelectedAccessPoints selection.
 */
package com.lansatec.netspot.wifi.timegraph;

import com.lansatec.netspot.wifi.band.WiFiBand;
import com.lansatec.netspot.wifi.channelgraph.ChannelSelectedAccessPoints;
import com.lansatec.netspot.wifi.graphutils.GraphAdapter;
import com.lansatec.netspot.wifi.graphutils.GraphViewNotifier;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.Transformer;

class TimeGraphAdapter extends GraphAdapter {
    // Constructor(s)
    TimeGraphAdapter(ChannelSelectedAccessPoints channelSelectedAccessPoints) {
        // The list comes from a static helper because no instance method may run before the super
        // constructor call.
        super(makeGraphViewNotifiers(channelSelectedAccessPoints));
    }

    // Private methods
    private static List<GraphViewNotifier> makeGraphViewNotifiers(ChannelSelectedAccessPoints channelSelectedAccessPoints) {
        List<GraphViewNotifier> graphViewNotifiers = new ArrayList<>();
        graphViewNotifiers.add(new TimeGraphView(WiFiBand.GHZ2, channelSelectedAccessPoints));
        return new ArrayList<>(graphViewNotifiers);
    }

    // Private class(es) and/or interface(s)
    private static class ToGraphViewNotifier implements Transformer<WiFiBand, GraphViewNotifier> {
        private ChannelSelectedAccessPoints mChannelSelectedAccessPoints;
        ToGraphViewNotifier(ChannelSelectedAccessPoints channelSelectedAccessPoints) {
            mChannelSelectedAccessPoints = channelSelectedAccessPoints;
        }

        /**
         * Maps a band to a TimeGraphView bound to the same selection object, giving one notifier
         * per band when applied over a list of bands.
         */
        @Override
        public GraphViewNotifier transform(WiFiBand wiFiBand) {
            return new TimeGraphView(wiFiBand, mChannelSelectedAccessPoints);
        }
    }
}
