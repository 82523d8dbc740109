/*
 * Draws one channel pair of one band as a GraphView with frequency across and level up. The view
 * is built once in the constructor with fixed bounds. Each update runs the scan through the user's
 * filter, keeps access points of this band whose primary channel lies within the pair and that are
 * checked and visible in channelSelectedAccessPoints, and creates or reshapes their series through
 * GraphViewWrapper. It ends by handing the wrapper the set of access points drawn in that pass.
 */
package com.lansatec.netspot.wifi.channelgraph;

import android.graphics.Color;

import androidx.core.util.Pair;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.LabelFormatter;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.settings.Settings;
import com.lansatec.netspot.wifi.band.WiFiBand;
import com.lansatec.netspot.wifi.band.WiFiChannel;
import com.lansatec.netspot.wifi.band.WiFiChannels;
import com.lansatec.netspot.wifi.graphutils.GraphConstants;
import com.lansatec.netspot.wifi.graphutils.GraphViewNotifier;
import com.lansatec.netspot.wifi.graphutils.GraphViewWrapper;
import com.lansatec.netspot.wifi.model.WiFiData;
import com.lansatec.netspot.wifi.model.WiFiDetail;
import com.lansatec.netspot.wifi.model.WiFiSignal;
import com.lansatec.netspot.wifi.predicate.FilterPredicate;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The channel graph of one channel pair: frequency (MHz) across, level (dBm) up, each selected and
 * visible access point drawn over the width of its channel in its selection colour.
 */
class ChannelGraphView implements GraphViewNotifier, GraphConstants {
    private final WiFiBand wiFiBand;
    private final Pair<WiFiChannel, WiFiChannel> wiFiChannelPair;
    private final ChannelSelectedAccessPoints channelSelectedAccessPoints;
    private final int graphType;
    private final GraphViewWrapper graphViewWrapper;

    ChannelGraphView(WiFiBand wiFiBand, Pair<WiFiChannel, WiFiChannel> wiFiChannelPair,
                     ChannelSelectedAccessPoints channelSelectedAccessPoints, int graphType) {
        this.wiFiBand = wiFiBand;
        this.wiFiChannelPair = wiFiChannelPair;
        this.channelSelectedAccessPoints = channelSelectedAccessPoints;
        this.graphType = graphType;
        // Building the view here means AppState must already hold an activity when this object is
        // created.
        this.graphViewWrapper = new GraphViewWrapper(makeGraphView());
    }

    private GraphView makeGraphView() {
        GraphView graphView = new GraphView(AppState.INSTANCE.getActivity());
        Viewport viewport = graphView.getViewport();
        viewport.setXAxisBoundsManual(true);
        viewport.setMinX(getMinX());
        viewport.setMaxX(getMaxX());
        viewport.setYAxisBoundsManual(true);
        viewport.setMinY(MIN_Y);
        viewport.setMaxY(MAX_Y);
        graphView.getGridLabelRenderer().setLabelFormatter(new ChannelAxisLabel());
        // One label per 20 MHz (four channel steps), plus three for the spread on both sides; for
        // 5 GHz 36 to 64 this is (5320 - 5180) / 20 + 3 = 10, and for 2.4 GHz 1 to 13 it is 60 /
        // 20 + 3 = 6.
        graphView.getGridLabelRenderer().setNumHorizontalLabels(
                (wiFiChannelPair.second.getFrequency() - wiFiChannelPair.first.getFrequency()) / (4 * 5) + 3);
        // Eleven labels give one every 10 dBm from MIN_Y -100 to MAX_Y 0.
        graphView.getGridLabelRenderer().setNumVerticalLabels(11);
        return graphView;
    }

    private int getMinX() {
        // Example: for 5 GHz 36 to 64 the axis runs from 5180 - 20 = 5160 to 5320 + 20 = 5340 MHz.
        return wiFiChannelPair.first.getFrequency() - WiFiChannels.FREQUENCY_SPREAD;
    }

    private int getMaxX() {
        return wiFiChannelPair.second.getFrequency() + WiFiChannels.FREQUENCY_SPREAD;
    }

    @Override
    public GraphView getGraphView() {
        return graphViewWrapper.getGraphView();
    }

    int getGraphType() {
        return graphType;
    }

