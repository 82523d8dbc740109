package com.lansatec.netspot.menu.mapview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lansatec.netspot.menu.mapview.components.MovableMarker;
import com.lansatec.netspot.wifi.model.Security;
import com.lansatec.predictive.Router;
import com.lansatec.predictive.RouterInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rules the map markers rest on: a planner router seen as the map marker's Router (group state
 * included, which MarkersModeExtended picks the icon by), and the security labels a measured
 * network is stored with.
 */
@RunWith(RobolectricTestRunner.class)
public class MapMarkerRulesTest {

    @Test
    public void routerOfAPlannerRouterKeepsIdBandsAndGroup() {
        RouterInfo info = new RouterInfo();
        info.setRank(7);
        info.setName("Hall");
        info.setActive(true);
        info.setEnabled(true, "test");
        info.setDescription("Hall\nKitchen\n");
        info.addScanResult(1L, 6, "2", false, 0, "aa:bb:cc:dd:ee:ff", "Home", "WPA2 Personal", 20f, "MHZ_20", 2437);

        Router router = MovableMarker.toMapRouter(info);

        assertEquals(7, router.getId());
        assertEquals("Hall", router.getAlias());
        assertTrue(router.getChecked());
        assertTrue(router.isDoNotShow());
        assertEquals(2, router.getAllRouterNames().split("\n").length);
        assertEquals(1, router.getBandsList().size());
        assertEquals(6, router.getBandsList().get(0).getChannel());
    }

    @Test
    public void securityLabelsForTheDatabase() {
        assertEquals("[WPA2 Personal][WPA3 Personal]", Security.findAllForDB("[WPA2-PSK-CCMP][RSN-SAE-CCMP][ESS]", "Home"));
        assertEquals("[WPA Personal][WPA2 Personal]", Security.findAllForDB("[WPA-PSK-TKIP][WPA2-PSK-CCMP][ESS]", "Home"));
        assertEquals("[WPS][WPA2 Enterprise]", Security.findAllForDB("[RSN-EAP-CCMP][ESS][WPS]", "Office"));
        assertEquals("[Open]", Security.findAllForDB("[ESS]", "Cafe"));
        assertFalse(Security.findAllForDB("[WEP]", "Old").contains("Open"));
    }
}
