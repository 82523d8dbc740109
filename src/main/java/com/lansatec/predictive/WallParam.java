/*
 * A mutable record of one wall's parameters. The constructor sets neutral defaults, and isEmpty
 * checks whether the numeric and enum fields still hold them. The nested Orientation enum turns
 * integer codes or angles into horizontal or vertical.
 */
package com.lansatec.predictive;

public class WallParam {
    public float angle;
    public double bend;
    public boolean changesOrientation;
    public int doorOpenDirection;
    public float lengthInCm;
    public WallMaterials.Material material;
    public String name;
    public Orientation orientation;
    public WallType type;
    public float widthInCm;
    /**
     * A value of -1 means no wall id has been assigned, and isEmpty requires it.
     */
    public int idWall = -1;

    public WallParam() {
        WallType wallType = WallType.NONE;
        this.type = wallType;
        this.widthInCm = 0;
        this.angle = 0;
        this.lengthInCm = 0;
        this.bend = 0;
        this.material = null;
        this.orientation = Orientation.UNKNOWN;
        this.doorOpenDirection = 0;
        this.changesOrientation = false;
    }

    /**
     * Material, name, doorOpenDirection and changesOrientation are not checked, so a parameter
     * with only a name set still counts as empty.
     */
    public boolean isEmpty() {
        return this.idWall == -1 && this.orientation == Orientation.UNKNOWN && this.type == WallType.NONE && this.lengthInCm == 0 && this.bend == ((double) 0) && this.angle == 0 && this.widthInCm == 0;
    }

    public enum Orientation {
        UNKNOWN(-1),
        HORIZONTAL(0),
        VERTICAL(1);

        private final int value;

        Orientation(int i) {
            this.value = i;
        }

        /**
         * Any code other than 0 or 1, such as -1 or 5, yields UNKNOWN.
         */
        public static Orientation valueOf(int wallOrientation) {
            switch (wallOrientation) {
                case 0:
                    return HORIZONTAL;
                case 1:
                    return VERTICAL;
                default:
                    return UNKNOWN;
            }
        }

        public int value() {
            return this.value;
        }

        /**
         * Radians are converted to degrees first, so π/2 becomes 90 and gives VERTICAL.
         */
        public static Orientation getOrientation(float angle, boolean isRadians) {
            return getOrientation(isRadians ? (float) Math.toDegrees((double) angle) : angle);
        }

        /**
         * The absolute value is used, so -180 gives HORIZONTAL. Only results of 0, 90, 180, 270 or
         * 360 are classified: 45 or 450 give UNKNOWN.
         */
        public static Orientation getOrientation(float angle) {
            switch ((int) FloatMathHelper.round(Math.abs(angle), 0)) {
                case 0:
                case 180:
                case 360:
                    return HORIZONTAL;
                case 90:
                case 270:
                    return VERTICAL;
                default:
                    return UNKNOWN;
            }
        }
    }
}
