/*
 * Pairs a channel with the number of networks found on it, which NetworkFilter sorts by, with a
 * reflection-based toString.
 */
package app.channels;

import band.Channel;

import builder.ToStringBuilder;

public class ChannelScore {
    private final int rank;
    private final Channel network;

    public ChannelScore(Channel channel, int rank) {
        this.network = channel;
        this.rank = rank;
    }

    int getRank() {
        return rank;
    }

    public Channel getNetwork() {
        return network;
    }

    @Override public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
