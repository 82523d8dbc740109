/*
 * Formats graph axis labels for one band and one channel range. X values round to a channel index,
 * whose channel number is shown only when it is known and the band table allows it. Y values show
 * as integers from -99 to 0, followed by three spaces.
 */
package ui;

import band.Band;
import band.BandTable;
import band.Channel;
import com.lansatec.netspot.AppState;
import graph.LabelFormatter;

class AxisLabelFormatter implements com.jjoe64.graphview.LabelFormatter, LabelFormatter {
    private final Band band;
    private boolean showCountry;
    private final rootView.RangePair range;
    private boolean ticked;

    AxisLabelFormatter(Band band, rootView.RangePair range, boolean z) {
        this.band = band;
        this.range = range;
        this.showCountry = z;
        this.ticked = z;
    }

    /**
     * Returns an empty label when channelAt gives Channel.UNKNOWN or when the table rejects the
     * number under "ALLCOUNTRY". Otherwise it returns the number as text.
     */
    private String countryLabel(int index) {
        BandTable table = this.band.table();
        Channel channelAt = table.channelAt(index, this.range);
        if (channelAt == Channel.UNKNOWN) {
            return "";
        }
        int number = channelAt.number();
        AppState.INSTANCE.getSettings();
        if (!table.isAllowed("ALLCOUNTRY", number)) {
            return "";
        }
        return "" + number;
    }

    @Override
    public void setViewport(com.jjoe64.graphview.Viewport viewport) {
    }

    /**
     * Example: x 5.6 rounds to 6, so it becomes countryLabel(6). Y -42.6 rounds to -43 and prints
     * "-43   ", while 3.0 or -100.2 print nothing.
     */
    @Override
    public String formatLabel(double value, boolean x) {
        // rounds half away from zero
        int iRound = (int) (value + (value < 0.0 ? -0.5 : 0.5));
        if (x) {
            return "" + countryLabel(iRound);
        }
        if (iRound <= 0 && iRound > -100) {
            return iRound + "   ";
        }
        return "";
    }
}
