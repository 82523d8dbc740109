/*
 * Runs Wi-Fi scans and hands their results to listeners. update starts a background thread that
 * starts a scan and reads results, connection info and configured networks. Under a lock on the
 * cache, it merges them into the cache and transforms the cached results into WiFiData. The UI
 * thread then stores that data, gives graph listeners the set of visible channel-group keys, and
 * gives update listeners the data. performWiFiScanForSurveyRunnable is a separate Handler-driven
 * path that retries one scan and returns its results to a marker callback without touching the
 * cache or listeners.
 */
package com.lansatec.netspot.wifi.scanner;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import androidx.core.app.ActivityCompat;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.menu.mapview.MapViewFragment;
import com.lansatec.netspot.menu.mapview.MarkerLayer;
import com.lansatec.netspot.settings.Settings;
import com.lansatec.netspot.wifi.band.WiFiBand;
import com.lansatec.netspot.wifi.band.WiFiChannelsGHZ5;
import com.lansatec.netspot.wifi.band.WiFiChannelsGHZ6;
import com.lansatec.netspot.wifi.model.WiFiData;
import com.lansatec.netspot.wifi.model.WiFiDetail;
import com.lansatec.netspot.wifi.predicate.FilterPredicate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.collections4.Closure;
import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;

public class Scanner {
    private final WifiManager wifiManager;
    /**
     * Both lists are unsynchronized ArrayLists walked on the UI thread during delivery, so
     * changing them from another thread or from inside a callback disturbs that walk.
     */
    private final List<UpdateNotifier> updateNotifiers = new ArrayList<>();
    private final List<GraphVisibleNotifier> graphNotifiers = new ArrayList<>();
    /**
     * Latest transformed scan; it starts as WiFiData.EMPTY, is replaced only on the UI thread, and
     * UpdateClosure reads it at delivery time.
     */
    private WiFiData wiFiData;
    private int secondsBetweenScans;
    private PeriodicScan periodicScan;
    private Cache cache;
    private Transformer transformer;
    /**
     * Passed unchanged to the transformer on both scan paths; fake_pause and fake_resume toggle
     * it.
     */
    private boolean periodicScanFake = false;
    private Date lastScanTimeStamp;
    private boolean needWiFiStartPermission = true;
    private boolean needWiFiStartPermissionQuery = false;
    /**
     * The scan interval is read from settings only here; PeriodicScan is built last, after the
     * transformer, cache and interval are set.
     */
    public Scanner(WifiManager wifiManager, Handler handler, Settings settings) {
        this.wifiManager = wifiManager;
        this.wiFiData = WiFiData.EMPTY;
        setTransformer(new Transformer());
        setCache(new Cache());
        this.secondsBetweenScans = settings.getScanInterval(wifiManager);
        this.periodicScan = new PeriodicScan(this, handler, settings);
    }

