/*
 * Turns cached scan results, the current connection and the saved networks into one WiFiData
 * snapshot. The connection and the configured SSIDs are converted once, then each cached result
 * becomes a WiFiDetail. A detail is linked to the connection when its BSSID matches, and flagged
 * configured when its SSID is among the saved ones. The newest snapshot is kept so a paused call
 * can hand it back.
 */
package com.lansatec.netspot.wifi.scanner;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.wifi.band.WiFiWidth;
import com.lansatec.netspot.wifi.model.WiFiAdditional;
import com.lansatec.netspot.wifi.model.WiFiConnection;
import com.lansatec.netspot.wifi.model.WiFiData;
import com.lansatec.netspot.wifi.model.WiFiDetail;
import com.lansatec.netspot.wifi.model.WiFiSignal;
import com.lansatec.netspot.wifi.model.WiFiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds WiFiData from cached scan results, the connection info and the configured networks.
 */
class Transformer {
    /**
     * Starts as WiFiData.EMPTY, so a paused call before any real transform returns empty data.
     */
    private WiFiData last = WiFiData.EMPTY;

    /**
     * With fakePause set the data built last is handed back unchanged, so the screens hold still
     * while scanning goes on.
     */
    WiFiData transformToWiFiData(List<CacheResult> cacheResults, WifiInfo wifiInfo, List<WifiConfiguration> configuredNetworks, boolean fakePause) {
        if (fakePause) {
            return last;
        }
        WiFiConnection wiFiConnection = transformWifiInfo(wifiInfo);
        List<String> configured = transformConfigured(configuredNetworks);
        List<WiFiDetail> wiFiDetails = new ArrayList<>();
        // A null result list still yields a WiFiData carrying the connection, just with no
        // details.
        if (cacheResults != null) {
            for (CacheResult cacheResult : cacheResults) {
                wiFiDetails.add(transform(cacheResult, wiFiConnection, configured));
            }
        }
        last = new WiFiData(wiFiDetails, wiFiConnection);
        return last;
    }

    WiFiConnection transformWifiInfo(WifiInfo wifiInfo) {
        // A network id of -1 or a missing BSSID counts as not connected, and every detail then
        // gets WiFiConnection.EMPTY.
        if (wifiInfo == null || wifiInfo.getNetworkId() == -1 || wifiInfo.getBSSID() == null) {
            return WiFiConnection.EMPTY;
        }
        return new WiFiConnection(WiFiUtils.convertSSID(wifiInfo.getSSID()), wifiInfo.getBSSID(),
                WiFiUtils.convertIpAddress(wifiInfo.getIpAddress()), wifiInfo.getLinkSpeed());
    }

    private List<String> transformConfigured(List<WifiConfiguration> configuredNetworks) {
        List<String> results = new ArrayList<>();
        if (configuredNetworks != null) {
            for (WifiConfiguration configuration : configuredNetworks) {
                results.add(WiFiUtils.convertSSID(configuration.SSID));
            }
        }
        return results;
    }

    private WiFiDetail transform(CacheResult cacheResult, WiFiConnection wiFiConnection, List<String> configured) {
        ScanResult scanResult = cacheResult.getScanResult();
        // Uses the cache's averaged level rather than the scan result's single reading, which
        // smooths jumps between scans.
        WiFiSignal wiFiSignal = new WiFiSignal(scanResult.frequency, scanResult.centerFreq0,
                WiFiWidth.find(scanResult), cacheResult.getLevelAverage());
        // The comparison ignores case, so "AA:BB:…" matches "aa:bb:…"; only the matching result
        // carries the connection, and every other result gets EMPTY.
        boolean connected = wiFiConnection.isConnected() && wiFiConnection.getBSSID().equalsIgnoreCase(scanResult.BSSID);
        // With no service available the vendor is "".
        String vendorName = AppState.INSTANCE.getService() != null ? AppState.INSTANCE.getService().lookupVendor(scanResult.BSSID) : "";
        WiFiAdditional wiFiAdditional = new WiFiAdditional(vendorName,
                connected ? wiFiConnection : WiFiConnection.EMPTY, configured.contains(scanResult.SSID));
        return new WiFiDetail(scanResult.SSID, scanResult.BSSID, scanResult.capabilities, wiFiSignal,
                wiFiAdditional, cacheResult.getTimestamp(), cacheResult.isInvisible());
    }
}
