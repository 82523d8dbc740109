package com.lansatec.netspot.wifi.timegraph;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;

import com.lansatec.netspot.wifi.channelgraph.ChannelSelectedAccessPoints;
import com.lansatec.netspot.wifi.graphutils.GraphConstants;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This is a time-series transaction (i.e., for a particular access point).
 */
public class TimeLineGraphSeries<E extends DataPointInterface, Date> extends LineGraphSeries implements GraphConstants {
    /**
     * Timestamps of the scans added to this series.
     */
    private List<TimestampHistory> timestampHistoryArray = new ArrayList<>();
    /**
     * When true, draw uses the connected line thickness instead of the regular one.
     */
    private boolean mConnected;
    // Members
    private String mBSSID;
    private ChannelSelectedAccessPoints mChannelSelectedAccessPoints;

    /**
     * Creates a LineGraphSeries with the passed data and an appended timestamp and scan index.
     *
     * @param data      an array of the form [{@link DataPointInterface}, ...]
     * @param timestamp timestamp of the scan this data point represent
     * @param count     index (counting number) of this scan
     */
    public TimeLineGraphSeries(E[] data, Date timestamp, int count) {
        // A series starts with one history entry for the scan that produced its data.
        super(data);
        addTimeStamp(timestamp, count);
    }

    /**
     * Gets the timestamp recorded for the given scan count, or null if there is none.
     */
    public Date getTimestamp(int count) {
        // Linear search returning the first entry with this count. Date is this class's type
        // parameter, so raw callers must cast the result.
        for (int indexOf = 0; indexOf < timestampHistoryArray.size(); indexOf++) {
            TimestampHistory th = timestampHistoryArray.get(indexOf);
            if (th.count == count) {
                return th.timestamp;
            }
        }
        return null;
    }

    // Public method(s)
    public void addTimeStamp(Date timestamp, int count) {
        // Appends without checking for an existing count, so lookup keeps returning the earliest
        // timestamp for a repeated count.
        timestampHistoryArray.add(new TimestampHistory(count, timestamp));
    }

    @Override
    public void draw(GraphView graphView, Canvas canvas, boolean b) {
        // Until a selection set is given, the series draws nothing.
        if (mChannelSelectedAccessPoints == null) {
            return;
        }

        // Draw only if this series' BSSID is checked and visible
        Iterator<ChannelSelectedAccessPoints.SelectedAccessPoints> iterator = mChannelSelectedAccessPoints.getCheckedBSSID().iterator();
        while (iterator.hasNext()) {
            ChannelSelectedAccessPoints.SelectedAccessPoints bssidColorSelectedAccessPoints = iterator.next();
            // Null entries are skipped; the first checked, visible entry with this BSSID draws the
            // series and stops, so it draws at most once per call.
            if (bssidColorSelectedAccessPoints != null &&
                    bssidColorSelectedAccessPoints.getBSSID().equals(this.mBSSID) &&
                    bssidColorSelectedAccessPoints.isVisible()) {
                // Paint and fill are rebuilt on each draw, so colour or connection changes show on
                // the next frame.
                super.setCustomPaint(
                        getDefaultPaint(bssidColorSelectedAccessPoints.getColor(),
                                mConnected ? THICKNESS_CONNECTED : THICKNESS_REGULAR));
                // Fill with the line color at alpha 50
                int color = bssidColorSelectedAccessPoints.getColor();
                // Alpha 50 of 255 is about 20% opacity, e.g. 0xFF2196F3 becomes 0x322196F3.
                int newColor = Color.argb(50, Color.red(color), Color.green(color), Color.blue(color));
                super.setBackgroundColor(newColor);
                super.draw(graphView, canvas, b);
                break;
            }
        }
    }

    /**
     * draw matches this value against the selection's BSSIDs with equals.
     */
    public void setBSSID(String BSSID) {
        this.mBSSID = BSSID;
    }

    public Paint getDefaultPaint(int color, int stroke) {
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStyle(Paint.Style.STROKE);
        // The corner radius uses the connected thickness regardless of stroke, so both line widths
        // round corners alike.
        p.setPathEffect(new CornerPathEffect(THICKNESS_CONNECTED * 3));
        p.setColor(color);
        p.setDither(true);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeWidth(stroke);

        return p;
    }

    public void setConnected(Boolean state) {
        mConnected = state;
    }

    public void setChannelSelectedAccessPoints(ChannelSelectedAccessPoints channelSelectedAccessPoints) {
        this.mChannelSelectedAccessPoints = channelSelectedAccessPoints;
    }

    /**
     * A small object so that we can store information about the time of the scan with the data to have a simple history.
     */
    public class TimestampHistory {
        /**
         * The scan number.
         */
        private int count;

        /**
         * The time of the scan.
         */
        private Date timestamp;

        public TimestampHistory(int count, Date timestamp) {
            this.count = count;
            this.timestamp = timestamp;
        }
    }
}
