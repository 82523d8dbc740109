/*
 * Enumerates material kinds, each pairing an integer code with a display label that toString
 * returns; fromCode maps a code back to its constant.
 */
package com.lansatec.predictive;

public enum MaterialKinds {
    NONE(0, "Nobody"),
    WALL(1, "Wall"),
    DOOR(2, "Door"),
    WINDOW(3, "Window"),
    RACK(4, "Rack");

    private final int code;
    private final String label;

    MaterialKinds(int code, String label) {
        this.code = code;
        this.label = label;
    }

    /**
     * Any code other than 1 to 4, including 0 and negatives, falls back to NONE.
     */
    public static MaterialKinds fromCode(int code) {
        switch (code) {
            case 1:
                return WALL;
            case 2:
                return DOOR;
            case 3:
                return WINDOW;
            case 4:
                return RACK;
            default:
                return NONE;
        }
    }

    public int getCode() {
        return this.code;
    }

    @Override
    public String toString() {
        return this.label;
    }
}
