/*
 * Checks DelaunayMesh's value interpolation over one right triangle whose corners carry -40, -60
 * and -80. The value is exact at a corner, linear inside and 0 outside. Three points on one line
 * are kept as vertices but form no triangle.
 */
package app.triangulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Heat-map rules: values at the measured points, linear in between, nothing outside the mesh.
 */
@RunWith(RobolectricTestRunner.class)
public class VisualizationRulesTest {

    /**
     * Both legs are 100 long, so across the triangle the value changes by -20 per 100 in x and by
     * -40 per 100 in y.
     */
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
        // At (25, 25) the value is -40 + 25/100 × -20 + 25/100 × -40 = -40 - 5 - 10 = -55,
        // asserted here within 0.5.
        assertEquals(-55, inside, 0.5);
        // The point (300, 300) lies outside the triangle, and there the result is 0 rather than an
        // extrapolated value.
        assertEquals(0, mesh.interpolateValue(new GeoPoint(300, 300), false), 1e-9);
    }

    @Test
    public void pointsOnOneLineMakeNoTriangles() {
        DelaunayMesh mesh = new DelaunayMesh();
        mesh.addPoint(new GeoPoint(0, 0, -40, false, null, null));
        mesh.addPoint(new GeoPoint(50, 0, -50, false, null, null));
        mesh.addPoint(new GeoPoint(100, 0, -60, false, null, null));
        assertEquals(3, mesh.getVertexCount());
        assertFalse(mesh.getTriangles().hasNext());
    }
}
