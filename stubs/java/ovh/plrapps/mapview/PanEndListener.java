/*
 * Stand-in for ovh.plrapps:mapview (not served): PanEndListener, the gesture listener a MapView
 * tells of pans (begin/end), slides, single taps and marker removal (MapView.addGestureListener).
 */
package ovh.plrapps.mapview;

import android.view.MotionEvent;

public interface PanEndListener {
    void onPanBegin();

    /**
     * fromWhere: "onScrollChanged" while the map moves, "isSliding" during an animated slide,
     * "onTouchUp"/"onFlingEnd"/"onScaleEnd"/"onSlideEnd" once a gesture is over.
     */
    void onPanEnd(String fromWhere);

    void onSliding();

    void onCustomSingleTapUp(MotionEvent event);

    void onMarkerDelete();
}
