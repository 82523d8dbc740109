package app.graph;

import base.SeriesListBase;
import app.comparison.AttributeSet2;
import wifi.WifiBand;

import java.util.ArrayList;
import java.util.List;

class GraphSeriesList extends SeriesListBase {

    GraphSeriesList(final AttributeSet2 dataSet) {
        super(buildSeriesList(dataSet));
    }

    /**
     * Only a WifiBand.GHZ2 holder is built. The list is copied before it is handed to the base
     * class.
     */
    private static List buildSeriesList(final AttributeSet2 dataSet) {

        List seriesList = new ArrayList();
        seriesList.add(new GraphSeriesHolder(WifiBand.GHZ2, dataSet));
        return new ArrayList(seriesList);

    }

}
