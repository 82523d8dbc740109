package app.math;

/**
 * Scaling of map positions used by the map projection (app.tiles.TileProjection): a count times a
 * fraction, as a whole pixel (cell) or as a float.
 */
public final class TileMath {

    private TileMath() {
    }

    public static int cell(int count, float fraction) {
        return (int) (count * fraction);
    }

    public static float fractionScaled(float count, float fraction) {
        return count * fraction;
    }
}
