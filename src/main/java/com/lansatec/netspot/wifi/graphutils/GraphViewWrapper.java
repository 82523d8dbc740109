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
    /**
     * Time graph: number of the scan being drawn (x of its points).
     */
    private int pointCount;

    public GraphViewWrapper(GraphView graphView) {
        this.graphView = graphView;
    }

    /**
     * Time graph, with its legend shown or not.
     */
    public GraphViewWrapper(GraphView graphView, boolean legend) {
        this(graphView);
        setLegend(legend);
    }

    public void setLegend(boolean legend) {
        graphView.getLegendRenderer().setVisible(legend);
    }

    /**
     * Time graph: the x axis starts at the first scan.
     */
    public void init() {
        graphView.getViewport().setMinX(0);
    }

    /**
     * Time graph: the time labels show once there are two scans to tell apart.
     */
    public void setReady(boolean ready) {
        graphView.getGridLabelRenderer().setHorizontalLabelsVisible(ready);
    }

    public void setPointCount(int pointCount) {
        this.pointCount = pointCount;
    }

    public int getCount() {
        return pointCount;
    }

    public Map<WiFiDetail, BaseSeries<DataPoint>> getSeriesStorage() {
        return seriesMap;
    }

    /**
     * The channel range (lowest and highest primary channel) of the access points with a series;
     * null while there are none.
     */
    public androidx.core.util.Pair<com.lansatec.netspot.wifi.band.WiFiChannel, com.lansatec.netspot.wifi.band.WiFiChannel> createRenderer(Map<WiFiDetail, BaseSeries<DataPoint>> seriesStorage) {
        com.lansatec.netspot.wifi.band.WiFiChannel first = null;
        com.lansatec.netspot.wifi.band.WiFiChannel last = null;
        for (WiFiDetail wiFiDetail : seriesStorage.keySet()) {
            com.lansatec.netspot.wifi.band.WiFiChannel channel = wiFiDetail.getWiFiSignal().getPrimaryWiFiChannel();
            if (first == null || channel.getChannel() < first.getChannel()) {
                first = channel;
            }
            if (last == null || channel.getChannel() > last.getChannel()) {
                last = channel;
            }
        }
        return first == null ? null : new androidx.core.util.Pair<>(first, last);
    }

    /**
     * Time graph: adds the access point's series, drawn in the selection's colour while the
     * access point is selected, wide while connected.
     */
    public void addSeries(WiFiDetail wiFiDetail, app.graph.ColoredSeries series, boolean connected,
                          com.lansatec.netspot.wifi.channelgraph.ChannelSelectedAccessPoints dataSet) {
        series.setSeriesKey(wiFiDetail.getBSSID());
        series.setDataSet(dataSet);
        series.setWide(connected);
        addSeries(wiFiDetail, series, connected);
    }

    /**
     * Time graph: appends the point of scan number count (the series keeps every point since the
     * first scan) and records the scan's time for the axis labels.
     */
    public void appendPoint(WiFiDetail wiFiDetail, DataPoint dataPoint, int count, boolean connected, java.util.Date timestamp) {
        BaseSeries<DataPoint> series = seriesMap.get(wiFiDetail);
        if (series instanceof app.graph.ColoredSeries) {
            ((app.graph.ColoredSeries) series).addPoint(timestamp, count);
            ((app.graph.ColoredSeries) series).setWide(connected);
        }
        appendToSeries(wiFiDetail, dataPoint, count);
    }

    /**
     * The access points that have a series but are not in the given set.
     */
    public Set<WiFiDetail> filterSeries(Set<WiFiDetail> visible) {
        Set<WiFiDetail> missing = getSeriesKeys();
        missing.removeAll(visible);
        return missing;
    }

    public void deleteSeries(WiFiDetail wiFiDetail) {
        BaseSeries<DataPoint> series = seriesMap.remove(wiFiDetail);
        if (series != null) {
            graphView.removeSeries(series);
        }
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
