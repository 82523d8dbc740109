package app.wifi.channels;

import F0.AccessPoint;
import F0.SignalLevel;
import F0.SortOrder;
import F1.CompareToBuilder;
import z0.Channel;
import z1.CollectionUtils;
import z1.Predicate;
import z1.Transformer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps a deduplicated list of access points and ranks channels by how crowded they are.
 */
public class ChannelAnalyzer {
    private List channels = Collections.EMPTY_LIST;

    private List findMatches(Channel channel) {
        return new ArrayList(CollectionUtils.select(channels, new ChannelMatcher(channel)));
    }

    /**
     * Same BSSID, same strength index and RSSI within 4 dB count as one access point, e.g. -60 and
     * -64 match, -60 and -65 do not.
     */
    private boolean isSameAccessPoint(AccessPoint accessPoint1, AccessPoint accessPoint2) {
        if (!sameBssid(accessPoint1.getBssid(), accessPoint2.getBssid())) {
            return false;
        }
        int strengthDifference = accessPoint1.getChannelInfo().getStrengthIndex() - accessPoint2.getChannelInfo().getStrengthIndex();
        if (strengthDifference == 0) {
            strengthDifference = (int) (accessPoint2.getChannelInfo().getRssi() - accessPoint1.getChannelInfo().getRssi());
            if (strengthDifference > -5 && strengthDifference < 5) {
                strengthDifference = 0;
            }
        }
        return strengthDifference == 0;
    }

    // Treats 17-character BSSIDs that differ only in the first two or the last character as the same
    private boolean sameBssid(String bssid, String bssid2) {
        return bssid.length() == 17 &&
                bssid.length() == bssid2.length() &&
                bssid.substring(0, 0).equalsIgnoreCase(bssid2.substring(0, 0)) &&
                bssid.substring(2, 16).equalsIgnoreCase(bssid2.substring(2, 16));
    }

    /**
     * The sort places near-duplicates next to each other, highest RSSI first within a strength
     * index. Sorts the given list in place.
     */
    private List removeDuplicates(List networkList) {
        List result = new ArrayList();
        AccessPoint lastAccessPoint = AccessPoint.EMPTY;
        Collections.sort(networkList, new AccessPointComparator());
        for (AccessPoint currentAccessPoint : (List<AccessPoint>) networkList) {
            // Compares with the last kept entry, so each run of duplicates collapses to its first
            // member.
            if (!this.isSameAccessPoint(currentAccessPoint, lastAccessPoint)) {
                result.add(currentAccessPoint);
                lastAccessPoint = currentAccessPoint;
            }
        }
        // The result is re-sorted by strength, since the BSSID ordering was only needed for
        // deduplication.
        Collections.sort(result, SortOrder.STRENGTH.getComparator());
        return result;
    }

    /**
     * Keeps only channels whose strongest secured network is level ZERO or ONE, then sorts by
     * network count ascending with ties ordered by channel. The first entry is therefore the best
     * channel.
     */
    public List getChannelCounts(List channels) {
        ArrayList list = new ArrayList(CollectionUtils.collect(CollectionUtils.select(channels, new LowLevelFilter()), new ChannelCountTransformer()));
        Collections.sort(list, new ChannelCountComparator());
        return list;
    }

    public int countNetworks(Channel channel) {
        return findMatches(channel).size();
    }

    public SignalLevel getMaxLevel(Channel channel) {
        SignalLevel maxLevel = SignalLevel.ZERO;
        for (AccessPoint accessPoint : (List<AccessPoint>) findMatches(channel)) {
            // Open networks never raise a channel's level.
            if (!accessPoint.getSecurity().getProfile().isOpen()) {
                // Relies on SignalLevel being declared from weakest to strongest, because the
                // maximum is taken by ordinal.
                maxLevel = SignalLevel.values()[Math.max(maxLevel.ordinal(), accessPoint.getChannelInfo().getLevel().ordinal())];
            }
        }
        return maxLevel;
    }

    public void setScanResults(List accessPoints) {
        // Copied so that sorting in removeDuplicates does not reorder the caller's list.
        channels = removeDuplicates(new ArrayList(accessPoints));
    }

    private class AccessPointComparator implements Comparator {
        public int compareAccessPoints(AccessPoint accessPoint, AccessPoint accessPoint2) {
            // Order is BSSID, then strength index, then RSSI descending, then SSID. Case is
            // ignored for the strings.
            return new CompareToBuilder().append(accessPoint.getBssid().toUpperCase(), accessPoint2.getBssid().toUpperCase()).append(accessPoint.getChannelInfo().getStrengthIndex(), accessPoint2.getChannelInfo().getStrengthIndex()).append(accessPoint2.getChannelInfo().getRssi(), accessPoint.getChannelInfo().getRssi()).append(accessPoint.getSsid().toUpperCase(), accessPoint2.getSsid().toUpperCase()).toComparison();
        }

        @Override
        public int compare(Object x0, Object x1) {
            return this.compareAccessPoints((AccessPoint) x0, (AccessPoint) x1);
        }
    }

    private class LowLevelFilter implements Predicate {
        @Override
        public boolean evaluate(Object object) {
            return isLowLevel((Channel) object);
        }

        public boolean isLowLevel(Channel channel) {
            SignalLevel maxLevel = getMaxLevel(channel);
            return SignalLevel.ZERO.equals(maxLevel) || SignalLevel.ONE.equals(maxLevel);
        }
    }

    private class ChannelMatcher implements Predicate {
        private final Channel target;

        private ChannelMatcher(Channel channel) {
            this.target = channel;
        }

        @Override
        public boolean evaluate(Object object) {
            return matchesChannel((AccessPoint) object);
        }

        public boolean matchesChannel(AccessPoint accessPoint) {
            return accessPoint.getChannelInfo().isOnChannel(target.getWidth());
        }
    }

    private class ChannelCountComparator implements Comparator {
        public int compareCounts(ChannelCount channelCount, ChannelCount channelCount2) {
            int result = new CompareToBuilder().append(channelCount.getCount(), channelCount2.getCount()).append(channelCount.getChannel(), channelCount2.getChannel()).toComparison();
            return result;
        }

        @Override
        public int compare(Object x0, Object x1) {
            return this.compareCounts((ChannelCount) x0, (ChannelCount) x1);
        }
    }

    private class ChannelCountTransformer implements Transformer {
        public ChannelCount toChannelCount(Channel channel) {
            return new ChannelCount(channel, countNetworks(channel));
        }

        @Override
        public Object transform(Object input) {
            return this.toChannelCount((Channel) input);
        }
    }
}
