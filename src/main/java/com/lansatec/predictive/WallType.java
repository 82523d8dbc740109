/*
 * Lists the kinds of wall element. Each has an integer code used by value() and valueOf(int), and
 * a label returned by toString().
 */
package com.lansatec.predictive;

public enum WallType {
    NONE(0, "Nobody"),
    WALL(1, "Wall"),
    DOOR(2, "Door"),
    WINDOW(3, "Window"),
    RACK(4, "Rack");
    
    private final String name;
    private final int value;

    private WallType(int i, String str) {
        this.value = i;
        this.name = str;
    }

    /**
     * Codes outside 1–4, such as 0 or 7, map to NONE.
     */
    public static WallType valueOf(int wallType) {
        if (wallType == 1) {
            return WALL;
        }
        if (wallType != 2) {
            return wallType != 3 ? wallType != 4 ? NONE : RACK : WINDOW;
        }
        return DOOR;
    }

    public int value() {
        return this.value;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
