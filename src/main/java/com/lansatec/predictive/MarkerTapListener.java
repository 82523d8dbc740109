/*
 * Binds one marker type to the plan view's tap handling: each onTap is passed to onWallEndAction
 * with that type, and MarkerTouchListener reads the type back through getMarkerType when a long
 * press fires.
 */
package com.lansatec.predictive;

public class MarkerTapListener implements MarkerTouchListener.TapListener{
    private final WallEditorView planView;
    private final MarkerType markerType;
    public MarkerTapListener(WallEditorView planViewP, MarkerType markertypeP){
        super();
        this.markerType = markertypeP;
        this.planView = planViewP;
    }

    @Override
    public void onTap(int tap_forMarker, float firstX, float secondX){
        if (this.planView != null){
            this.planView.onWallEndAction(this.markerType,
                    tap_forMarker,
                    firstX,
                    secondX);
        }
    }

    public MarkerType getMarkerType(){
        return this.markerType;
    }
};
