/*
 * Turns graph axis values into label text: an x value becomes the number of the channel found at
 * that position in the band's channel set for the given range, and a y value becomes its whole
 * number, shown only from -99 to 0.
 */
package app.comparison;

import com.lansatec.netspot.AppState;
import com.jjoe64.graphview.LabelFormatter;
import com.jjoe64.graphview.Viewport;

import app.band.Channel;
import app.band.ChannelSet;
import app.band.WifiBand;
import app.graph.GraphFormatter;
import logging.Renderer;

class ChannelLabelFormatter implements LabelFormatter, GraphFormatter {
    private final WifiBand band;
    private boolean labelsEnabled;
    private final Renderer range;
    private boolean pendingRefresh;

    ChannelLabelFormatter(WifiBand band, Renderer range, boolean labelsEnabled) {
        this.band = band;
        this.range = range;
        this.labelsEnabled = labelsEnabled;
        this.pendingRefresh = labelsEnabled;
    }

    @Override
    public String formatLabel(double value, boolean isValueX) {
        // Rounds half away from zero before the cast truncates, so 2.5 becomes 3 and -2.6 becomes
        // -3.1, then -3.
        int x = (int) (value < 0.0D ? value - 0.5D : value + 0.5D);
        return isValueX ? this.countryLabel(x) + "" : (x > 0 || x <= -100 ? "" : (x + "   "));
    }

    @Override
    public void setViewport(Viewport v) {
    }

    private String countryLabel(int ch) {
        ChannelSet collection = this.band.getChannels();
        Channel encoded = collection.getChannel(ch, this.range);
        // No channel at that position, or one not available under "ALLCOUNTRY", gives an empty
        // label.
        if (encoded == Channel.UNKNOWN) {
            return "";
        }
        int c = encoded.getNumber();
        AppState.INSTANCE.getSettings();
        if (!collection.isAvailable("ALLCOUNTRY", c)) {
            return "";
        }
        return c + "";
    }
}
