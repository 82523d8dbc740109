/*
 * Manages the three distance markers (first, second and middle) that are shown on one wall inside
 * a PredictiveLayout. A wall tap is ignored when demo-project editing is blocked; otherwise, if no
 * visible wall in the layout is already active, addMarkers creates any missing markers and hands
 * them to the tapped wall. It then marks that wall active and places the markers at points derived
 * from the wall. The three marker fields are shared by addMarkers, removeMarker, destroy and
 * setDistanceMarkersListeners. After destroy nulls them, the next addMarkers builds a fresh set.
 */
package com.lansatec.predictive;

import android.content.Context;
import android.view.View;

import java.util.LinkedList;

public class WallMarkersModel implements PredictiveLayout.WallTapListener {
    private Context mContext;
    private WallMarkerView mDistanceMarkerFirst;
    private WallMarkerView mDistanceMarkerMiddle;
    private WallMarkerView mDistanceMarkerSecond;
    private Model mModel;

    public WallMarkersModel(Context context, Model model) {
        this.mContext = context;
        this.mModel = model;
    }

    public void destroy() {
        this.mDistanceMarkerFirst = null;
        this.mDistanceMarkerSecond = null;
        this.mDistanceMarkerMiddle = null;
    }

    /**
     * Assumes the view's parent is a PredictiveLayout, since it is cast without a check. Matching
     * views are collected first and removed afterwards, because removing by index during the scan
     * would shift later children and skip some. Visibility 8 is View.GONE, so hidden markers stay
     * attached.
     */
    public void removeMarker(View view) {
        LinkedList<View> views = new LinkedList<>();
        int i = 0;
        while (i < ((PredictiveLayout) view.getParent()).getChildCount()) {
            View v = ((PredictiveLayout) view.getParent()).getChildAt(i);
            if (!(v.getVisibility() == 8 || !(v instanceof WallMarkerView))) {
                views.add(v);
            }
            i++;
        }
        for (View v : views) {
            ((PredictiveLayout) view.getParent()).removeView(v);
        }
        destroy();
    }

    /**
     * Returns the first visible sibling WallView, including the view itself, whose isActive is
     * true, or null when there is none.
     */
    private WallView getActiveView(View view) {
        for (int i = 0; i < ((PredictiveLayout) view.getParent()).getChildCount(); i++) {
            View v = ((PredictiveLayout) view.getParent()).getChildAt(i);
            if (!(v.getVisibility() == 8 || !(v instanceof WallView))) {
                WallView wallView = (WallView) v;
                if (wallView.isActive()) {
                    return wallView;
                }
            }
        }
        return null;
    }

    /**
     * The view must be a WallView, because of the cast. Markers that already exist are reused
     * rather than rebuilt. All three markers share one MarkerPoints computed from this wall.
     */
    public void addMarkers(View view) {
        if (view.getParent() != null && (view.getParent() instanceof PredictiveLayout) && getActiveView(view) == null) {
            PredictiveLayout predictiveLayout = (PredictiveLayout) view.getParent();
            WallView wallView = (WallView) view;
            MarkerPoints markerPoints = new MarkerPoints(wallView);
            if (this.mDistanceMarkerFirst == null) {
                this.mDistanceMarkerFirst = new WallMarkerView(this.mContext, predictiveLayout, MarkerEnum.FIRST, markerPoints);
            }
            if (this.mDistanceMarkerSecond == null) {
                this.mDistanceMarkerSecond = new WallMarkerView(this.mContext, predictiveLayout, MarkerEnum.SECOND, markerPoints);
            }
            if (this.mDistanceMarkerMiddle == null) {
                this.mDistanceMarkerMiddle = new WallMarkerView(this.mContext, predictiveLayout, MarkerEnum.MIDDLE, markerPoints);
            }
            wallView.setWallMarkerViews(this.mDistanceMarkerFirst, this.mDistanceMarkerSecond, this.mDistanceMarkerMiddle);
            wallView.setActive(true);
            predictiveLayout.addMarker(this.mDistanceMarkerMiddle, markerPoints.getMiddleMarkerX(), markerPoints.getMiddleMarkerY(), -0.0F, -0.0F);
            predictiveLayout.addMarker(this.mDistanceMarkerSecond, markerPoints.getSecondMarkerX(), markerPoints.getSecondMarkerY(), -0.0F, -0.0F);
            predictiveLayout.addMarker(this.mDistanceMarkerFirst, markerPoints.getFirstMarkerX(), markerPoints.getFirstMarkerY(), -0.0F, -0.0F);
        }
    }
    @Override
    public void onWallTap(View view, float x, float y) {
        // The tap coordinates are not used; the whole wall is the target.
        if (view.getParent() != null && (view.getParent() instanceof PredictiveLayout) && !this.mModel.getMainInterface().isNoEditForDemoProject()) {
            if (getActiveView(view) == null) {
                addMarkers(view);
            }
        }
    }

    /**
     * Applies the flag to each marker that exists and skips null ones, for example after destroy.
     */
    public void setDistanceMarkersListeners(boolean flag) {
        if (this.mDistanceMarkerFirst != null) {
            this.mDistanceMarkerFirst.setWallMarkerTouchMoveListener(flag);
        }
        if (this.mDistanceMarkerSecond != null) {
            this.mDistanceMarkerSecond.setWallMarkerTouchMoveListener(flag);
        }
        if (this.mDistanceMarkerMiddle != null) {
            this.mDistanceMarkerMiddle.setWallMarkerTouchMoveListener(flag);
        }
    }
}
