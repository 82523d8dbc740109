/*
 * Stand-in for ovh.plrapps:mapview (MapView library, not served): ReferentialData, the map's
 * rotation/scale/centre state handed to ReferentialListener. Only the members the app calls.
 */
package ovh.plrapps.mapview;

public class ReferentialData {
    private boolean rotationEnabled;
    /** Degrees. */
    private float angle;
    private float scale;
    /** Centre of rotation, relative to the map size (0..1). */
    private double centerX;
    private double centerY;

    public ReferentialData(boolean rotationEnabled, float angle, float scale, double centerX, double centerY) {
        this.rotationEnabled = rotationEnabled;
        this.angle = angle;
        this.scale = scale;
        this.centerX = centerX;
        this.centerY = centerY;
    }

    public boolean isRotationEnabled() {
        return rotationEnabled;
    }

    public float getAngle() {
        return angle;
    }

    public float getScale() {
        return scale;
    }

    public double getCenterX() {
        return centerX;
    }

    public double getCenterY() {
        return centerY;
    }
}