    /**
     * Redraws the selected, visible access points of this band whose channel falls in the pair.
     */
    @Override
    public void update(WiFiData wiFiData, boolean isManualUpdate, boolean periodic, String mFrom, boolean mFromGraphManual) {
        Settings settings = AppState.INSTANCE.getSettings();
        List<WiFiDetail> wiFiDetails = wiFiData.getWiFiDetails(FilterPredicate.makeAccessPointsPredicate(settings), settings.getSortBy());
        Set<WiFiDetail> drawn = new HashSet<>();
        for (WiFiDetail wiFiDetail : wiFiDetails) {
            WiFiSignal wiFiSignal = wiFiDetail.getWiFiSignal();
            int channel = wiFiSignal.getPrimaryWiFiChannel().getChannel();
            // Band and primary channel alone decide membership, so a wide channel that overlaps
            // the pair but has its primary channel outside it is not drawn on this graph.
            if (wiFiSignal.getWiFiBand() != wiFiBand
                    || channel < wiFiChannelPair.first.getChannel() || channel > wiFiChannelPair.second.getChannel()) {
                continue;
            }
            ChannelSelectedAccessPoints.SelectedAccessPoints selected = findSelected(wiFiDetail.getBSSID());
            // An access point skipped here stays out of drawn, as do those filtered out above.
            if (selected == null || !selected.isVisible()) {
                continue;
            }
            DataPoint[] dataPoints = makeDataPoints(wiFiSignal);
            // A series is created once per access point and then reused with new points on later
            // scans; the connected flag is passed only at creation.
            if (graphViewWrapper.isNewSeries(wiFiDetail)) {
                graphViewWrapper.addSeries(wiFiDetail, new LineGraphSeries<>(dataPoints), wiFiDetail.isConnected());
            } else {
                graphViewWrapper.updateSeries(wiFiDetail, dataPoints);
            }
            LineGraphSeries<DataPoint> series = (LineGraphSeries<DataPoint>) graphViewWrapper.getSeries(wiFiDetail);
            int color = selected.getColor();
            series.setColor(color);
            series.setDrawBackground(true);
            // The fill uses the selection colour at alpha 50 of 255, so overlapping channels show
            // through each other.
            series.setBackgroundColor(Color.argb(50, Color.red(color), Color.green(color), Color.blue(color)));
            drawn.add(wiFiDetail);
        }
        // drawn holds exactly the access points styled in this pass, and it is only handed over
        // after the loop has finished.
        graphViewWrapper.removeSeries(drawn);
    }

    private ChannelSelectedAccessPoints.SelectedAccessPoints findSelected(String bssid) {
        // With no selection holder, findSelected finds nothing and no access point is drawn.
        if (channelSelectedAccessPoints == null) {
            return null;
        }
        for (ChannelSelectedAccessPoints.SelectedAccessPoints selected : channelSelectedAccessPoints.getCheckedBSSID()) {
            // The first match wins, and null entries in the list are skipped.
            if (selected != null && selected.getBSSID().equals(bssid)) {
                return selected;
            }
        }
        return null;
    }

    /**
     * A trapezoid over the channel width: up from the floor at the start, along the level, down at
     * the end.
     */
    private DataPoint[] makeDataPoints(WiFiSignal wiFiSignal) {
        int start = wiFiSignal.getFrequencyStart();
        int end = wiFiSignal.getFrequencyEnd();
        // The slope is a quarter of the width and at least 1 MHz; a 20 MHz channel from 5170 to
        // 5190 rises to its level at 5175 and falls from 5185.
        int slope = Math.max(1, (end - start) / 4);
        // The level is clamped to MIN_Y..MAX_Y, so a reading above 0 dBm or below -100 dBm stays
        // on the graph.
        int level = Math.max(MIN_Y, Math.min(MAX_Y, wiFiSignal.getLevel()));
        return new DataPoint[]{
                new DataPoint(start, MIN_Y),
                new DataPoint(start + slope, level),
                new DataPoint(end - slope, level),
                new DataPoint(end, MIN_Y)
        };
    }

    /**
     * Channel numbers on the frequency axis, dBm on the level axis.
     */
    private class ChannelAxisLabel implements LabelFormatter {
        @Override
        public String formatLabel(double value, boolean isValueX) {
            int rounded = (int) Math.round(value);
            if (isValueX) {
                // A tick shows a channel number only when its rounded frequency is exactly a
                // channel centre within the pair; 5160 on the 36 to 64 graph is channel 32's
                // centre but lies below the pair, so it stays blank, as does any tick outside the
                // band, where UNKNOWN's frequency 0 never matches.
                WiFiChannel wiFiChannel = wiFiBand.getWiFiChannels().getWiFiChannelByFrequency(rounded);
                return wiFiChannel.getFrequency() == rounded && rounded >= wiFiChannelPair.first.getFrequency()
                        && rounded <= wiFiChannelPair.second.getFrequency() ? String.valueOf(wiFiChannel.getChannel()) : "";
            }
            // The strict test leaves the label at MIN_Y blank, as well as any value above MAX_Y.
            return rounded <= MAX_Y && rounded > MIN_Y ? String.valueOf(rounded) : "";
        }

        @Override
        public void setViewport(Viewport viewport) {
        }
    }
}
