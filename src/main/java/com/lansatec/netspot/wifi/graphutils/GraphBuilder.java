/*
 * Builds a GraphView with fixed axis bounds. The optional label formatter and legend are set
 * through the with methods, which return the builder for chaining, and build reads them only when
 * it is called. build returns the view together with the formatter in a GraphBundle.
 */
package com.lansatec.netspot.wifi.graphutils;

import android.content.Context;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.LabelFormatter;
import com.jjoe64.graphview.LegendRenderer;
import com.jjoe64.graphview.Viewport;

import app.graph.GraphBundle;

/**
 * Makes a graph of the given width in points (x from 0 to width - 1) and height (level from
 * MIN_Y to maximumY), with the given label formatter and legend.
 */
public class GraphBuilder implements GraphConstants {
    private final Context context;
    private final int numHorizontalLabels;
    private final int maximumY;
    private LabelFormatter labelFormatter;
    private boolean legend;

    public GraphBuilder(Context context, int numHorizontalLabels, int maximumY) {
        this.context = context;
        this.numHorizontalLabels = numHorizontalLabels;
        this.maximumY = maximumY;
    }

    public GraphBuilder withLabelFormatter(LabelFormatter labelFormatter) {
        this.labelFormatter = labelFormatter;
        return this;
    }

    public GraphBuilder withLegend(boolean legend) {
        this.legend = legend;
        return this;
    }

    public GraphBundle build() {
        GraphView graphView = new GraphView(context);
        Viewport viewport = graphView.getViewport();
        viewport.setXAxisBoundsManual(true);
        viewport.setMinX(0);
        // x runs from 0 to numHorizontalLabels - 1, so 30 labels give an axis from 0 to 29.
        viewport.setMaxX(numHorizontalLabels - 1);
        viewport.setYAxisBoundsManual(true);
        viewport.setMinY(MIN_Y);
        viewport.setMaxY(maximumY);
        GridLabelRenderer gridLabelRenderer = graphView.getGridLabelRenderer();
        // Without a formatter the library's default labels stay, and the bundle carries null.
        if (labelFormatter != null) {
            gridLabelRenderer.setLabelFormatter(labelFormatter);
        }
        gridLabelRenderer.setNumHorizontalLabels(numHorizontalLabels);
        // One label per 10 dBm with both ends counted: maximumY 0 gives (0 + 100) / 10 + 1 = 11,
        // and -5 gives 95 / 10 + 1 = 10 after integer division.
        gridLabelRenderer.setNumVerticalLabels((maximumY - MIN_Y) / 10 + 1);
        gridLabelRenderer.setHorizontalLabelsVisible(false);
        LegendRenderer legendRenderer = graphView.getLegendRenderer();
        // legend starts false, so the legend stays hidden unless withLegend(true) was called
        // before build.
        legendRenderer.setVisible(legend);
        legendRenderer.setAlign(LegendRenderer.LegendAlign.TOP);
        return new GraphBundle(graphView, labelFormatter);
    }
}
