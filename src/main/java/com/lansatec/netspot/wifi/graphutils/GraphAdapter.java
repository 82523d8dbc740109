/*
 * Fans each scan out to a list of graphs, in list order, and gathers their views in the same
 * order.
 */
package com.lansatec.netspot.wifi.graphutils;

import com.jjoe64.graphview.GraphView;
import com.lansatec.netspot.wifi.model.WiFiData;
import com.lansatec.netspot.wifi.scanner.UpdateNotifier;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands each scan on to its graphs.
 */
public class GraphAdapter implements UpdateNotifier {
    private final List<GraphViewNotifier> graphViewNotifiers;

    public GraphAdapter(List<GraphViewNotifier> graphViewNotifiers) {
        // The list is kept as given, so the caller's later changes to it show up in later updates
        // and in getGraphViews.
        this.graphViewNotifiers = graphViewNotifiers;
    }

    public List<GraphView> getGraphViews() {
        List<GraphView> graphViews = new ArrayList<>();
        for (GraphViewNotifier graphViewNotifier : graphViewNotifiers) {
            graphViews.add(graphViewNotifier.getGraphView());
        }
        return graphViews;
    }

    public List<GraphViewNotifier> getGraphViewNotifiers() {
        return graphViewNotifiers;
    }

    @Override
    public void update(WiFiData wiFiData, boolean isManualUpdate, boolean periodic, String mFrom, boolean mFromGraphManual) {
        for (GraphViewNotifier graphViewNotifier : graphViewNotifiers) {
            // Every graph gets the same arguments; an exception from one graph stops the rest of
            // that pass.
            graphViewNotifier.update(wiFiData, isManualUpdate, periodic, mFrom, mFromGraphManual);
        }
    }
}
