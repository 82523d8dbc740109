package com.lansatec.netspot.wifi.scanner;

import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Keeps the last scans. Each access point of the latest scan comes out with its level averaged
 * over the kept scans that saw it; an access point seen before but missing from the latest scan
 * comes out invisible, with its last level and the time it was last seen.
 */
class Cache {
    /**
     * How many scans the level average covers.
     */
    private static final int SCANS_AVERAGED = 3;

    private final LinkedList<List<ScanResult>> scans = new LinkedList<>();
    private final Map<String, CacheResult> lastSeen = new LinkedHashMap<>();

    synchronized void add(List<ScanResult> scanResults) {
        List<ScanResult> scan = scanResults == null ? new ArrayList<ScanResult>() : new ArrayList<>(scanResults);
        scans.addFirst(scan);
        while (scans.size() > SCANS_AVERAGED) {
            scans.removeLast();
        }
        Date now = Calendar.getInstance().getTime();
        for (ScanResult scanResult : scan) {
            lastSeen.put(key(scanResult), new CacheResult(scanResult, average(scanResult), 0, now));
        }
    }

    synchronized List<CacheResult> getScanResults() {
        List<CacheResult> results = new ArrayList<>();
        List<String> latest = new ArrayList<>();
        for (ScanResult scanResult : scans.isEmpty() ? new ArrayList<ScanResult>() : scans.getFirst()) {
            latest.add(key(scanResult));
        }
        for (Map.Entry<String, CacheResult> entry : lastSeen.entrySet()) {
            CacheResult cacheResult = entry.getValue();
            if (latest.contains(entry.getKey())) {
                results.add(cacheResult);
            } else {
                results.add(new CacheResult(cacheResult.getScanResult(), cacheResult.getLevelAverage(), 1, cacheResult.getTimestamp()));
            }
        }
        return results;
    }

    /**
     * Mean level over the kept scans holding this access point (integer division, as dBm).
     */
    private int average(ScanResult scanResult) {
        String key = key(scanResult);
        int sum = 0;
        int count = 0;
        for (List<ScanResult> scan : scans) {
            for (ScanResult other : scan) {
                if (key.equals(key(other))) {
                    sum += other.level;
                    count++;
                    break;
                }
            }
        }
        return count == 0 ? scanResult.level : sum / count;
    }

    private static String key(ScanResult scanResult) {
        return scanResult.BSSID + "-" + scanResult.SSID;
    }
}
