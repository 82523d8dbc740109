/*
 * Stand-in for ovh.plrapps:mapview (not served): MarkerTapListener, told when a marker placed with
 * MarkerApiKt.addMarker is tapped (MarkerApiKt.setMarkerTapListener). x, y: the tap in the view.
 */
package ovh.plrapps.mapview.markers;

import android.view.View;

public interface MarkerTapListener {
    void onMarkerTap(View view, int x, int y);

    void onMarkerTap(View view, float x, float y);

    void onMarkerLongTap(View view, float x, float y);

    /** While the survey visualization is shown, taps on markers are not passed on. */
    boolean isSurveyVisualization();
}
