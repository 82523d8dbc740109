/*
 * Pairs a router alias with the screen rectangle of its caption block, for overlap checks.
 */
package com.lansatec.predictive;

import android.graphics.Rect;

public class RouterViewCaptions {
    private String name;
    private Rect rect;

    public RouterViewCaptions(String name, Rect rect) {
        this.name = name;
        this.rect = rect;
    }

    public String getName() {
        return name;
    }

    public Rect getRect() {
        return rect;
    }
}
