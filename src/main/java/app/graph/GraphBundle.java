/*
 * Pairs a built GraphView with the LabelFormatter it was built with, so GraphSeriesHolder can
 * reach both from one result.
 */
package app.graph;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.LabelFormatter;

public class GraphBundle {
    LabelFormatter series;
    GraphView graph;

    public GraphBundle(GraphView graph, LabelFormatter series) {
        this.graph = graph;
        this.series = series;
    }

    public GraphView getGraph() {
        return this.graph;
    }

    public LabelFormatter getSeries() {
        return this.series;
    }
}
