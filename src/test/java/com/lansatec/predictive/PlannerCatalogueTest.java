package com.lansatec.predictive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The bundled catalogues parse in the form the planner reads them (XOR-encoded JSON). */
@RunWith(RobolectricTestRunner.class)
public class PlannerCatalogueTest {
    @Test
    public void bundledCataloguesParse() {
        WallMaterials.JsonWallMaterial materials = WallMaterials.loadJsonMaterials("src/main/res/raw/raw_2131758298.json", "test");
        assertNotNull(materials);
        assertTrue(materials.getJsonVersion() > 5);
        assertTrue(Arrays.stream(materials.getMaterial()).anyMatch(m -> m.Id == WallMaterials.EMaterials.CONCRETE.value() && m.Absorption > 0));

        RouterData.JsonRouter routers = RouterData.loadRouter("src/main/res/raw/raw_2131758302.json", "test", null);
        assertNotNull(routers);
        assertTrue(routers.JsonVersion >= 7);
        assertEquals("Custom Access Point", routers.vendors[0].models[0].Name);
        assertTrue(routers.vendors.length >= 2 && routers.vendors[1].models[0].Band.wiFiBand2.Channel.length > 0);
    }
}
