package com.lansatec.netspot.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.MainActivity;
import com.lansatec.netspot.menu.discover.DiscoverMainFragment;
import com.lansatec.netspot.wifi.band.WiFiBand;
import com.lansatec.netspot.wifi.band.WiFiWidth;
import com.lansatec.netspot.wifi.model.Security;
import com.lansatec.netspot.wifi.model.SortBy;
import com.lansatec.netspot.wifi.model.WiFiAdditional;
import com.lansatec.netspot.wifi.model.WiFiData;
import com.lansatec.netspot.wifi.model.WiFiDetail;
import com.lansatec.netspot.wifi.model.WiFiSignal;
import com.lansatec.netspot.wifi.model.WiFiConnection;
import com.lansatec.netspot.wifi.predicate.FilterPredicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

/**
 * The Wi-Fi scan model and the Discover screen fed by Robolectric's WifiManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DiscoverTest {

    static ScanResult scanResult(String ssid, String bssid, int frequency, int level, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.frequency = frequency;
        result.level = level;
        result.capabilities = capabilities;
        return result;
    }

    static WiFiDetail detail(String ssid, String bssid, int frequency, int level, String capabilities) {
        return new WiFiDetail(ssid, bssid, capabilities, new WiFiSignal(frequency, 0, WiFiWidth.MHZ_20, level),
                WiFiAdditional.EMPTY, new Date(), false);
    }

    @Test
    public void signalGivesBandChannelAndSecurity() {
        WiFiDetail home = detail("home", "00:11:22:33:44:55", 2437, -50, "[WPA2-PSK-CCMP][ESS]");
        assertEquals(WiFiBand.GHZ2, home.getWiFiSignal().getWiFiBand());
        assertEquals(6, home.getWiFiSignal().getPrimaryWiFiChannel().getChannel());
        assertEquals(Security.WPA2, home.getSecurity());
        WiFiDetail office = detail("office", "66:77:88:99:aa:bb", 5180, -70, "[ESS]");
        assertEquals(WiFiBand.GHZ5, office.getWiFiSignal().getWiFiBand());
        assertEquals(36, office.getWiFiSignal().getPrimaryWiFiChannel().getChannel());
        assertEquals(Security.NONE, office.getSecurity());
        assertEquals(WiFiBand.GHZ6, detail("six", "01:02:03:04:05:06", 5955, -60, "[SAE]").getWiFiSignal().getWiFiBand());
    }

    @Test
    public void filterAndSortFollowTheSettings() {
        Robolectric.buildActivity(MainActivity.class).setup();
        WiFiDetail strong = detail("b-net", "00:00:00:00:00:01", 2412, -40, "[WPA2-PSK-CCMP]");
        WiFiDetail weak = detail("a-net", "00:00:00:00:00:02", 5180, -80, "[ESS]");
        WiFiData wiFiData = new WiFiData(Arrays.asList(weak, strong), WiFiConnection.EMPTY);

        AppState.INSTANCE.getSettings().saveSortOrder(SortBy.STRENGTH);
        List<WiFiDetail> all = wiFiData.getWiFiDetails(FilterPredicate.makeAccessPointsPredicate(AppState.INSTANCE.getSettings()), AppState.INSTANCE.getSettings().getSortBy());
        assertEquals(Arrays.asList(strong, weak), all);

        AppState.INSTANCE.getPresenter().getBandFilter().toggle(WiFiBand.GHZ5);
        AppState.INSTANCE.getPresenter().applyFilters();
        assertTrue(AppState.INSTANCE.getPresenter().isActive());
        assertEquals(EnumSet.of(WiFiBand.GHZ2, WiFiBand.GHZ6), AppState.INSTANCE.getSettings().getBandFilter());
        List<WiFiDetail> filtered = wiFiData.getWiFiDetails(FilterPredicate.makeAccessPointsPredicate(AppState.INSTANCE.getSettings()), SortBy.SSID);
        assertEquals(Arrays.asList(strong), filtered);
    }

    @Test
    public void discoverScreenScansOnlyWhileShown() {
        WifiManager wifiManager = (WifiManager) ApplicationProvider.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        Shadows.shadowOf(wifiManager).setScanResults(Arrays.asList(
                scanResult("home", "00:11:22:33:44:55", 2437, -50, "[WPA2-PSK-CCMP][ESS]")));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(activity.isDiscoverNowRunning());
        activity.showDiscoverFragment();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getDiscoverFragment() instanceof DiscoverMainFragment);
        assertTrue(activity.isDiscoverNowRunning());
        assertTrue(activity.isAllSwipeFinished());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
