package com.lansatec.netspot.wifi.graphutils;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.BaseSeries;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.lansatec.netspot.wifi.model.WiFiDetail;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A GraphView with one series per access point.
 */
public class GraphViewWrapper implements GraphConstants {
    private final GraphView graphView;
    private final Map<WiFiDetail, BaseSeries<DataPoint>> seriesMap = new HashMap<>();

    public GraphViewWrapper(GraphView graphView) {
        this.graphView = graphView;
    }

    public GraphView getGraphView() {
        return graphView;
    }

    public void setVisibility(int visibility) {
        graphView.setVisibility(visibility);
    }

    public boolean isNewSeries(WiFiDetail wiFiDetail) {
        return !seriesMap.containsKey(wiFiDetail);
    }

    public Set<WiFiDetail> getSeriesKeys() {
        return new HashSet<>(seriesMap.keySet());
    }

    public BaseSeries<DataPoint> getSeries(WiFiDetail wiFiDetail) {
        return seriesMap.get(wiFiDetail);
    }

    public void addSeries(WiFiDetail wiFiDetail, BaseSeries<DataPoint> series, boolean connected) {
        seriesMap.put(wiFiDetail, series);
        series.setTitle(wiFiDetail.getSSID());
        if (series instanceof LineGraphSeries) {
            ((LineGraphSeries<DataPoint>) series).setThickness(connected ? THICKNESS_CONNECTED : THICKNESS_REGULAR);
        }
        graphView.addSeries(series);
    }

    /**
     * Replaces the points of the access point's series.
     */
    public void updateSeries(WiFiDetail wiFiDetail, DataPoint[] dataPoints) {
        BaseSeries<DataPoint> series = seriesMap.get(wiFiDetail);
        if (series != null) {
            series.resetData(dataPoints);
        }
    }

    public void appendToSeries(WiFiDetail wiFiDetail, DataPoint dataPoint, int maxDataPoints) {
        BaseSeries<DataPoint> series = seriesMap.get(wiFiDetail);
        if (series != null) {
            series.appendData(dataPoint, true, maxDataPoints + 1);
        }
    }

    /**
     * Drops the series of every access point not in the given set.
     */
    public void removeSeries(Set<WiFiDetail> keep) {
        for (WiFiDetail wiFiDetail : getSeriesKeys()) {
            if (!keep.contains(wiFiDetail)) {
                graphView.removeSeries(seriesMap.remove(wiFiDetail));
            }
        }
    }

    public int size() {
        return seriesMap.size();
    }
}
