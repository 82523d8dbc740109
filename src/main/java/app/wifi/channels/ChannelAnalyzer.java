/*
 * Ranks the channels of one band by how crowded they are, using an access point list already
 * filtered to that band. setScanResults must come first: it copies the list, drops near-duplicate
 * entries for the same access point and keeps the result in channels, which every query searches.
 * countNetworks and getMaxLevel work on the entries whose signal range covers a channel's
 * frequency. getChannelCounts keeps only channels whose strongest secured network is at Strength
 * ZERO or ONE and sorts them by network count, then by channel.
 */
package app.wifi.channels;

import com.lansatec.netspot.wifi.band.WiFiChannel;
import com.lansatec.netspot.wifi.model.Security;
import com.lansatec.netspot.wifi.model.SortBy;
import com.lansatec.netspot.wifi.model.Strength;
import com.lansatec.netspot.wifi.model.WiFiDetail;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.collections4.Transformer;
import org.apache.commons.lang3.builder.CompareToBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChannelAnalyzer {
    /**
     * Empty until setScanResults runs, so earlier queries report 0 networks and Strength.ZERO.
     */
    private List channels = Collections.EMPTY_LIST;

    private List findMatches(WiFiChannel channel) {
        return new ArrayList(CollectionUtils.select(channels, new ChannelMatcher(channel)));
    }

    /**
     * Two entries count as the same access point when sameBssid matches and the signals share a
     * Strength; within one Strength, levels less than 5 dB apart also match. Example: -60 and -63
     * dBm give a difference of 3 and match, while -60 and -65 give 5 and do not.
     */
    private boolean isSameAccessPoint(WiFiDetail accessPoint1, WiFiDetail accessPoint2) {
        if (!sameBssid(accessPoint1.getBSSID(), accessPoint2.getBSSID())) {
            return false;
        }
        int strengthDifference = accessPoint1.getWiFiSignal().getStrength().ordinal() - accessPoint2.getWiFiSignal().getStrength().ordinal();
        if (strengthDifference == 0) {
            strengthDifference = (int) (accessPoint2.getWiFiSignal().getLevel() - accessPoint1.getWiFiSignal().getLevel());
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
     * After the sort, entries that share a BSSID sit together with the strongest first. Each entry
     * is compared with the last kept entry, not the one just before it, so a run of matches
     * collapses to its first, strongest member. The survivors are re-sorted by strength.
     */
    private List removeDuplicates(List networkList) {
        List result = new ArrayList();
        WiFiDetail lastAccessPoint = WiFiDetail.EMPTY;
        Collections.sort(networkList, new AccessPointComparator());
        for (WiFiDetail currentAccessPoint : (List<WiFiDetail>) networkList) {
            if (!this.isSameAccessPoint(currentAccessPoint, lastAccessPoint)) {
                result.add(currentAccessPoint);
                lastAccessPoint = currentAccessPoint;
            }
        }
        Collections.sort(result, SortBy.STRENGTH.comparator());
        return result;
    }

    /**
     * Example: channels 1, 6 and 11 pass the filter with 3, 0 and 1 networks; the result is 6, 11,
     * 1, so the first entry is the least crowded.
     */
    public List getChannelCounts(List channels) {
        ArrayList list = new ArrayList(CollectionUtils.collect(CollectionUtils.select(channels, new LowLevelFilter()), new ChannelCountTransformer()));
        Collections.sort(list, new ChannelCountComparator());
        return list;
    }

    public int countNetworks(WiFiChannel channel) {
        return findMatches(channel).size();
    }

    /**
     * Only secured networks raise the level. Open networks are counted by countNetworks but never
     * here, so a channel with only open networks reports Strength.ZERO.
     */
    public Strength getMaxLevel(WiFiChannel channel) {
        Strength maxLevel = Strength.ZERO;
        for (WiFiDetail accessPoint : (List<WiFiDetail>) findMatches(channel)) {
            if (accessPoint.getSecurity() != Security.NONE) {
                // Relies on Strength being declared from weakest to strongest, because the
                // maximum is taken by ordinal.
                maxLevel = Strength.values()[Math.max(maxLevel.ordinal(), accessPoint.getWiFiSignal().getStrength().ordinal())];
            }
        }
        return maxLevel;
    }

    public void setScanResults(List accessPoints) {
        // Copying first keeps the in-place sort in removeDuplicates from reordering the caller's
        // list.
        channels = removeDuplicates(new ArrayList(accessPoints));
    }

    private class AccessPointComparator implements Comparator {
        /**
         * Orders by BSSID ignoring case, then by Strength ordinal, then by level from strongest
         * (the second entry's level is appended first), then by SSID ignoring case.
         */
        public int compareAccessPoints(WiFiDetail accessPoint, WiFiDetail accessPoint2) {
            return new CompareToBuilder().append(accessPoint.getBSSID().toUpperCase(), accessPoint2.getBSSID().toUpperCase()).append(accessPoint.getWiFiSignal().getStrength().ordinal(), accessPoint2.getWiFiSignal().getStrength().ordinal()).append(accessPoint2.getWiFiSignal().getLevel(), accessPoint.getWiFiSignal().getLevel()).append(accessPoint.getSSID().toUpperCase(), accessPoint2.getSSID().toUpperCase()).toComparison();
        }

        @Override
        public int compare(Object x0, Object x1) {
            return this.compareAccessPoints((WiFiDetail) x0, (WiFiDetail) x1);
        }
    }

    private class LowLevelFilter implements Predicate {
        @Override
        public boolean evaluate(Object object) {
            return isLowLevel((WiFiChannel) object);
        }

        public boolean isLowLevel(WiFiChannel channel) {
            Strength maxLevel = getMaxLevel(channel);
            // A channel with no secured network also passes, because getMaxLevel then returns
            // ZERO.
            return Strength.ZERO.equals(maxLevel) || Strength.ONE.equals(maxLevel);
        }
    }

    private class ChannelMatcher implements Predicate {
        private final WiFiChannel target;

        private ChannelMatcher(WiFiChannel channel) {
            this.target = channel;
        }

        @Override
        public boolean evaluate(Object object) {
            return matchesChannel((WiFiDetail) object);
        }

        public boolean matchesChannel(WiFiDetail accessPoint) {
            // One network can match several channels when its range covers each of their
            // frequencies.
            return accessPoint.getWiFiSignal().isInRange(target.getFrequency());
        }
    }

    private class ChannelCountComparator implements Comparator {
        public int compareCounts(ChannelCount channelCount, ChannelCount channelCount2) {
            // Sorts by ascending count, so the fewest networks come first; ties fall to
            // CompareToBuilder comparing the channels as Comparable.
            int result = new CompareToBuilder().append(channelCount.getCount(), channelCount2.getCount()).append(channelCount.getChannel(), channelCount2.getChannel()).toComparison();
            return result;
        }

        @Override
        public int compare(Object x0, Object x1) {
            return this.compareCounts((ChannelCount) x0, (ChannelCount) x1);
        }
    }

    private class ChannelCountTransformer implements Transformer {
        public ChannelCount toChannelCount(WiFiChannel channel) {
            return new ChannelCount(channel, countNetworks(channel));
        }

        @Override
        public Object transform(Object input) {
            return this.toChannelCount((WiFiChannel) input);
        }
    }
}
