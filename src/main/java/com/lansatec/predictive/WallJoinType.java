/*
 * Enumerates three wall join kinds with fixed int codes. valueOf(int) maps 1 to START and 2 to
 * END, and any other code to NONE.
 */
package com.lansatec.predictive;

public enum WallJoinType {
    NONE(0), START(1), END(2);
    private final int value;

    WallJoinType(int value) {
        this.value = value;
    }

    public static WallJoinType valueOf(int value) {
        switch(value) {
            case 1:
                return START;
            case 2:
                return END;
            default:
                return NONE;
        }
    }

    public int value() {
        return this.value;
    }


}
