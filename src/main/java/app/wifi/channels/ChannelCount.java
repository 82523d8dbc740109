/*
 * Holds a channel and the number of scanned networks overlapping it, filled from countNetworks;
 * ChannelAnalyzer sorts these by count, then channel, so the first is least crowded.
 */
package app.wifi.channels;

import com.lansatec.netspot.wifi.band.WiFiChannel;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class ChannelCount {
    private final WiFiChannel channel;
    private final int count;

    public ChannelCount(WiFiChannel channel, int count) {
        this.channel = channel;
        this.count = count;
    }

    int getCount() {
        return count;
    }

    public WiFiChannel getChannel() {
        return channel;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
