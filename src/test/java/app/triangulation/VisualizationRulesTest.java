package app.triangulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lansatec.netspot.core.map.Map;
import com.lansatec.netspot.core.map.gson.MapGson;
import com.lansatec.netspot.core.map.gson.MarkerGson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Heat-map rules: values at the measured points, linear in between, nothing outside the mesh, and
 * no triangulation from fewer than three measured points.
 */
@RunWith(RobolectricTestRunner.class)
public class VisualizationRulesTest {

    private static DelaunayMesh mesh() {
        DelaunayMesh mesh = new DelaunayMesh();
        mesh.addPoint(new GeoPoint(0, 0, -40, false, null, null));
        mesh.addPoint(new GeoPoint(100, 0, -60, false, null, null));
        mesh.addPoint(new GeoPoint(0, 100, -80, false, null, null));
        return mesh;
    }

    @Test
    public void interpolationAtVertexInsideAndOutside() {
        DelaunayMesh mesh = mesh();
        assertEquals(3, mesh.getVertexCount());
        assertEquals(-60, mesh.interpolateValue(new GeoPoint(100, 0), false), 1e-6);
        double inside = mesh.interpolateValue(new GeoPoint(25, 25), false);
        assertEquals(-55, inside, 0.5);
        assertEquals(0, mesh.interpolateValue(new GeoPoint(300, 300), false), 1e-9);
    }

    @Test
    public void fewerThanThreePointsGiveNoTriangulation() {
        MapGson gson = new MapGson();
        gson.size = new MapGson.MapSize();
        gson.size.x = 100;
        gson.size.y = 100;
        Map map = new Map(null, gson, null, null, false, "test");
        map.addMarker(marker(0.1, 0.1, -40));
        map.addMarker(marker(0.9, 0.1, -60));
        assertTrue(map.setTriangulation("test", false));
        assertFalse(map.areTriangulationDefined());
        assertNull(map.getTriangulation());

        map.addMarker(marker(0.1, 0.9, -80));
        assertTrue(map.setTriangulation("test", false));
        assertTrue(map.areTriangulationDefined());
        assertEquals(-80, map.getMinValue(), 1e-9);
        assertEquals(-40, map.getMaxValue(), 1e-9);
    }

    private static MarkerGson.Marker marker(double lon, double lat, double value) {
        MarkerGson.Marker m = new MarkerGson.Marker();
        m.lon = lon;
        m.lat = lat;
        m.value = value;
        m.hasWiFiData = true;
        return m;
    }
}
