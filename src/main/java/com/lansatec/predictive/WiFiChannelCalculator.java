/*
 * Computes the centre channel of a Wi-Fi channel from a band code, the primary channel, the width
 * in MHz and the side of the secondary channel. A 20 MHz width returns the primary channel
 * unchanged. Band 0 at 40 MHz shifts by 2, band 1 picks the nearest entry of a fixed table, and
 * band 2 picks the nearest point of a generated grid, with 320 MHz using a stepped range. Any
 * unsupported band and width combination returns the primary channel.
 */
package com.lansatec.predictive;

public class WiFiChannelCalculator {
    public static int calculateCentralChannel(byte wifiBand, int primaryChannel, int channelWidthMHz, boolean isSecondaryChannelBelow) {
        if (channelWidthMHz == 20) {
            return primaryChannel;
        }
        // Low channels always shift up and high ones always shift down. Primary 3 gives 5 and
        // primary 9 gives 7. Primary 6 gives 4 if the secondary channel is below and 8 otherwise.
        if (wifiBand == 0 && channelWidthMHz == 40) {
            if (primaryChannel < 5) {
                return primaryChannel + 2;
            }
            if (primaryChannel > 7) {
                return primaryChannel - 2;
            }
            return isSecondaryChannelBelow ? primaryChannel - 2 : primaryChannel + 2;
        } else if (wifiBand == 1) {
            // For example, primary 36 at 80 MHz gives 42, the nearest table entry (diff 6). A
            // width with an empty table, such as 320, returns the primary channel.
            return findClosestChannel(primaryChannel, channelWidthMHz, get5GHzCenterChannels(channelWidthMHz));
        } else {
            if (wifiBand != 2) {
                return primaryChannel;
            }
            if (channelWidthMHz != 320) {
                // For example, at 80 MHz the grid is 7, 23, 39 and so on, so primary 37 gives 39
                // (diff 2, against 14 for 23).
                return findClosestChannel(primaryChannel, channelWidthMHz, get6GHzCenterChannels(channelWidthMHz));
            }
            // Candidate centres are 31, 63, 95, 127, 159 and 191; 223 would pass the bound of
            // 191.
            return findClosestChannelInRange(primaryChannel, 31, 191, 32);
        }
    }
    private static int[] get5GHzCenterChannels(int bandwidth) {
        switch (bandwidth) {
            case 40:
                return new int[]{38, 46, 54, 62, 102, 110, 118, 126, 134, 142, 151, 159};
            case 80:
                return new int[]{42, 58, 106, 122, 138, 155};
            case 160:
                return new int[]{50, 114};
            case 320:
                return new int[0];
            default:
                return new int[0];
        }
    }

    private static int[] get6GHzCenterChannels(int bandwidth) {
        switch (bandwidth) {
            case 40:
                return generateChannelsInRange(3, 233, 8);
            case 80:
                return generateChannelsInRange(7, 233, 16);
            case 160:
                return generateChannelsInRange(15, 233, 32);
            case 320:
                return generateChannelsInRange(31, 233, 64);
            default:
                return new int[0];
        }
    }

    /**
     * On ties the earlier, lower candidate wins because the comparison is strict. An empty array
     * returns primaryChannel.
     */
    private static int findClosestChannel(int primaryChannel, int bandwidth, int[] centerChannels) {
        int closestChannel = primaryChannel;
        int minDiff = Integer.MAX_VALUE;

        for (int chan : centerChannels) {
            int diff = Math.abs(chan - primaryChannel);
            if (diff < minDiff) {
                minDiff = diff;
                closestChannel = chan;
            }
        }
        return closestChannel;
    }

    /**
     * The last parameter is the step between candidate centres. On ties the lower centre wins.
     */
    private static int findClosestChannelInRange(int primaryChannel, int lowerBound, int upperBound, int bandwidth) {
        int minDiff = Integer.MAX_VALUE;
        int closestChannel = primaryChannel;
        for (int center = lowerBound; center <= upperBound; center += bandwidth) {
            int diff = Math.abs(center - primaryChannel);
            if (diff < minDiff) {
                minDiff = diff;
                closestChannel = center;
            }
        }
        return closestChannel;
    }

    private static int[] generateChannelsInRange(int start, int end, int bandwidth) {
        // Integer division keeps the last value at or below end. For start 7, end 233 and step 16,
        // count = 14 + 1 = 15, giving channels 7 to 231.
        int count = ((end - start) / bandwidth) + 1;
        int[] channels = new int[count];
        for (int i = 0; i < count; i++) {
            channels[i] = start + i * bandwidth;
        }
        return channels;
    }
}
