package com.lansatec.netspot.wifi.graphutils;

import android.view.ViewGroup;

import com.jjoe64.graphview.GraphView;

import org.apache.commons.collections4.Closure;

/**
 * Puts each graph into the container, first taking it out of the container it was in (a graph
 * outlives the views of a recreated page).
 */
public class GraphViewAdd implements Closure<GraphView> {
    private final ViewGroup viewGroup;

    public GraphViewAdd(ViewGroup viewGroup) {
        this.viewGroup = viewGroup;
    }

    @Override
    public void execute(GraphView graphView) {
        if (graphView.getParent() instanceof ViewGroup) {
            ((ViewGroup) graphView.getParent()).removeView(graphView);
        }
        viewGroup.addView(graphView);
    }
}
