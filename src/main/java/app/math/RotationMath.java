package app.math;

/**
 * Rotation of a point about a centre, used by the map projection (app.tiles.TileProjection).
 */
public final class RotationMath {

    private RotationMath() {
    }

    public static double angleToRadians(float angle) {
        return Math.toRadians(angle);
    }

    /**
     * x of (x, y) turned by radians about (centerX, centerY).
     */
    public static double rotateX(float x, float y, double centerX, double centerY, double radians) {
        return centerX + (x - centerX) * Math.cos(radians) - (y - centerY) * Math.sin(radians);
    }

    public static double rotateY(float x, float y, double centerX, double centerY, double radians) {
        return centerY + (x - centerX) * Math.sin(radians) + (y - centerY) * Math.cos(radians);
    }
}
