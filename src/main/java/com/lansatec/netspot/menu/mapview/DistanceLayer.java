package com.lansatec.netspot.menu.mapview;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.List;

/**
 * The views that draw a distance measurement on the map (line, end markers, label).
 */
public class DistanceLayer {

    private final List<View> views = new ArrayList<>();

    public void add(View view) {
        views.add(view);
    }

    /** Removes the measurement's views from the map. */
    public void clear() {
        for (View view : views) {
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(view);
            }
        }
        views.clear();
    }
}
