package com.lansatec.netspot.menu.tools;

import android.view.MotionEvent;
import android.view.View;

import com.lansatec.netspot.menu.mapview.components.MovableMarker;

import app.tiles.TileProjection;
import ovh.plrapps.mapview.MapView;
import ovh.plrapps.mapview.api.MarkerApiKt;

/**
 * Touch listener for a marker placed on the map: dragging moves the marker on the map (in the map's
 * relative coordinates) and reports each step, and the end, through the move callback; a short tap
 * without movement is reported through the click callback with the action code, or without one goes
 * the map's tap path (MapView.onSingleTapConfirmed).
 */
public class MarkerTouchMoveListener implements View.OnTouchListener {

    /** A marker was moved to (newRelativeX, newRelativeY); dlat/dlon are the step since the last report. */
    public interface MarkerMoveCallback {
        void onMarkerMove(MapView mapView, View markerView, double newRelativeX, double newRelativeY, double dlat, double dlon, float bearing, float azimuth, boolean isEnd, boolean isRouter);
    }

    /** A marker (or its grab) was clicked; code is the action (-777 starts a survey scan). */
    public interface MarkerClickCallback {
        void onMarkerClick(int code);
    }

    private static final long MAX_CLICK_TIME = 200;
    private static final float MIN_MOVE_DISTANCE = 10f;

    private final MapView mMapView;
    private final MarkerMoveCallback mMarkerMoveCallback;
    private final MarkerClickCallback mMarkerClickCallback;

    private float mDownRawX, mDownRawY;
    private long mDownTime;
    private boolean mIsMove;
    private double mLastRelativeX, mLastRelativeY;
    /** Offset of the touch from the marker's anchor, in map pixels, kept during the drag. */
    private float mAnchorDx, mAnchorDy;

    public MarkerTouchMoveListener(MapView mapView, MarkerMoveCallback markerMoveCallback, MarkerClickCallback markerClickCallback) {
        mMapView = mapView;
        mMarkerMoveCallback = markerMoveCallback;
        mMarkerClickCallback = markerClickCallback;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (mMapView == null) {
            return false;
        }
        TileProjection translater = mMapView.getCoordinateTranslater();
        float scale = mMapView.getScale();
        int[] location = new int[2];
        mMapView.getLocationOnScreen(location);
        // Touch point in the map's scaled pixel space.
        float px = event.getRawX() - location[0] + mMapView.getScrollX() - mMapView.getOffsetX();
        float py = event.getRawY() - location[1] + mMapView.getScrollY() - mMapView.getOffsetY();
        boolean isRouter = view instanceof MovableMarker && ((MovableMarker) view).getRouter() != null;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownRawX = event.getRawX();
                mDownRawY = event.getRawY();
                mDownTime = event.getEventTime();
                mIsMove = false;
                double relX = view instanceof MovableMarker ? ((MovableMarker) view).getRelativeX() : (translater != null ? translater.fractionToX(px, scale) : 0);
                double relY = view instanceof MovableMarker ? ((MovableMarker) view).getRelativeY() : (translater != null ? translater.fractionToY(py, scale) : 0);
                mLastRelativeX = relX;
                mLastRelativeY = relY;
                if (translater != null) {
                    mAnchorDx = px - translater.xToTileCell(relX, scale);
                    mAnchorDy = py - translater.yToTileCell(relY, scale);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mIsMove && Math.hypot(event.getRawX() - mDownRawX, event.getRawY() - mDownRawY) < MIN_MOVE_DISTANCE) {
                    return true;
                }
                mIsMove = true;
                reportMove(view, translater, px, py, scale, false, isRouter);
                return true;
            case MotionEvent.ACTION_UP:
                if (!mIsMove && event.getEventTime() - mDownTime < MAX_CLICK_TIME) {
                    if (mMarkerClickCallback != null) {
                        mMarkerClickCallback.onMarkerClick(MotionEvent.ACTION_UP);
                    } else {
                        // No click callback (an access point's marker): the tap goes the map's tap
                        // path, at the touch point in the map view.
                        int[] at = new int[2];
                        view.getLocationOnScreen(at);
                        MotionEvent tap = MotionEvent.obtain(event);
                        tap.setLocation(at[0] + event.getX() - location[0], at[1] + event.getY() - location[1]);
                        mMapView.onSingleTapConfirmed(tap);
                        tap.recycle();
                    }
                    return true;
                }
                // Cleared before the end is reported: the end's handling may remove this view,
                // and the cancel the removal sends must not report the end again.
                if (mIsMove) {
                    mIsMove = false;
                    reportMove(view, translater, px, py, scale, true, isRouter);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mIsMove) {
                    reportMove(view, translater, px, py, scale, true, isRouter);
                }
                mIsMove = false;
                return true;
            default:
                return false;
        }
    }

    private void reportMove(View view, TileProjection translater, float px, float py, float scale, boolean isEnd, boolean isRouter) {
        if (translater == null) {
            return;
        }
        double newRelativeX = translater.fractionToX(px - mAnchorDx, scale);
        double newRelativeY = translater.fractionToY(py - mAnchorDy, scale);
        double dlon = newRelativeX - mLastRelativeX;
        double dlat = newRelativeY - mLastRelativeY;
        mLastRelativeX = newRelativeX;
        mLastRelativeY = newRelativeY;
        if (view instanceof MovableMarker) {
            ((MovableMarker) view).setRelativeX(newRelativeX);
            ((MovableMarker) view).setRelativeY(newRelativeY);
        }
        MarkerApiKt.moveMarker(mMapView, view, newRelativeX, newRelativeY);
        if (mMarkerMoveCallback != null) {
            mMarkerMoveCallback.onMarkerMove(mMapView, view, newRelativeX, newRelativeY, dlat, dlon, 0f, 0f, isEnd, isRouter);
        }
    }
}
