/*
 * Builds the channel entries for one comparison tab's graph and seeds its selection on the first
 * scan. BandVisitor is offered every WifiBand and keeps only the band that the tab index selects.
 * ChannelVisitor then walks that band's channel ranges and adds one ChannelEntry for each range
 * the tab accepts. onUpdate fills an empty selection once, giving every access point in the scan
 * its own color, and then hands the scan to the base graph.
 */
package app.comparison;

import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.settings.Settings;

import app.band.Channel;
import app.band.WifiBand;
import app.collections.Callback;
import app.collections.CollectionUtils;
import app.collections.Filter;
import app.enums.EnumUtils;
import app.filter.FilterFactory;
import app.graph.BaseGraph;
import app.wifi.AccessPoint;
import app.wifi.NetworkScan;
import logging.Renderer;

import java.util.ArrayList;
import java.util.List;

class ChannelSeries extends BaseGraph {
    private int bandIndex;
    private AttributeSet2 filter;

    ChannelSeries(AttributeSet2 filter, int bandIndex) {
        // The entries must exist before the superclass is built, so they come from a static method
        // that takes the constructor arguments directly instead of the fields, which are not set
        // yet.
        super(ChannelSeries.buildChannels(filter, bandIndex));
        this.filter = filter;
        this.bandIndex = bandIndex;
    }

    private static class BandVisitor implements Callback {

        private final int bandIndex;
        private final List<ChannelEntry> channels;
        private final AttributeSet2 filter;

        private BandVisitor(List<ChannelEntry> channels, AttributeSet2 filter, int bandIndex) {
            this.channels = channels;
            this.filter = filter;
            this.bandIndex = bandIndex;
        }

        @Override
        public void accept(Object e) {
            this.visitBand((WifiBand) e);
        }

        public void visitBand(WifiBand band) {
            // Tab index to band: 0 and 1 select 2.4 GHz, 2 to 4 select 5 GHz, and 5 or more select
            // 6 GHz; for example index 3 gives GHZ5 and index 7 gives GHZ6.
            WifiBand selectedBand = WifiBand.GHZ2;
            if(this.bandIndex > 1)
                selectedBand = WifiBand.GHZ5;
            if(this.bandIndex >4)
                selectedBand = WifiBand.GHZ6;

            // forAllDo offers every band in turn, so each band other than the selected one is
            // skipped here and only one band's ranges are walked.
            if(band != selectedBand)
                return;
            CollectionUtils.forEach(selectedBand.getChannels().getRanges(), new ChannelVisitor(channels, selectedBand, filter,bandIndex));
        }
    }

    private static class ChannelVisitor implements Callback {
        private final List<ChannelEntry> channels;
        private final AttributeSet2 filter;
        private final int bandIndex;
        private final WifiBand band;

        private ChannelVisitor(List<ChannelEntry> channels, WifiBand band, AttributeSet2 filter,int bandIndex) {
            this.channels = channels;
            this.band = band;
            this.filter = filter;
            this.bandIndex = bandIndex;
        }

        @Override
        public void accept(Object e) {
            visitChannel((Renderer)e);
        }

        public void visitChannel(Renderer range) {

            // each tab only takes the range that starts at its first channel
            switch (bandIndex) {
                // Tab 1 applies no check, so every range of the 2.4 GHz band is added; indexes
                // outside 1 to 11, including 0, fall to the default and add nothing.
                case 1:
                    break;
                case 2:
                    if(((Channel) range.first).getNumber() != 36)
                        return;
                    break;
                case 3:
                    if(((Channel) range.first).getNumber() != 100)
                        return;
                    break;
                case 4:
                    if(((Channel) range.first).getNumber() != 149)
                        return;
                    break;
                case 5:
                    if(((Channel) range.first).getNumber() != 1)
                        return;
                    break;
                case 6:
                    if(((Channel) range.first).getNumber() != 33)
                        return;
                    break;
                case 7:
                    if(((Channel) range.first).getNumber() != 65)
                        return;
                    break;
                case 8:
                    if(((Channel) range.first).getNumber() != 97)
                        return;
                    break;
                case 9:
                    if(((Channel) range.first).getNumber() != 129)
                        return;
                    break;
                case 10:
                    if(((Channel) range.first).getNumber() != 161)
                        return;
                    break;
                case 11:
                    if(((Channel) range.first).getNumber() != 193)
                        return;
                    break;
                default:
                    return;
            }

            // Each range adds at most one entry; if no range of the band starts at the expected
            // channel, the tab's list stays empty.
            channels.add(new ChannelEntry(band, range, filter,bandIndex));
        }
    }

    private static List<ChannelEntry> buildChannels(AttributeSet2 filter, int bandIndex) {
        List<ChannelEntry> channels = new ArrayList();
        CollectionUtils.forAllDo(EnumUtils.enumSet(WifiBand.class), new BandVisitor(channels, filter, bandIndex));
        return channels;
    }

    @Override
    public void onUpdate(NetworkScan networkSSIDs, boolean refreshFromFile ,boolean allChannels ,String apHost, boolean instScan){
        // Seeding needs a selection that is empty and not yet initialized, and it is marked
        // initialized before the loop, so a first scan with no access points leaves it empty and
        // later scans do not seed it again.
        if(filter != null && filter.size() == 0 && !filter.isInitialized()) {
            filter.markInitialized();
            AppState app = AppState.INSTANCE;
            Settings s = app.getSettings();
            Filter comparator = FilterFactory.create(s);
            // Access points come in the order and filtering set by the current settings, and each
            // one draws the next color from MiscUtils.
            for(AccessPoint a : networkSSIDs.getAccessPoints(comparator, s.getSortBy())) {
                int color = MiscUtils.nextColor();
                filter.add(a.getBssid(), color, true);
            }
        }
        // The base graph update runs on every call, whether or not seeding happened.
        super.onUpdate(networkSSIDs,refreshFromFile,allChannels,apHost,instScan);
    }
}
