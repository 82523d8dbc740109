/*
 * Works out, from a band's scan results, how busy and how overlapped each channel is. setNetworks
 * copies the given list, removes duplicate access points and stores the rest sorted by strength.
 * countOnChannel and getOverlapLevel count the stored networks whose signal is in range of a
 * channel's frequency. filterAndSort keeps the channels whose overlap level is ZERO or ONE and
 * orders them by that count.
 */
package app.channels;

import band.Channel;

import wifi.AccessPoint;
import wifi.ChannelInfo;
import wifi.SortOrder;

import collections.CollectionUtils;
import collections.Predicate;
import collections.Transformer;

import builder.CompareToBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NetworkFilter {
    /**
     * Empty until setNetworks is called, so every query returns zero counts and overlap ZERO
     * before that.
     */
    private List networks = Collections.EMPTY_LIST;

    private class ChannelMatchPredicate implements Predicate {
        private final Channel channel;

        private ChannelMatchPredicate(Channel channel) {
            this.channel = channel;
        }

        @Override
        public boolean evaluate(Object object) {
            return matchesChannel((AccessPoint) object);
        }

        public boolean matchesChannel(AccessPoint network) {
            // A network belongs to a channel when its signal range covers the channel's centre
            // frequency, so one network can count on several neighbouring channels.
            return network.getSignal().inRange(channel.getFrequency());
        }
    }

    private class GoodOverlapPredicate implements Predicate {
        @Override
        public boolean evaluate(Object object) {
            return isGoodOverlap(((Channel) object));
        }

        public boolean isGoodOverlap(Channel channel) {
            ChannelInfo level = getOverlapLevel(channel);
            return ChannelInfo.ZERO.equals(level) || ChannelInfo.ONE.equals(level);
        }
    }

    private class ChannelScoreTransform implements Transformer {
        @Override
        public Object transform(Object object) {
            return toChannelScore((Channel) object);
        }

        public ChannelScore toChannelScore(Channel network) {
            // The rank is the number of networks on the channel, so lower ranks mean less crowded
            // channels.
            return new ChannelScore(network, countOnChannel(network));
        }
    }

    private class ChannelScoreComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareScores((ChannelScore) o1, (ChannelScore) o2);
        }

        public int compareScores(ChannelScore first, ChannelScore second) {
            // Ascending by network count; ties are broken by comparing the Channel objects
            // themselves.
            return new CompareToBuilder()
                    .append(first.getRank(), second.getRank())
                    .append(first.getNetwork(), second.getNetwork())
                    .toComparison();
        }
    }

    private List filterByChannel(Channel channel) {
        return new ArrayList(CollectionUtils.select(networks, new ChannelMatchPredicate(channel)));
    }

    private class NetworkComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareNetworks((AccessPoint) o1, (AccessPoint) o2);
        }

        public int compareNetworks(AccessPoint network1, AccessPoint network2) {
            // Orders by upper-cased SSID, then channel, then level from strongest to weakest, then
            // upper-cased BSSID, so copies of one network sit next to each other with the
            // strongest first.
            return new CompareToBuilder()
                    .append(network1.getSsid().toUpperCase(), network2.getSsid().toUpperCase())
                    .append(network1.getSignal().getChannel(), network2.getSignal().getChannel())
                    .append(network2.getSignal().getLevel(), network1.getSignal().getLevel())
                    .append(network1.getBssid().toUpperCase(), network2.getBssid().toUpperCase())
                    .toComparison();
        }
    }

    /**
     * Returns true only when sameBssid accepts the two SSID strings and both signals are on the
     * same channel; any other pair counts as distinct.
     */
    private boolean isDuplicate(AccessPoint network, AccessPoint previous) {
        if (!sameBssid(network.getSsid(), previous.getSsid()))
            return false;
        int deltaChannel = network.getSignal().getChannel() - previous.getSignal().getChannel();
        if (0 == deltaChannel) {
            int deltaLevel = (int) (previous.getSignal().getLevel() - network.getSignal().getLevel());
            deltaLevel = (-5 <= deltaLevel && deltaLevel < 5) ? 0 : deltaLevel;
            deltaChannel = 0 == deltaLevel ? deltaLevel : deltaChannel;
        }
        return 0 == deltaChannel;
    }

    // 17-character addresses match when characters 2 to 15 agree, ignoring case
    private boolean sameBssid(String bssid, String bssid2) {
        int delim = 0;

        // Both strings must be exactly 17 characters long, otherwise they never match.
        boolean same =
                bssid.length() == 17 && bssid.length() == bssid2.length()
                        && bssid.substring(0, delim).equalsIgnoreCase(bssid2.substring(0, delim))
                        && bssid.substring(delim + 2, bssid.length() - 1)
                            .equalsIgnoreCase(bssid2.substring(delim + 2, bssid.length() - 1));
        return same;
    }

    /**
     * Sorts the given list in place, which is why setNetworks passes a copy. Each network is
     * compared only with the last one kept, so a run of duplicates keeps its first and therefore
     * strongest entry. The result is then sorted by strength again.
     */
    private List removeDuplicates(List networks) {
        List result = new ArrayList<>();
        AccessPoint previous = AccessPoint.EMPTY;
        Collections.sort(networks, new NetworkComparator());
        for (AccessPoint network : (List<AccessPoint>) networks) {
            if (!isDuplicate(network, previous)) {
                result.add(network);
                previous = network;
            }
        }
        Collections.sort(result, SortOrder.STRENGTH.getComparator());
        return result;
    }

    /**
     * Example: channels 1, 6 and 11 all with overlap ZERO or ONE and holding 0, 2 and 0 networks
     * give ranks 0, 2 and 0, so channel 6 sorts last. A channel with a higher overlap level is
     * dropped entirely.
     */
    public List filterAndSort(List channels) {
        List all =
                new ArrayList(
                        CollectionUtils.collect(
                                CollectionUtils.select(channels, new GoodOverlapPredicate()),
                                new ChannelScoreTransform()));
        Collections.sort(all, new ChannelScoreComparator());
        return all;
    }

    public int countOnChannel(Channel channel) {
        return filterByChannel(channel).size();
    }

    /**
     * Takes the highest ChannelInfo, by declaration order, among the networks in range that are
     * not connected, starting from ZERO. The connected network never raises the level, and a
     * channel with no other networks stays ZERO.
     */
    public ChannelInfo getOverlapLevel(Channel channel) {
        ChannelInfo max = ChannelInfo.ZERO;
        for (AccessPoint network : (List<AccessPoint>) filterByChannel(channel)) {
            if (!network.getAdditionalInfo().getConnection().isConnected()) {
                max = ChannelInfo.values()[
                        Math.max(max.ordinal(), network.getSignal().getChannelInfo().ordinal())];
            }
        }
        return max;
    }

    public void setNetworks(List networks) {
        // The caller's list is copied so removeDuplicates can sort it without reordering the
        // caller's list.
        List list = new ArrayList<>(networks);
        this.networks = removeDuplicates(list);
    }
}
