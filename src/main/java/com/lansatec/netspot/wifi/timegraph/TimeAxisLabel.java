/*
 * Formats axis labels for the time graph: the X axis shows clock times with seconds at positions
 * 4, 8, 12 and 16 of the last twenty scans, and the Y axis shows whole numbers from -99 to 0.
 * formatLabel reads the scan count from the GraphViewWrapper and timestamps from each
 * TimeLineGraphSeries of the GraphView, so both setters must be called before the graph asks for
 * labels.
 */
package com.lansatec.netspot.wifi.timegraph;

import android.content.Context;
import android.content.res.Configuration;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.wifi.graphutils.GraphConstants;
import com.lansatec.netspot.wifi.graphutils.GraphViewWrapper;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.LabelFormatter;
import com.jjoe64.graphview.Viewport;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * This generates the X axis time labels
 */
class TimeAxisLabel implements LabelFormatter, GraphConstants {
    /**
     * formatLabel dereferences both of these without a null check.
     */
    private GraphView currentView;
    private GraphViewWrapper currentWrapper;
    private Date mDateTime;

    public TimeAxisLabel(Date dateTime) {
        mDateTime = dateTime;
    }

    public void setGraphViewWrapper(GraphViewWrapper wrapper) {
        currentWrapper = wrapper;
    }

    public void setGraphView(GraphView graphView) {
        currentView = graphView;
    }

    @Override
    public void setViewport(Viewport viewport) {
    }

    @Override
    public String formatLabel(double value, boolean isXValue) {
        GraphView view = currentView;

        // A date ten days back marks that no newer timestamp was found.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -10);
        Date defaultDate = calendar.getTime();

        int scanCount = currentWrapper.getMaxTimeLineScanCount();
        List tseriesList = view.getSeries();
        String timeStr = "•"; // This is used as a placeholder when time is not available.

        // A live activity must be held by AppState here; the device's 12/24-hour setting picks the
        // time pattern.
        Context context = AppState.INSTANCE.getActivity();
        java.text.DateFormat dateFormat = android.text.format.DateFormat
                .getTimeFormat(context);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("ss");

        Configuration config = AppState.INSTANCE.getActivity()
                .getResources().getConfiguration();
        Locale locale = config.locale;
        int valInt = (int) value;

        if(isXValue) {
            // format as date
            int graphCount;
            // With more than twenty scans the count is shifted to the last twenty, e.g. scanCount
            // 30 and value 26 give 26 - 10 = 16, which is labelled, while value 34 gives 24 and
            // stays blank.
            if(scanCount <= 20) {
                graphCount = valInt;
            } else {
                graphCount = (int) value - (scanCount - 20);
            }

            boolean show = false;
            // Only 4, 8, 12 and 16 pass, so labels are spaced out and never fall on 0 or 20.
            if(graphCount > 0) {
                if(graphCount < 20) {
                    show = (graphCount % 4) == 0;
                }
            }

            if(show) {
                Date timeValue = null;
                if(tseriesList.size() > 0) {
                    // Starting from the ten-day-old sentinel keeps only newer timestamps, and the
                    // latest across all series wins; timeStr meanwhile holds the medium-format
                    // time of the last series that had any timestamp.
                    timeValue = defaultDate;
                    for (int seriesIdx = 0; seriesIdx < tseriesList.size(); seriesIdx++) {
                        TimeLineGraphSeries series = (TimeLineGraphSeries) tseriesList.get(seriesIdx);
                        Date seriesTimeValue = (Date) series.getTimestamp(valInt);
                        if(seriesTimeValue != null) {
                            java.text.DateFormat mediumTimeFormat = DateFormat.getTimeInstance(
                                    DateFormat.MEDIUM, locale);
                            timeStr = mediumTimeFormat.format(seriesTimeValue);
                            if(seriesTimeValue.getTime() > timeValue.getTime()) {
                                timeValue = seriesTimeValue;
                            }
                        }
                    }

                    // This is an identity comparison: if the sentinel is still held, no series had
                    // a newer timestamp, and the fallback timeStr (the placeholder or a
                    // medium-format time) is returned.
                    if(timeValue == defaultDate) {
                        timeValue = null;
                    }
                }
                if(timeValue != null) {
                    timeStr = timeStr + valInt;
                    Calendar timetime = Calendar.getInstance();
                    timetime.setTime(timeValue);
                    String secondTimeStr = simpleDateFormat.format(timetime.getTime());

                    // Seconds are formatted on their own and spliced in by convertTime, e.g. "3:07
                    // PM" and "42" give "3:07:42 PM".
                    return convertTime(dateFormat.format(timeValue), secondTimeStr);
                }
                return timeStr;
            }
            // X positions that are not labelled get an empty string, not the placeholder.
            timeStr = "";
        } else {
            // Y axis: label only values in (-100, 0]
            if(valInt > 0 || valInt <= -100) {
                timeStr = "";
            } else {
                timeStr = valInt + "   ";
            }
        }

        return timeStr;
    }

    private String convertTime(String time, String seconds) {
        // Each flag is named for the opposite suffix from the one it tests, so a time ending in
        // "AM" gets " AM" back and one ending in "PM" gets " PM".
        boolean PM = time.endsWith("AM");
        boolean AM = time.endsWith("PM");

        // Removes both markers and every space, e.g. "3:07 PM" becomes "3:07" before the seconds
        // are appended.
        time = time.replace("AM", "").replace("PM", "").replace(" ", "");
        if (PM) {
            return time + ":" + seconds + " AM";
        } else if (AM) {
            return time + ":" + seconds + " PM";
        } else return time + ":" + seconds;
    }
}
