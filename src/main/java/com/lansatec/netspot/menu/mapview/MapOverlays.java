package com.lansatec.netspot.menu.mapview;

import com.lansatec.netspot.core.map.Map;

/**
 * Overlays drawn over the survey map while a distance is measured (calibration input, distance indicator).
 */
public final class MapOverlays {

    private MapOverlays() {
    }

    /** An overlay shown while the user measures on the map. */
    public interface Overlay {
        boolean isActive();

        void hide();

        /**
         * Shows a measured distance. A non-null measurement stands for a measured object (a wall), whose
         * length the overlay does not print.
         */
        void setMeasurement(float distanceCm, Measurement measurement, DistanceListener listener, boolean resetRatio, Map map);

        void setShown(boolean toShow);
    }

    /** A measurement taken on an object of the map instead of between two free points. */
    public static class Measurement {
    }

    /** Told when the measured distance changes; owns the layer that draws the measuring line. */
    public interface DistanceListener {
        void onDistanceChanged(String distanceLabel, boolean firstTime);

        DistanceLayer getDistanceLayer();
    }
}