    private Date getLastScanTimeStamp() {
        // Lazily defaults to one day before the current time, so a first read returns a past time
        // rather than null.
        if (lastScanTimeStamp == null) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, -1);
            lastScanTimeStamp = calendar.getTime();
        }
        return lastScanTimeStamp;
    }

    private void setLastScanTimeStamp(Date date) {
        this.lastScanTimeStamp = date;
    }

    public WifiManager getWifiManager() {
        return wifiManager;
    }

    public int getSecondsBetweenScans() {
        return secondsBetweenScans;
    }

    public void update(boolean isManualUpdate, String mFrom2) {

        // Scans run only while the activity reports discover mode as running; otherwise nothing
        // happens and no listener is told.
        if (!AppState.INSTANCE.getActivity().isDiscoverNowRunning()) {
            return;
        }

        performWiFiScan(isManualUpdate);

    }

    /**
     * Set while listeners are told of a scan's results (UI thread).
     */
    private boolean deliveringScan = false;

    /**
     * Asks for a scan now (see update). A listener asking while it is told of a scan's results
     * gets none, so scans do not follow each other back to back; the periodic scan brings the next.
     */
    public void requestScan(String mFrom) {
        if (!deliveringScan) {
            update(false, mFrom);
        }
    }

    /**
     * When all swipes are finished, the activity's update status is set true and every listener
     * gets the current wiFiData with the graph flag false. Otherwise the status is set false and
     * no listener is called. fromBackground reaches listeners as their periodic argument.
     */
    public void updateNotifiers(boolean isManualUpdate, boolean fromBackground, String mFrom) {
        if (AppState.INSTANCE.getActivity().isAllSwipeFinished()) {
            AppState.INSTANCE.getActivity().setUpdateStatus(true, "SCANNER " + this.getClass().getSimpleName(), false);
            IterableUtils.forEach(updateNotifiers, new UpdateClosure(isManualUpdate, fromBackground, mFrom, false));
        } else
            AppState.INSTANCE.getActivity().setUpdateStatus(false, "SCANNER " + this.getClass().getSimpleName(), false);
    }

    /**
     * Same delivery with the graph flag true, but the update status is left alone and nothing
     * happens while swipes are unfinished.
     */
    public void updateNotifiersFromGraph(boolean isManualUpdate, boolean fromBackground, String mFrom) {
        if (AppState.INSTANCE.getActivity().isAllSwipeFinished()) {
            IterableUtils.forEach(updateNotifiers, new UpdateClosure(isManualUpdate, fromBackground, mFrom, true));
        }
    }

    private void scanSuccess() {
    }

    private void scanFailure() {
    }

    /**
     * Builds keys for channel groups holding at least one filtered access point: "1" for the
     * country's 2.4 GHz range, "2" to "4" for the three 5 GHz sets, and "5" to "11" for the seven
     * 6 GHz sets. Ranges are inclusive and tested independently, so a channel in two ranges adds
     * both keys and a channel outside every range adds none. For example, a 5 GHz point on a
     * channel inside SET2 adds "3".
     */
    private HashSet<String> setGraphVisible(WiFiData wiFiData) {
        Settings settings = AppState.INSTANCE.getSettings();
        Predicate<WiFiDetail> predicate = FilterPredicate.makeAccessPointsPredicate(settings);
        String country_code = settings.getCountryCode();
        // Uses the access-point filter and sort order from settings, so points the filter excludes
        // never mark a group visible.
        List<WiFiDetail> wiFiDetails = wiFiData.getWiFiDetails(predicate, settings.getSortBy());
        HashSet<String> setGraphVisible = new HashSet<String>();
        for (WiFiDetail wiFiDetail : wiFiDetails) {
            int nChannel = wiFiDetail.getWiFiSignal().getPrimaryWiFiChannel().getChannel();
            WiFiBand wiFiBand = wiFiDetail.getWiFiSignal().getWiFiBand();
            // The 2.4 GHz bounds come from the channel pair for the configured country code,
            // unlike the fixed 5 and 6 GHz sets.
            if (wiFiBand == WiFiBand.GHZ2 && (nChannel >= WiFiBand.GHZ2.getWiFiChannels().getWiFiChannelPairFirst(country_code).first.getChannel() && nChannel <= WiFiBand.GHZ2.getWiFiChannels().getWiFiChannelPairFirst(country_code).second.getChannel())) {
                setGraphVisible.add("1");
            }
            if (wiFiBand == WiFiBand.GHZ5 && (nChannel >= WiFiChannelsGHZ5.SET1.first.getChannel() && nChannel <= WiFiChannelsGHZ5.SET1.second.getChannel())) {
                setGraphVisible.add("2");
            }
            if (wiFiBand == WiFiBand.GHZ5 && (nChannel >= WiFiChannelsGHZ5.SET2.first.getChannel() && nChannel <= WiFiChannelsGHZ5.SET2.second.getChannel())) {
                setGraphVisible.add("3");
            }
            if (wiFiBand == WiFiBand.GHZ5 && (nChannel >= WiFiChannelsGHZ5.SET3.first.getChannel() && nChannel <= WiFiChannelsGHZ5.SET3.second.getChannel())) {
                setGraphVisible.add("4");
            }
            if (wiFiBand == WiFiBand.GHZ6 && (nChannel >= WiFiChannelsGHZ6.SET1.first.getChannel() && nChannel <= WiFiChannelsGHZ6.SET1.second.getChannel())) {
                setGraphVisible.add("5");
            }
            if (wiFiBand == WiFiBand.GHZ6 && (nChannel >= WiFiChannelsGHZ6.SET2.first.getChannel() && nChannel <= WiFiChannelsGHZ6.SET2.second.getChannel())) {
                setGraphVisible.add("6");
            }
            if (wiFiBand == WiFiBand.GHZ6 && (nChannel >= WiFiChannelsGHZ6.SET3.first.getChannel() && nChannel <= WiFiChannelsGHZ6.SET3.second.getChannel())) {
                setGraphVisible.add("7");
            }
            if (wiFiBand == WiFiBand.GHZ6 && (nChannel >= WiFiChannelsGHZ6.SET4.first.getChannel() && nChannel <= WiFiChannelsGHZ6.SET4.second.getChannel())) {
                setGraphVisible.add("8");
            }
            if (wiFiBand == WiFiBand.GHZ6 && (nChannel >= WiFiChannelsGHZ6.SET5.first.getChannel() && nChannel <= WiFiChannelsGHZ6.SET5.second.getChannel())) {
                setGraphVisible.add("9");
            }
            if (wiFiBand == WiFiBand.GHZ6 && (nChannel >= WiFiChannelsGHZ6.SET6.first.getChannel() && nChannel <= WiFiChannelsGHZ6.SET6.second.getChannel())) {
                setGraphVisible.add("10");
            }
            if (wiFiBand == WiFiBand.GHZ6 && (nChannel >= WiFiChannelsGHZ6.SET7.first.getChannel() && nChannel <= WiFiChannelsGHZ6.SET7.second.getChannel())) {
                setGraphVisible.add("11");
            }
        }
        return setGraphVisible;
    }

    /**
     * Starts a scan and calls scanFailure when the manager refuses the request; no results are
     * read here.
     */
    private void testWiFiScan() {

        boolean success = wifiManager.startScan();
        if (!success) {
            // scan failure handling
            scanFailure();
        }

    }

    /**
     * Each call starts a new thread, so overlapping calls run side by side; the lock on the cache
     * serialises their merge and transform steps.
     */
    private void performWiFiScan(boolean isManualUpdate) {
        PerformWiFiScanInThread performWiFiScanInThread = new PerformWiFiScanInThread(isManualUpdate);
        Thread mThread = new Thread(performWiFiScanInThread);
        mThread.start();
    }

    private class PerformWiFiScanInThread implements Runnable {
        private boolean mManualUpdate;

        public PerformWiFiScanInThread(boolean isManualUpdate) {
            mManualUpdate = isManualUpdate;
        }

        @Override
        public void run() {
            // Skips all work once the activity is finishing, so nothing is posted back to a
            // closing UI.
            if (!AppState.INSTANCE.getActivity().isFinishing()) {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                try {

                    List<ScanResult> scanResults = new ArrayList<>();
                    WifiInfo wifiInfo = null;
                    List<WifiConfiguration> configuredNetworks = null;

                    try {

                        // Without fine location permission this return leaves run entirely, with
                        // no cache update and no listener call for this scan.
                        if (ActivityCompat.checkSelfPermission(AppState.INSTANCE.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                            return;

                        // getScanResults is read whether or not startScan was accepted, so a
                        // refused request still yields the last results the system holds.
                        boolean success = wifiManager.startScan();
                        if (success) {
                            scanResults = wifiManager.getScanResults();
                        } else {
                            scanResults = wifiManager.getScanResults();
                            // scan failure handling
                        }

                        wifiInfo = wifiManager.getConnectionInfo();

                        configuredNetworks = wifiManager.getConfiguredNetworks();

                    } catch (Exception e) {
                    }

                    // An exception in the reads above leaves the later values at their defaults
                    // (empty results, null info or networks), and processing goes on with them.
                    // The lock keeps merging and transforming as one step when scan threads
                    // overlap.
                    synchronized (cache) {
                    cache.add(scanResults);

                    // Transforms what the cache returns after adding this scan, not the raw
                    // scanResults list.
                    final WiFiData scanWiFiData = transformer.transformToWiFiData(cache.getScanResults(), wifiInfo, configuredNetworks, periodicScanFake);
                    final HashSet<String> setResultsGraphVisible = setGraphVisible(scanWiFiData);
                    // Listeners run on the UI thread; wiFiData is assigned there first so
                    // UpdateClosure reads this scan's data, and graph listeners are told before
                    // update listeners.
                    AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            wiFiData = scanWiFiData;
                            IterableUtils.forEach(graphNotifiers, new GraphUpdateClosure(setResultsGraphVisible));
                            // Marks delivery so requestScan calls made by listeners are ignored;
                            // the finally clears it even if a listener throws.
                            deliveringScan = true;
                            try {
                                // Here this is the anonymous Runnable, so the name passed is that
                                // inner class's name, not Scanner's.
                                updateNotifiers(mManualUpdate, true, this.getClass().getName());
                            } finally {
                                deliveringScan = false;
                            }
                        }
                    });
                    }

                } catch (Exception e) {
                    AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                }
            }
        }
    }

    /**
     * Integer division: a level of -67 over period 1 gives -67, and over period 2 gives -33
     * (truncated toward zero); a period of 0 throws ArithmeticException.
     */
    private CacheResult getTempCacheResult(ScanResult scanResult, int level, int invisible, int period, Date timestamp) {
        int avg = level / period;
        return new CacheResult(scanResult, avg, invisible, timestamp);
    }

    /**
     * Must be called on a thread with a Looper, because new Handler() binds to the calling
     * thread's looper; the callback then runs on that thread.
     */
    public void performWiFiScanForSurveyRunnable(MarkerLayer.MovableMarkerClickCallback mMovableMarkerClickCallback) {

        if (AppState.INSTANCE.getActivity().isFinishing()) {
            return;
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            // These fields persist across reposts of this same Runnable, carrying the retry count,
            // dialog flags and scan outcome from one run to the next.
            List<ScanResult> scanResults = new ArrayList<>();
            List<CacheResult> tempMrCacheResult = new ArrayList<>();
            WifiInfo wifiInfo = null;
            List<WifiConfiguration> configuredNetworks = null;
            WiFiData tempWiFiData;
            // Counts seconds waited, adding 5 per refused scan; attempts stop once it reaches 120.
            int time = 0;
            boolean alwaysShowDialog = false;
            boolean alwaysShowDialogLocation = false;
            boolean okStatus = false;
            @Override
            public void run() {

                // Retry the scan until it succeeds, is interrupted or times out
                MapViewFragment mMapViewFragment = null;
                if (AppState.INSTANCE.getActivity().getMapViewFragment() != null) {
                    mMapViewFragment = AppState.INSTANCE.getActivity().getMapViewFragment();
                }
                // An interruption from the map fragment ends the retry loop at the next run, and
                // the callback then gets null.
                boolean interruptionStatus = mMapViewFragment != null ? mMapViewFragment.getInterruptionStatus() : false;
                // Retries while no scan has been accepted, at time 0, 5, ... 115: at most 24
                // refused requests, 5 s apart (about two minutes), before the callback gets null.
                if ((!okStatus && !interruptionStatus) && time<120) {
                    boolean success = wifiManager.startScan();
                    if (success) {
                        okStatus = true;

                        // Permission is checked only after the scan is accepted; without it the
                        // callback gets null and nothing is reposted.
                        if (ActivityCompat.checkSelfPermission(AppState.INSTANCE.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            mMovableMarkerClickCallback.setMarketClickResult(null);
                            return;
                        }

                        scanResults = wifiManager.getScanResults();

                        // Reposts after 10 ms so the next run takes the else branch and builds the
                        // result.
                        handler.postDelayed(this, 10);
                    } else {
                        time += 5;
                        if (AppState.INSTANCE.getActivity().getMapViewFragment() != null)
                            AppState.INSTANCE.getActivity().getMapViewFragment().getMapView2().updateScanTime(time);

                        // The first refusal shows a warning chosen by whether location is on; each
                        // kind of warning appears at most once per survey.
                        if (!AppState.INSTANCE.getActivity().checkLocationStatus()) {
                            if (!alwaysShowDialogLocation) {
                                alwaysShowDialogLocation = true;
                                AppState.INSTANCE.getActivity().showThrottlingWarning(false, false);
                            }
                        } else {
                            if (!alwaysShowDialog) {
                                alwaysShowDialog = true;
                                AppState.INSTANCE.getActivity().showThrottlingWarning(true, false);
                            }
                        }
                        handler.postDelayed(this, 5000);
                    }
                } else {
                    // Data is delivered only when a scan was accepted and no interruption came in
                    // between; a timeout or an interruption sends null.
                    if (!interruptionStatus && okStatus) {
                        wifiInfo = wifiManager.getConnectionInfo();

                        if (ActivityCompat.checkSelfPermission(AppState.INSTANCE.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            mMovableMarkerClickCallback.setMarketClickResult(null);
                            return;
                        }

                        configuredNetworks = wifiManager.getConfiguredNetworks();
                        for (ScanResult scanResult:scanResults) {
                            // Each result is wrapped with its raw level (period 1, so the average
                            // equals the level), marked visible and stamped now, bypassing the
                            // cache.
                            CacheResult tempCacheResult = getTempCacheResult(scanResult,scanResult.level,0,1, Calendar.getInstance().getTime());
                            tempMrCacheResult.add(tempCacheResult);
                        }
                        tempWiFiData = transformer.transformToWiFiData(tempMrCacheResult, wifiInfo,configuredNetworks, periodicScanFake);
                        mMovableMarkerClickCallback.setMarketClickResult(tempWiFiData);
                    } else {
                        mMovableMarkerClickCallback.setMarketClickResult(null);
                    }
                }
            }
        }, 10);
    }

    /**
     * Duplicates are allowed: a listener added twice is called twice per delivery, and unregister
     * removes one entry.
     */
    public void register(UpdateNotifier updateNotifier) {
        updateNotifiers.add(updateNotifier);
    }

    public void unregister(UpdateNotifier updateNotifier) {
        updateNotifiers.remove(updateNotifier);
    }

    public void registerGraph(GraphVisibleNotifier graphVisibleNotifier) {
        graphNotifiers.add(graphVisibleNotifier);
    }

    public void unregisterGraph(GraphVisibleNotifier graphVisibleNotifier) {
        graphNotifiers.remove(graphVisibleNotifier);
    }

    /**
     * Stops PeriodicScan only; update and requestScan still scan, since they check only discover
     * mode.
     */
    public void pause() {
        periodicScan.stop();
    }

    /**
     * Periodic scanning keeps running; only the flag given to the transformer changes.
     */
    public void fake_pause() {
        periodicScanFake = true;
    }

    public void fake_resume() {
        periodicScanFake = false;
    }

    public boolean isRunning() {
        return periodicScan.isRunning();
    }

    public void resume() {
        periodicScan.start();
    }

    PeriodicScan getPeriodicScan() {
        return periodicScan;
    }

    void setPeriodicScan(PeriodicScan periodicScan) {
        this.periodicScan = periodicScan;
    }

    private void setCache(Cache cache) {
        this.cache = cache;
    }

    void setTransformer(Transformer transformer) {
        this.transformer = transformer;
    }


    List<UpdateNotifier> getUpdateNotifiers() {
        return updateNotifiers;
    }

    /**
     * periodic carries the fromBackground argument of updateNotifiers; execute reads the scanner's
     * wiFiData at call time, not a copy taken when the closure was built.
     */
    private class UpdateClosure implements Closure<UpdateNotifier> {

        private boolean manualUpdate;
        private boolean periodic;
        boolean mFromGraphManual;
        private String mFrom;

        UpdateClosure(boolean manualUpdate, boolean periodic, String mFrom, boolean mFromGraphManual) {
            this.manualUpdate = manualUpdate;
            this.periodic = periodic;
            this.mFrom = mFrom;
            this.mFromGraphManual = mFromGraphManual;
        }

        public void execute(UpdateNotifier updateNotifier) {
            updateNotifier.update(wiFiData, manualUpdate, periodic, mFrom, mFromGraphManual);
        }

    }

    /**
     * The same set instance is handed to every graph listener.
     */
    private class GraphUpdateClosure implements Closure<GraphVisibleNotifier> {
        private HashSet<String> graphSet;

        GraphUpdateClosure(HashSet<String> graphSet) {
            this.graphSet = graphSet;
        }

        @Override
        public void execute(GraphVisibleNotifier graphVisibleNotifier) {
            graphVisibleNotifier.update(graphSet);
        }
    }

}
