/*
 * Pairs a router name with an on-screen rectangle, so caption layout can find overlaps and skip
 * the boxes a router registered itself.
 */
package com.lansatec.predictive;

import android.graphics.Rect;

public class CaptionRect {
    private String routerName;
    private Rect bounds;

    public CaptionRect(String name, Rect bounds) {
        this.routerName = name;
        this.bounds = bounds;
    }

    public String getRouterName() {
        return routerName;
    }

    public Rect getBounds() {
        return bounds;
    }
}
