/*
 * Builds a graph series of ChannelSpotEntry items for one band slot chosen by an integer index,
 * and on each scan may fill an empty shared selection. buildSeries walks every Band constant
 * through BandCollector, which keeps only the band the index maps to and hands each of its range
 * pairs to ChannelCollector. ChannelCollector adds an entry only for the range that matches the
 * index. Indices 1 to 11 can yield entries; any other index yields none.
 */
package ui;

import band.Band;
import band.Channel;
import graph.SeriesBase;
import scan.AccessPoint;
import scan.ScanResults;
import util.Collector;
import util.EnumUtil;
import filter.SettingsMapper;
import reflect.ClassRefs;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.settings.Settings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class ChannelSeries extends SeriesBase {
    private ChannelSelection selection;
    /**
     * Band slot index: 1 selects Band.GHZ2, 2 to 4 select Band.GHZ5 ranges, and 5 to 11 select
     * Band.GHZ6 ranges, as the collectors map it.
     */
    private int bandIndex;

    ChannelSeries(ChannelSelection selection, int i) {
        super(buildSeries(selection, i));
        this.selection = selection;
        this.bandIndex = i;
    }

    /**
     * The collectors append into arrayList while forEachConstant runs, so the list is complete
     * before the constructor passes it to super.
     */
    private static List buildSeries(ChannelSelection selection, int i) {
        ArrayList arrayList = new ArrayList();
        EnumUtil.forEachConstant(ClassRefs.of(Band.class), new BandCollector(arrayList, selection, i));
        return arrayList;
    }

    /**
     * Only when the selection exists, holds no entries and is not pending is it cleared and
     * refilled. It then gets every access point that passes the settings filter, in the settings'
     * sort order, each with the next color from MiscUtils. super.update runs in every case, after
     * any reselection.
     */
    @Override
    public void update(ScanResults scanResult, boolean z, boolean z2, String reason, boolean z3) {
        if (this.selection != null && this.selection.count() == 0 && !this.selection.isPending()) {
            this.selection.clear();
            Settings settings = AppState.INSTANCE.getSettings();
            Iterator<AccessPoint> it = scanResult.filter(SettingsMapper.predicateFor(settings), settings.getSortBy()).iterator();
            while (it.hasNext()) {
                this.selection.select(it.next().bssid(), MiscUtils.nextColor(), true);
            }
        }
        super.update(scanResult, z, z2, reason, z3);
    }

    private static class BandCollector implements Collector {
        private final int bandIndex;
        private final List out;
        private final ChannelSelection selection;

        private BandCollector(List out, ChannelSelection channelSelection, int bandIndex) {
            this.out = out;
            this.selection = channelSelection;
            this.bandIndex = bandIndex;
        }

        @Override
        public void accept(Object obj) {
            collectBand((Band) obj);
        }

        public void collectBand(Band band) {
            // Maps the index to a band: above 4 gives GHZ6, 2 to 4 gives GHZ5, and 1 or less gives
            // GHZ2; e.g. index 3 gives GHZ5. forEachConstant offers every Band, and all but the
            // mapped one return here, so that band's ranges are walked once.
            Band n = this.bandIndex > 1 ? this.bandIndex > 4 ? Band.GHZ6 : Band.GHZ5 : Band.GHZ2;
            if (band != n) {
                return;
            }
            EnumUtil.forEach(n.table().rangePairs(), new ChannelCollector(this.out, n, this.selection, this.bandIndex));
        }
    }

    private static class ChannelCollector implements Collector {
        private final Band band;
        /**
         * Holds the band slot index, not a channel number; collectRange switches on it.
         */
        private final int channel;
        private final List out;
        private final ChannelSelection selection;

        private ChannelCollector(List out, Band band, ChannelSelection channelSelection, int channel) {
            this.out = out;
            this.band = band;
            this.selection = channelSelection;
            this.channel = channel;
        }

        @Override
        public void accept(Object obj) {
            collectRange((rootView.RangePair) obj);
        }

        // keeps only the range whose first channel starts the selected sub-band
        public void collectRange(rootView.RangePair range) {
            // Case 1 accepts every range of its band, while cases 2 to 11 each require one
            // first-channel number; e.g. index 3 keeps only the GHZ5 range starting at 100. Index
            // 0 maps to GHZ2 in collectBand but falls to default here, so it adds nothing.
            switch (this.channel) {
                case 1:
                    break;
                case 2:
                    if (((Channel) range.first).number() != 36) {
                        return;
                    }
                    break;
                case 3:
                    if (((Channel) range.first).number() != 100) {
                        return;
                    }
                    break;
                case 4:
                    if (((Channel) range.first).number() != 149) {
                        return;
                    }
                    break;
                case 5:
                    if (((Channel) range.first).number() != 1) {
                        return;
                    }
                    break;
                case 6:
                    if (((Channel) range.first).number() != 33) {
                        return;
                    }
                    break;
                case 7:
                    if (((Channel) range.first).number() != 65) {
                        return;
                    }
                    break;
                case 8:
                    if (((Channel) range.first).number() != 97) {
                        return;
                    }
                    break;
                case 9:
                    if (((Channel) range.first).number() != 129) {
                        return;
                    }
                    break;
                case 10:
                    if (((Channel) range.first).number() != 161) {
                        return;
                    }
                    break;
                case 11:
                    if (((Channel) range.first).number() != 193) {
                        return;
                    }
                    break;
                default:
                    return;
            }
            // Each entry shares the same selection object and carries the slot index, so all
            // entries of one series follow the same selection state.
            this.out.add(new ChannelSpotEntry(this.band, range, this.selection, this.channel));
        }
    }
}
