package app.wifi.channels;

import F1.g_2;
import z0.Channel;

/**
 * Pairs a channel with how many deduplicated access points matched it.
 */
public class ChannelCount {
    private final Channel channel;
    private final int count;

    public ChannelCount(Channel channel, int count) {
        this.channel = channel;
        this.count = count;
    }

    int getCount() {
        return count;
    }

    public Channel getChannel() {
        return channel;
    }

    @Override
    public String toString() {
        return g_2.f(this);
    }
}
