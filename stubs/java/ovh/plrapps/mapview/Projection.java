package ovh.plrapps.mapview;

/**
 * Stand-in for the map-view library's (ovh.plrapps:mapview, not served) projection type: turns
 * geographic coordinates into the map's relative coordinates and back. The app's plans have no
 * geographic projection (Map.getProjection() is null); the type is here for its callers.
 */
public interface Projection {
    /** {x, y} in the map's relative coordinates for (latitude, longitude), or null. */
    double[] doProjection(double latitude, double longitude);

    /** {longitude, latitude} for (x, y) in the map's relative coordinates, or null. */
    double[] undoProjection(double x, double y);
}
