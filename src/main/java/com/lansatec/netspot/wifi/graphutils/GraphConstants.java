package com.lansatec.netspot.wifi.graphutils;

/**
 * Values shared by the channel and time graphs.
 */
public interface GraphConstants {
    int MIN_Y = -100;
    int MAX_Y = 0;
    /**
     * Level drawn for an access point missing from a scan, just under the axis.
     */
    int MIN_Y_OFFSET = -101;
    int THICKNESS_REGULAR = 4;
    int THICKNESS_CONNECTED = 8;
    int TEXT_SIZE_ADJUSTMENT = 0;
}
