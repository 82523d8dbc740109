/*
 * Holds one scan result with its averaged signal level, an invisibility flag stored as an int, and
 * a timestamp, all set once in the constructor.
 */
package com.lansatec.netspot.wifi.scanner;

import android.net.wifi.ScanResult;

import java.util.Date;

class CacheResult {
    private final ScanResult scanResult;
    private final int levelAverage;
    private final int invisible;
    private final Date timestamp;

    CacheResult(ScanResult scanResult, int levelAverage, int invisible, Date timestamp) {
        this.scanResult = scanResult;
        this.levelAverage = levelAverage;
        this.invisible = invisible;
        this.timestamp = timestamp;
    }

    ScanResult getScanResult() {
        return scanResult;
    }

    Date getTimestamp() {
        return timestamp;
    }

    boolean isInvisible() {
        // Only the value 1 counts as invisible; 0 or any other value reads as visible.
        return this.invisible == 1;
    }

    int getLevelAverage() {
        return levelAverage;
    }


}
