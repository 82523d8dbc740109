/*
 * Robolectric tests that load fixed scan results into the shadow WifiManager and check what the
 * app's screens make of them: the Discover list and its filters, the details dialog, the channel
 * graph, the best-channels rating, the time graph and the CSV export. Most tests start through
 * discoverWithScan, which grants location, loads the scan, starts the activity through TestStart,
 * shows Discover and polls until the list holds every network. rowsAfterRefresh and scanUntil then
 * poll the main looper in bounded 20 ms steps for later changes. App state sits in the
 * AppState.INSTANCE singleton, so the filter test undoes its filters before it ends, and one
 * export test clears FileProvider's static cache around its run.
 */
package com.lansatec.netspot.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.MainActivity;
import com.lansatec.netspot.TestStart;
import com.lansatec.netspot.menu.discover.DiscoverMainFragment;
import com.lansatec.netspot.wifi.band.WiFiBand;
import com.lansatec.netspot.wifi.band.WiFiWidth;
import com.lansatec.netspot.wifi.model.WiFiAdditional;
import com.lansatec.netspot.wifi.model.WiFiDetail;
import com.lansatec.netspot.wifi.model.WiFiSignal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Date;
import java.util.List;

/**
 * The Wi-Fi scan model and the Discover screen fed by Robolectric's WifiManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DiscoverTest {

    /**
     * Builds a ScanResult by setting its public fields directly, the form that setScanResults
     * loads into the shadow WifiManager; capabilities is the bracketed flags string that the
     * security labels and the CSV rows are checked against.
     */
    static ScanResult scanResult(String ssid, String bssid, int frequency, int level, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.frequency = frequency;
        result.level = level;
        result.capabilities = capabilities;
        return result;
    }

    /**
     * Builds the model straight from the values, without any scan, using a 20 MHz width, empty
     * additional data, the current time and the false flag; tests use it to feed the analyzer and
     * graph classes directly.
     */
    static WiFiDetail detail(String ssid, String bssid, int frequency, int level, String capabilities) {
        return new WiFiDetail(ssid, bssid, capabilities, new WiFiSignal(frequency, 0, WiFiWidth.MHZ_20, level),
                WiFiAdditional.EMPTY, new Date(), false);
    }

    /** Rows of the Discover list once it holds the expected count (waits a bounded time for the refresh). */
    static int rowsAfterRefresh(MainActivity activity, int expected) throws InterruptedException {
        // The adapter belongs to the access-point list inside the Discover fragment; the cast
        // fails if Discover is not the fragment currently shown.
        ui.accesspoint.AccessPointListAdapter adapter = ((DiscoverMainFragment) activity.getDiscoverFragment()).getAccessPointsFragment().getAdapter();
        // Polls at most 250 times at 20 ms, about five seconds, and idles the main looper each
        // round so posted list updates run; it stops early once the count matches.
        for (int i = 0; i < 250 && adapter.getGroupCount() != expected; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Returns the count even when the wait ran out, so the caller's assertEquals reports the
        // real count instead of a bare timeout.
        return adapter.getGroupCount();
    }

    /** Opens a filter button's dialog, taps the named toggles and Ok. */
    static void tickInDialog(MainActivity activity, int button, int... toggles) {
        // The click opens the dialog through the main looper, so the looper is idled before the
        // latest dialog is fetched.
        activity.getDiscoverFragment().getView().findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        for (int toggle : toggles) {
            // Fails here if the dialog hides a toggle the caller asked to tap.
            assertTrue(dialog.findViewById(toggle).isShown());
            dialog.findViewById(toggle).performClick();
        }
        // Ok applies the ticks; idling afterwards lets the resulting refresh be posted before the
        // caller polls.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void filtersNarrowTheListThroughTheScreen() throws Exception {
        // Seven networks across bands and security: 2412, 2437 and 2462 MHz are 2.4 GHz, 5180 and
        // 5200 are 5 GHz, 5955 is 6 GHz, and far sits at -95 dBm, far below the others.
        MainActivity activity = discoverWithScan(
                scanResult("home", "00:11:22:33:44:01", 2412, -45, "[WPA2-PSK-CCMP][ESS]"),
                scanResult("shop", "00:11:22:33:44:02", 2437, -50, "[WPA2-PSK-CCMP][ESS]"),
                scanResult("office", "00:11:22:33:44:03", 5180, -50, "[WPA2-PSK-CCMP][ESS]"),
                scanResult("cafe", "00:11:22:33:44:04", 5200, -50, "[ESS]"),
                scanResult("guest", "00:11:22:33:44:05", 2462, -50, "[WPA-PSK-TKIP][ESS]"),
                scanResult("lab", "00:11:22:33:44:06", 5955, -50, "[SAE]"),
                scanResult("far", "00:11:22:33:44:07", 2412, -95, "[ESS]"));
        assertEquals(7, rowsAfterRefresh(activity, 7));
        android.view.View screen = activity.getDiscoverFragment().getView();
        android.view.View row = screen.findViewById(com.lansatec.netspot.R.id.discover_filters);
        // The filter row stays hidden until filter mode is entered.
        assertFalse(row.isShown());

        // Security starts with every type ticked, so tapping WPA2 unticks it. home, shop and
        // office drop, leaving cafe, guest, lab and far, 4 rows, and the button then lists the
        // types still ticked.
        tickInDialog(activity, com.lansatec.netspot.R.id.buttonSecurity, com.lansatec.netspot.R.id.security_wpa2);
        assertEquals(4, rowsAfterRefresh(activity, 4));
        assertEquals("NONE WPS WEP WPA WPA3", ((android.widget.Button) screen.findViewById(com.lansatec.netspot.R.id.buttonSecurity)).getText().toString());
        // Unticking 5 GHz drops cafe at 5200 MHz (office is already gone), leaving guest, lab and
        // far, 3 rows; the label names the two bands still ticked.
        tickInDialog(activity, com.lansatec.netspot.R.id.buttonBands, com.lansatec.netspot.R.id.band_5ghz);
        assertEquals(3, rowsAfterRefresh(activity, 3));
        assertEquals("2.4 GHz 6 GHz", ((android.widget.Button) screen.findViewById(com.lansatec.netspot.R.id.buttonBands)).getText().toString());

        // filter mode: the strength toggles and the search box in the row under the buttons
        Shadows.shadowOf(activity).clickMenuItem(com.lansatec.netspot.R.id.filter_icon);
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getFilterMode());
        assertTrue(row.isShown());
        // mode_zero is one of the strength toggles; saving leaves filter mode and hides the row
        // again, and the list falls from 3 rows to 2, with guest still among them as the search
        // below shows.
        screen.findViewById(com.lansatec.netspot.R.id.mode_zero).performClick();
        Shadows.shadowOf(activity).clickMenuItem(com.lansatec.netspot.R.id.filter_save_icon);
        ShadowLooper.idleMainLooper();
        assertFalse(row.isShown());
        assertEquals(2, rowsAfterRefresh(activity, 2));
        // Constant states are compared because getDrawable returns a new Drawable on each call, so
        // comparing the objects themselves would always fail.
        assertTrue(activity.getToolbarMain().getMenu().findItem(com.lansatec.netspot.R.id.filter_icon).getIcon().getConstantState()
                == activity.getDrawable(com.lansatec.netspot.R.drawable.filter).getConstantState());

        Shadows.shadowOf(activity).clickMenuItem(com.lansatec.netspot.R.id.filter_icon);
        ShadowLooper.idleMainLooper();
        android.widget.SearchView search = screen.findViewById(com.lansatec.netspot.R.id.filter_search);
        // setQuery with submit true fires the query listener; "gue" matches only guest among the
        // two rows left.
        search.setQuery("gue", true);
        assertEquals(1, rowsAfterRefresh(activity, 1));
        assertEquals("guest", ((WiFiDetail) ((DiscoverMainFragment) activity.getDiscoverFragment()).getAccessPointsFragment().getAdapter().getGroup(0)).getSSID());

        // cleared, every row is back
        search.setQuery("", true);
        // Each filter is undone by repeating its step, because every tap flips its toggle:
        // mode_zero is clicked again and saved, then WPA2 and 5 GHz are tapped again.
        screen.findViewById(com.lansatec.netspot.R.id.mode_zero).performClick();
        Shadows.shadowOf(activity).clickMenuItem(com.lansatec.netspot.R.id.filter_save_icon);
        tickInDialog(activity, com.lansatec.netspot.R.id.buttonSecurity, com.lansatec.netspot.R.id.security_wpa2);
        tickInDialog(activity, com.lansatec.netspot.R.id.buttonBands, com.lansatec.netspot.R.id.band_5ghz);
        assertEquals(7, rowsAfterRefresh(activity, 7));
        // With every filter back at its start, the presenter reports itself inactive and the bands
        // button shows its plain label instead of a band list; AppState carries over to later
        // tests.
        assertFalse(AppState.INSTANCE.getPresenter().isActive());
        assertEquals(activity.getString(com.lansatec.netspot.R.string.filter_button_bands), ((android.widget.Button) screen.findViewById(com.lansatec.netspot.R.id.buttonBands)).getText().toString());
    }

    @Test
    public void discoverScreenScansOnlyWhileShown() throws Exception {
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        Shadows.shadowOf(wifiManager).setScanResults(Arrays.asList(
                scanResult("home", "00:11:22:33:44:55", 2437, -50, "[WPA2-PSK-CCMP][ESS]")));
        MainActivity activity = TestStart.start();
        // Scanning must be off before Discover is shown and on once it is; the last idle drains
        // whatever showing it posted.
        assertFalse(activity.isDiscoverNowRunning());
        activity.showDiscoverFragment();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getDiscoverFragment() instanceof DiscoverMainFragment);
        assertTrue(activity.isDiscoverNowRunning());
        assertTrue(activity.isAllSwipeFinished());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * home and shop share channel 1 at 2412 MHz, while office is alone on 5 GHz channel 36 at 5180
     * MHz; at -45, -50 and -70 dBm, home is the strongest and is expected as the list's first
     * group.
     */
    static final ScanResult[] THREE = {
            scanResult("home", "00:11:22:33:44:01", 2412, -45, "[WPA2-PSK-CCMP][ESS]"),
            scanResult("shop", "00:11:22:33:44:02", 2412, -50, "[WPA2-PSK-CCMP][ESS]"),
            scanResult("office", "00:11:22:33:44:03", 5180, -70, "[WPA2-PSK-CCMP][ESS]")};

    /**
     * Opens Discover with the scan results on the shadow and waits for a scan to reach the list.
     */
    static MainActivity discoverWithScan(ScanResult... results) throws InterruptedException {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Fine location is granted before the activity starts, so the app has it from launch.
        Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        Shadows.shadowOf(wifiManager).setScanResults(Arrays.asList(results));
        MainActivity activity = TestStart.start();
        activity.showDiscoverFragment();
        ShadowLooper.idleMainLooper();
        // Requests an update from the shared Wi-Fi controller so the loaded results reach the
        // list.
        AppState.INSTANCE.getWifiController().update(true, "test");
        ui.accesspoint.AccessPointListAdapter adapter = ((DiscoverMainFragment) activity.getDiscoverFragment()).getAccessPointsFragment().getAdapter();
        // Waits up to 500 rounds of 20 ms, about ten seconds, until the list holds at least one
        // row per result; it returns either way and leaves the count to the caller's assertions.
        for (int i = 0; i < 500 && adapter.getGroupCount() < results.length; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return activity;
    }

    @Test
    public void discoverListShowsEveryNetworkOfTheScan() throws Exception {
        MainActivity activity = discoverWithScan(THREE);
        ui.accesspoint.AccessPointListAdapter adapter = ((DiscoverMainFragment) activity.getDiscoverFragment()).getAccessPointsFragment().getAdapter();
        // Three results give three groups, one per BSSID.
        assertEquals(3, adapter.getGroupCount());
        assertEquals("home", ((WiFiDetail) adapter.getGroup(0)).getSSID());
    }

    @Test
    public void listUpdatesLeaveTheUiThreadsPriority() throws Exception {
        // Reads the UI thread's priority before and after a full scan-to-list round; an update
        // that changed it without restoring it shows up as a mismatch.
        int priority = android.os.Process.getThreadPriority(android.os.Process.myTid());
        discoverWithScan(THREE);
        assertEquals(priority, android.os.Process.getThreadPriority(android.os.Process.myTid()));
    }

    @Test
    public void wifiOffAsksToSwitchItOn() throws Exception {
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // With Wi-Fi off on the shadow, showing Discover is expected to raise the switch-on
        // dialog.
        wifiManager.setWifiEnabled(false);
        MainActivity activity = TestStart.start();
        activity.showDiscoverFragment();
        ShadowLooper.idleMainLooper();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(com.lansatec.netspot.R.string.wifi_on_query),
                ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // yes opens the system's Wi-Fi panel (an app can't switch Wi-Fi itself since Android 10)
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The shadow records the started intent without launching anything, so its action can be
        // read back.
        assertEquals(android.provider.Settings.Panel.ACTION_WIFI, Shadows.shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void bestChannelAvoidsTheBusyOne() throws Exception {
        TestStart.start();
        // Both networks sit on 2412 MHz, channel 1, and reach the analyzer as models rather than
        // scan results.
        app.wifi.channels.ChannelAnalyzer analyzer = new app.wifi.channels.ChannelAnalyzer();
        analyzer.setScanResults(Arrays.asList(
                detail("home", "00:11:22:33:44:01", 2412, -45, "[WPA2-PSK-CCMP]"),
                detail("shop", "10:11:22:33:44:02", 2412, -50, "[WPA2-PSK-CCMP]")));
        // Counts cover the US 2.4 GHz channel set. The test takes the first entry as the best
        // channel and expects it above 3, clear of the busy channel 1 and its two nearest
        // neighbours.
        List<?> counts = analyzer.getChannelCounts(WiFiBand.GHZ2.getWiFiChannels().getAvailableChannels("US"));
        int best = ((app.wifi.channels.ChannelCount) counts.get(0)).getChannel().getChannel();
        assertTrue(best > 3);
        // Both networks count toward channel 1.
        assertEquals(2, analyzer.countNetworks(WiFiBand.GHZ2.getWiFiChannels().getWiFiChannelByChannel(1)));
    }

    @Test
    public void timeGraphHoldsOneSeriesPerNetwork() throws Exception {
        MainActivity activity = TestStart.start();
        com.lansatec.netspot.wifi.graphutils.GraphViewWrapper graph = new com.lansatec.netspot.wifi.graphutils.GraphViewWrapper(
                new com.lansatec.netspot.wifi.graphutils.GraphBuilder(activity, 21, 0).withLegend(true).build().getGraph(), true);
        List<WiFiDetail> seen = new ArrayList<>();
        for (ScanResult r : THREE) {
            WiFiDetail d = detail(r.SSID, r.BSSID, r.frequency, r.level, r.capabilities);
            seen.add(d);
            // Each network gets one series holding a single point at its level; the false flag and
            // the activity's selection are passed along unchanged.
            graph.addSeries(d, new app.graph.ColoredSeries(new com.jjoe64.graphview.series.DataPoint[]{
                    new com.jjoe64.graphview.series.DataPoint(0, r.level)}, new Date(), 0), false, activity.getChannelSelectedAccessPoints());
        }
        // Three distinct networks give three series, one each.
        assertEquals(3, graph.getGraphView().getSeries().size());
        // Given home and shop, filterSeries is expected to return only office, the one network
        // outside the set passed in.
        assertEquals(new HashSet<>(seen.subList(2, 3)), graph.filterSeries(new HashSet<>(seen.subList(0, 2))));
    }

    /** Every GraphView under the view, depth first. */
    static void graphViews(android.view.View view, List<com.jjoe64.graphview.GraphView> found) {
        // Stops at a GraphView without looking inside it and walks other view groups child by
        // child, so found keeps depth-first tree order.
        if (view instanceof com.jjoe64.graphview.GraphView) {
            found.add((com.jjoe64.graphview.GraphView) view);
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                graphViews(((android.view.ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** Series drawn on the graph shown on the channel graph's 2.4 GHz page. */
    static int seriesCount(com.lansatec.netspot.wifi.channelgraph.ChannelGraphFragment channelGraph) {
        List<com.jjoe64.graphview.GraphView> graphs = new ArrayList<>();
        // Pages whose view is not created yet are skipped; a page counts only when its graphName
        // text equals the 2.4 GHz title string.
        for (androidx.fragment.app.Fragment page : channelGraph.getChildFragmentManager().getFragments()) {
            android.widget.TextView name = page.getView() == null ? null : page.getView().findViewById(com.lansatec.netspot.R.id.graphName);
            if (name != null && name.getText().toString().equals(page.getString(com.lansatec.netspot.R.string.graph_name_24))) {
                graphViews(page.getView(), graphs);
            }
        }
        // the page's flipper shows its first graph
        return graphs.isEmpty() ? 0 : graphs.get(0).getSeries().size();
    }

    /** Asks for scans until the condition holds (bounded). */
    static void scanUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Each of up to 500 rounds checks the condition first and only then requests an update,
        // sleeps 20 ms and idles the looper, so a condition already true costs no scan. It returns
        // quietly on timeout and leaves the check to the caller.
        for (int i = 0; i < 500 && !done.call(); i++) {
            AppState.INSTANCE.getWifiController().update(true, "test");
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void rowOpensTheNetworkDetailsDialog() throws Exception {
        MainActivity activity = discoverWithScan(THREE);
        ui.accesspoint.AccessPointListAdapter adapter = ((DiscoverMainFragment) activity.getDiscoverFragment()).getAccessPointsFragment().getAdapter();
        // Builds the first group row straight from the adapter into a throwaway parent, without
        // needing the list to be laid out.
        android.view.View row = adapter.getGroupView(0, false, null, new android.widget.FrameLayout(activity));
        // Clicking this view must open the details dialog, which shows home's name and a text
        // starting with its BSSID; clicking the last view closes it again.
        row.findViewById(2131299420).performClick();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("home", ((android.widget.TextView) dialog.findViewById(2131298456)).getText().toString());
        assertTrue(((android.widget.TextView) dialog.findViewById(2131298463)).getText().toString().startsWith("00:11:22:33:44:01"));
        dialog.findViewById(2131300253).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void channelGraphHoldsTheNetworksSeriesAndSelectsAll() throws Exception {
        MainActivity activity = discoverWithScan(THREE);
        final com.lansatec.netspot.wifi.channelgraph.ChannelGraphFragment graph = activity.getGraphFragment();
        // the 2.4 GHz tab draws the two networks on channel 1, each selected on the first scan
        scanUntil(() -> seriesCount(graph) >= 2);
        // Exactly two, because office is on 5 GHz and stays off the 2.4 GHz page.
        assertEquals(2, seriesCount(graph));
        // Unselecting every access point removes all series from the page.
        graph.UnselectAllAP();
        ShadowLooper.idleMainLooper();
        assertEquals(0, seriesCount(graph));
        android.widget.CheckBox selectAll = graph.getRootView().findViewById(com.lansatec.netspot.R.id.checkBoxSelection);
        // The box is pressed before the click, as a real touch would leave it, and the click then
        // selects every access point again.
        selectAll.setPressed(true);
        selectAll.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, seriesCount(graph));
        List<String> selected = new ArrayList<>();
        // Both channel-1 BSSIDs must be in the checked set; containsAll lets other entries appear
        // as well.
        for (com.lansatec.netspot.wifi.channelgraph.ChannelSelectedAccessPoints.SelectedAccessPoints ap : graph.getChannelSelectedAccessPoints().getCheckedBSSID()) {
            selected.add(ap.getBSSID());
        }
        assertTrue(selected.containsAll(Arrays.asList("00:11:22:33:44:01", "00:11:22:33:44:02")));
    }

    @Test
    public void channelGraphPageHoldsEachGraphOnce() throws Exception {
        MainActivity activity = discoverWithScan(THREE);
        com.lansatec.netspot.wifi.channelgraph.ChannelGraphFragment channelGraph = activity.getGraphFragment();
        List<com.jjoe64.graphview.GraphView> graphs = new ArrayList<>();
        for (androidx.fragment.app.Fragment page : channelGraph.getChildFragmentManager().getFragments()) {
            android.widget.TextView name = page.getView() == null ? null : page.getView().findViewById(com.lansatec.netspot.R.id.graphName);
            if (name != null && name.getText().toString().equals(page.getString(com.lansatec.netspot.R.string.graph_name_24))) {
                graphViews(page.getView(), graphs);
            }
        }
        // One graph per 2.4 GHz channel pair; a page that added its graphs twice would give a
        // larger count.
        assertEquals(WiFiBand.GHZ2.getWiFiChannels().getWiFiChannelPairs().size(), graphs.size());
    }

    @Test
    public void bestChannelsScreenRatesTheBusyChannelLower() throws Exception {
        MainActivity activity = discoverWithScan(THREE);
        activity.showBestChannelsFragment();
        ShadowLooper.idleMainLooper();
        android.view.View root = ((app.wifi.channels.BestChannelsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("bestChannelsFragment")).getRootView();
        String best = ((android.widget.TextView) root.findViewById(2131299372)).getText().toString();
        assertFalse(best.isEmpty());
        // The best channel shown must not be channel 1, where home and shop sit.
        assertFalse("1".equals(best));
        android.widget.ListAdapter channels = ((android.widget.ListView) root.findViewById(2131299369)).getAdapter();
        String busy = null;
        String quiet = null;
        // Each row is built from the adapter so its level text can be read; busy keeps channel 1's
        // level text and quiet keeps the best channel's.
        for (int i = 0; i < channels.getCount(); i++) {
            int channel = ((com.lansatec.netspot.wifi.band.WiFiChannel) channels.getItem(i)).getChannel();
            android.view.View row = channels.getView(i, null, new android.widget.FrameLayout(activity));
            String level = ((android.widget.TextView) row.findViewById(2131299361)).getText().toString();
            if (channel == 1) busy = level;
            if (String.valueOf(channel).equals(best)) quiet = level;
        }
        // Channel 1, holding two networks, is rated with ZERO's text, and the best channel with
        // FOUR's.
        assertEquals(activity.getString(com.lansatec.netspot.wifi.model.Strength.ZERO.getTextResourceForBestChannels()), busy);
        assertEquals(activity.getString(com.lansatec.netspot.wifi.model.Strength.FOUR.getTextResourceForBestChannels()), quiet);
    }

    @Test
    public void csvExportHoldsTheNetworksAndIsSharedThroughTheFileProvider() throws Exception {
        MainActivity activity = discoverWithScan(THREE);
        activity.showDiscoverExportFragment();
        ShadowLooper.idleMainLooper();
        final android.view.View root = activity.getSupportFragmentManager().findFragmentByTag("discoverExportFragment").getView();
        final android.widget.ListView list = root.findViewById(com.lansatec.netspot.R.id.accessPointsViewForGraph);
        // The export list fills from scans, so scans are requested until all three networks
        // appear.
        scanUntil(() -> list.getAdapter().getCount() >= 3);
        android.widget.ListAdapter adapter = list.getAdapter();
        assertEquals(3, adapter.getCount());
        for (int i = 0; i < adapter.getCount(); i++) {
            // Ticking each row's chk box selects all three; clicking button5 then writes the files
            // and starts the share.
            adapter.getView(i, null, list).findViewById(com.lansatec.netspot.R.id.chk).performClick();
        }
        root.findViewById(com.lansatec.netspot.R.id.button5).performClick();

        // The started intent is a chooser, and the real share travels inside it as EXTRA_INTENT.
        android.content.Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        android.content.Intent share = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals(android.content.Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<android.net.Uri> uris = share.getParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM);
        assertEquals(3, uris.size());
        // Each file must be shared as a content URI under the app's file provider authority, not
        // as a file path.
        for (android.net.Uri uri : uris) {
            assertEquals("content", uri.getScheme());
            assertEquals("com.lansatec.netspotapp.fileprovider", uri.getAuthority());
        }
        // one file a network; under the caption each of its rows (one a sighting) holds that network's level, channel and frequency
        for (String[] network : new String[][]{{"home (00-11-22-33-44-01)", "-45dBm, 1, 2412MHz"},
                {"shop (00-11-22-33-44-02)", "-50dBm, 1, 2412MHz"}, {"office (00-11-22-33-44-03)", "-70dBm, 36, 5180MHz"}}) {
            // A file name is the SSID plus the BSSID with colons turned to dashes: home and
            // 00:11:22:33:44:01 give "home (00-11-22-33-44-01).csv", in the external files folder.
            // The channel comes from the frequency: 2412 MHz gives 1 and 5180 MHz gives 36.
            List<String> rows = java.nio.file.Files.readAllLines(
                    new java.io.File(activity.getExternalFilesDir(null), network[0] + ".csv").toPath());
            assertTrue(rows.size() > 1);
            assertEquals("Time, Signal, Channel, Frequency, Security", rows.get(0));
            for (String row : rows.subList(1, rows.size())) {
                // Only the tail of a row is checked, the leading time is not; the row itself is
                // the failure message.
                assertTrue(row, row.endsWith(", " + network[1] + ", [WPA2-PSK-CCMP][ESS]"));
            }
        }
    }

    @Test
    public void clearingTheSearchShowsEveryNetworkAgain() throws Exception {
        MainActivity activity = discoverWithScan(THREE);
        Shadows.shadowOf(activity).clickMenuItem(com.lansatec.netspot.R.id.filter_icon);
        ShadowLooper.idleMainLooper();
        android.widget.SearchView search = activity.getDiscoverFragment().getView().findViewById(com.lansatec.netspot.R.id.filter_search);
        // "off" matches only office.
        search.setQuery("off", true);
        assertEquals(1, rowsAfterRefresh(activity, 1));
        search.setQuery("", true);
        // An empty query brings all three back.
        assertEquals(3, rowsAfterRefresh(activity, 3));
    }

    @Test
    public void exportTicksAHiddenNetwork() throws Exception {
        // A fourth network with an empty SSID, on 2437 MHz, joins the three fixture networks.
        MainActivity activity = discoverWithScan(THREE[0], THREE[1], THREE[2],
                scanResult("", "00:11:22:33:44:09", 2437, -60, "[WPA2-PSK-CCMP][ESS]"));
        activity.showDiscoverExportFragment();
        ShadowLooper.idleMainLooper();
        final android.view.View root = activity.getSupportFragmentManager().findFragmentByTag("discoverExportFragment").getView();
        final android.widget.ListView list = root.findViewById(com.lansatec.netspot.R.id.accessPointsViewForGraph);
        scanUntil(() -> list.getAdapter().getCount() >= 4);
        android.widget.ListAdapter adapter = list.getAdapter();
        assertEquals(4, adapter.getCount());
        for (int i = 0; i < adapter.getCount(); i++) {
            // Ticks every row's box, the hidden network's included.
            adapter.getView(i, null, list).findViewById(com.lansatec.netspot.R.id.chk).performClick();
        }
        // each row, the hidden one too, is drawn ticked again from the selection
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing null as the convert view builds a new row, so the check state cannot be left
            // over from the view clicked above.
            assertTrue(((android.widget.CheckBox) adapter.getView(i, null, list).findViewById(com.lansatec.netspot.R.id.chk)).isChecked());
        }
    }

    @Test
    public void csvExportOfOneOfTwoSameNamedNetworksHoldsOnlyItsSightings() throws Exception {
        // FileProvider keeps the folders of the first case in this JVM that shared a file: forget
        // them, before and after, for the other export case
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        try {
            // Two networks both named home, told apart by BSSID: 2412 MHz is channel 1 at -45 dBm
            // and 2462 MHz is channel 11 at -60 dBm.
            MainActivity activity = discoverWithScan(THREE[0], scanResult("home", "00:11:22:33:44:09", 2462, -60, "[WPA2-PSK-CCMP][ESS]"));
            activity.showDiscoverExportFragment();
            ShadowLooper.idleMainLooper();
            final android.view.View root = activity.getSupportFragmentManager().findFragmentByTag("discoverExportFragment").getView();
            final android.widget.ListView list = root.findViewById(com.lansatec.netspot.R.id.accessPointsViewForGraph);
            scanUntil(() -> list.getAdapter().getCount() >= 2);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Rows are matched by BSSID because the names are equal; only the :01 row is
                // ticked.
                if (((WiFiDetail) list.getAdapter().getItem(i)).getBSSID().equals("00:11:22:33:44:01")) {
                    list.getAdapter().getView(i, null, list).findViewById(com.lansatec.netspot.R.id.chk).performClick();
                }
            }
            root.findViewById(com.lansatec.netspot.R.id.button5).performClick();
            String file = java.nio.file.Files.readString(
                    new java.io.File(activity.getExternalFilesDir(null), "home (00-11-22-33-44-01).csv").toPath());
            // The file must hold the -45 dBm sightings and none at -60 dBm, which belong to the
            // other home.
            assertTrue(file, file.contains(", -45dBm, 1, 2412MHz"));
            assertFalse(file, file.contains("-60dBm"));
        } finally {
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        }
    }

    /**
     * The screen qualifier gives a tall phone-sized screen, so all three rows fit and are laid out
     * as children of the list.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void rowsAndDetailsShowEachNetworksSecurity() throws Exception {
        MainActivity activity = discoverWithScan(
                scanResult("open", "00:11:22:33:44:01", 2412, -45, "[ESS]"),
                scanResult("old", "00:11:22:33:44:02", 2437, -50, "[WEP][ESS]"),
                scanResult("home", "00:11:22:33:44:03", 2462, -55, "[WPA2-PSK-CCMP][ESS]"));
        // Expected label per SSID: [ESS] alone maps to none, [WEP] to WEP, and the WPA2 flags to
        // WPA2.
        java.util.Map<String, String> expected = new java.util.HashMap<>();
        expected.put("open", activity.getString(com.lansatec.netspot.R.string.security_none));
        expected.put("old", activity.getString(com.lansatec.netspot.R.string.security_wep));
        expected.put("home", activity.getString(com.lansatec.netspot.R.string.security_wpa2));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500)); // laid out
        android.widget.ExpandableListView list = ((DiscoverMainFragment) activity.getDiscoverFragment()).getAccessPointsFragment()
                .getView().findViewById(2131299536);
        int seen = 0;
        // Only rows the list has laid out are children; seen counts them, so the final check
        // proves that all three were visited.
        for (int i = 0; i < list.getChildCount(); i++) {
            android.view.View row = list.getChildAt(i);
            String ssid = ((android.widget.TextView) row.findViewById(2131298456)).getText().toString();
            android.widget.TextView security = row.findViewById(2131299831);
            assertTrue(security.isShown());
            // The SSID serves as the failure message, naming the row whose label differs.
            assertEquals(ssid, expected.get(ssid), security.getText().toString());
            // the row's details dialog says the same
            row.findViewById(2131299420).performClick();
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            // The dialog must show the same security text as its row, and it is closed before the
            // next row is checked.
            assertEquals(expected.get(ssid), ((android.widget.TextView) dialog.findViewById(2131299831)).getText().toString());
            dialog.findViewById(2131300253).performClick();
            seen++;
        }
        assertEquals(3, seen);
    }
}
