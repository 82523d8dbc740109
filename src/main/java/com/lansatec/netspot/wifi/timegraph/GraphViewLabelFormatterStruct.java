/*
 * Holds a GraphView together with the LabelFormatter meant for it; both are set once in the
 * constructor and read through two getters, though the package-private fields stay writable.
 */
package com.lansatec.netspot.wifi.timegraph;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.LabelFormatter;

public class GraphViewLabelFormatterStruct {
    GraphView graphView;
    LabelFormatter labelFormatter;

    public GraphViewLabelFormatterStruct(GraphView graphView, LabelFormatter labelFormatter) {
        this.graphView = graphView;
        this.labelFormatter = labelFormatter;
    }

    public GraphView getGraphView() {
        return graphView;
    }

    public LabelFormatter getLabelFormatter() {
        return labelFormatter;
    }
}
