/*
 * A plain holder of a wall's editable attributes, with public fields and defaults that mean not
 * set: NONE type, index -1, zero sizes and an UNKNOWN orientation.
 */
package com.lansatec.predictive;

public class WallProperties {
    public MaterialKinds type = MaterialKinds.NONE;
    public int index = -1;
    public float offsetStart = 0;
    public float offsetEnd = 0;
    public float height = 0;
    public double angle = 0;
    public WallMaterials.Material material = null;
    public Orientation orientation = Orientation.UNKNOWN;
    public int layer = 0;
    public boolean selected = false;
    public String label;

    public enum Orientation {
        UNKNOWN(-1), HORIZONTAL(0), VERTICAL(1);

        private final int degrees;

        Orientation(int degress) {
            degrees = degress;
        }

        public static Orientation fromAngle(float angle) {
            // The sign is dropped and the value is passed through GeometryUtils.roundToFloat to
            // zero places. For example, -270 becomes 270, which gives VERTICAL.
            int rounded = (int) GeometryUtils.roundToFloat(Math.abs(angle), 0);
            switch (rounded) {
                // 0, 180 and 360 are horizontal, 90 and 270 are vertical, and every other whole
                // value such as 45 gives UNKNOWN.
                case 360:
                case 180:
                    return HORIZONTAL;
                case 90:
                case 270:
                    return VERTICAL;
                case 0:
                    return HORIZONTAL;
                default:
                    return UNKNOWN;
            }
        }
    }
}
