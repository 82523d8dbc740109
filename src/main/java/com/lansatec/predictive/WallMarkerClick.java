/*
 * Forwards a click on one wall marker to the layout, tagging the action and coordinates with the
 * marker kind fixed at construction. Nothing happens when the layout reference is null.
 */
package com.lansatec.predictive;

public class WallMarkerClick implements WallMarkerTouchMoveListener.WallMarkerClickCallback {

    private final PredictiveLayout mParent;
    private final MarkerEnum mMarkerEnum;

    public WallMarkerClick(PredictiveLayout parent, MarkerEnum markerEnum) {
        this.mMarkerEnum = markerEnum;
        this.mParent = parent;
    }
    public MarkerEnum getmMarkerEnum() {
        return this.mMarkerEnum;
    }

    @Override
    public void onWallMarkerClick(int action, float x, float y) {
        if (mParent != null) {
            mParent.onWallMarkerClick(this.mMarkerEnum, action, x, y);
        }
    }
}
