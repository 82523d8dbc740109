package app.graph;

import com.lansatec.netspot.wifi.band.WiFiBand;
import com.lansatec.netspot.wifi.channelgraph.ChannelSelectedAccessPoints;
import com.lansatec.netspot.wifi.graphutils.GraphAdapter;

import java.util.ArrayList;
import java.util.List;

class GraphSeriesList extends GraphAdapter {

    GraphSeriesList(final ChannelSelectedAccessPoints dataSet) {
        super(buildSeriesList(dataSet));
    }

    /**
     * Only a WiFiBand.GHZ2 holder is built. The list is copied before it is handed to the base
     * class.
     */
    private static List buildSeriesList(final ChannelSelectedAccessPoints dataSet) {

        List seriesList = new ArrayList();
        seriesList.add(new GraphSeriesHolder(WiFiBand.GHZ2, dataSet));
        return new ArrayList(seriesList);

    }

}
