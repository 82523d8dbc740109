/*
 * Turns raw touches on one marker view into taps, long presses and drag updates. Down events
 * record the pointer, the time, the raw position and the touch's offset from the view center. Move
 * events past a zoom-dependent threshold mark the gesture as moved, set the active wall to MOVE
 * and report the rotated position to the DragListener; up events and synthetic cancel events
 * report it once more with the finish flag. Long presses come from the GestureDetector followed by
 * a Handler delay and reach the TapListener as code 1, while single taps arrive as code 0. The
 * moved flag and the pointer set are shared across these branches and are reset on every down.
 */
package com.lansatec.predictive;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/*
 * Touch listener for a MarkerView: detects single taps, long presses and drags,
 * and forwards them to a TapListener and a DragListener.
 */
public class MarkerTouchListener
        extends GestureDetector.SimpleOnGestureListener
        implements View.OnTouchListener
{
    private GestureDetector gestureDetector;

    private TapListener tapListener;
    private MarkerType markerType;
    private WallEditorView planView;
    private DragListener dragListener;

    private Handler handler;
    private Runnable longPressTask;
    private final long longPressTimeout = 500;
    // ids of the pointers that went down on this marker
    private Set pointerIds = new HashSet(10);
    private long downTime;
    private double offsetX;
    private double offsetY;
    private float downX;
    private float downY;
    private float rawDownX;
    private float rawDownY;
    private boolean moved = false;

    public MarkerTouchListener(Context c, MarkerTouchListener.DragListener dl,
                               MarkerTouchListener.TapListener tl, WallEditorView planViewP,
                               MarkerType markerTypeP) {
        super();
        this.gestureDetector = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                downX = e.getX();
                downY = e.getY();
                // The detector's own long-press timeout has already elapsed when this runs, and
                // scheduleLongPress adds 500 ms more, so the menu task fires only after both
                // delays and only if no drag cancels it first.
                scheduleLongPress();
            }
        });

        this.dragListener = dl;
        this.tapListener = tl;
        this.planView = planViewP;
        this.markerType = markerTypeP;

        this.handler = new Handler();
        this.longPressTask = new Runnable() {
            @Override
            public void run() {
                final WallView wv = planView.getWallViewActive();
                if (wv != null) {
                    // The task acts only while the active wall still waits for a long tap; once it
                    // has switched the wall to SHOW_MENU, a repeated run does nothing.
                    if (wv.getStatusView() == WallView.TouchStatus.WAIT_LONG_TAP) {
                        if (tapListener != null) {
                            wv.setStatusView(WallView.TouchStatus.SHOW_MENU);
                            // Listeners other than MarkerTapListener cannot report their type, so
                            // in that case the press point is measured against the middle marker.
                            MarkerType m = MarkerType.MIDDLE;

                            if (tapListener instanceof MarkerTapListener) {
                                m = ((MarkerTapListener) tapListener).getMarkerType();
                            }
                            int activeTapCount = 0;
                            if (wv.getMarker(MarkerType.MIDDLE).getIsActiveTap()) {
                                activeTapCount++;
                            }
                            if (wv.getMarker(MarkerType.SECOND).getIsActiveTap()) {
                                activeTapCount++;
                            }
                            if (wv.getMarker(MarkerType.FIRST).getIsActiveTap()) {
                                activeTapCount++;
                            }
                            // With two or three markers held at once no tap is reported, even
                            // though the wall has already been set to SHOW_MENU.
                            if (activeTapCount <= 1) {
                                float rX = 0;
                                float rY = 0;
                                // The press point is view-local; rotating it about the marker's
                                // center gives the parent coordinate sent as x, y, or 0, 0 when
                                // that marker is missing.
                                if (wv.getMarker(m) != null) {
                                    rX = (float) getRotatedCenterX(wv.getMarker(m), downX, downY);
                                    rY = (float) getRotatedCenterY(wv.getMarker(m), downX, downY);
                                }
                                tapListener.onTap(1, rX, rY);
                            }
                        }
                    }
                }
            }
        };
    }

    private void cancelLongPress() {
        handler.removeCallbacks(longPressTask);
    }

    /**
     * Uses layout bounds, so any translation or rotation set on the view is ignored; a view laid
     * out from 0,0 to 32,32 gives 16, 16.
     */
    private double[] getViewCenter(View v){
        Point3 p = GeometryUtils.midpoint(new Point3(v.getLeft(), v.getTop()), new Point3(v
                        .getRight (),
                v.getBottom
                        ()));
        return new double[]{p.getX(), p.getY()};
    }

    /**
     * Rotates a view-local point about the view's top-left corner and adds the view's position: at
     * 90 degrees, x 10 and y 0 give getX() here and getY() + 10 in getRotatedY.
     */
    private double getRotatedX(View v, double x, double y) {
        return v.getX() + x * Math.cos(Math.toRadians(v.getRotation())) - y * Math.sin(Math.toRadians
                (v.getRotation()));
    }

    // x of a view-local point rotated about the view's center
    private double getRotatedCenterX(View v, double x, double y){
        // Same rotation, but about the view's center; at 0 degrees the center terms cancel, so the
        // result is getX() + x.
        float h2 = ((float)v.getWidth())/2.f;
        float v2 = ((float)v.getHeight())/2.f;
        return (v.getX() + (x-h2)*Math.cos(Math.toRadians(v.getRotation())) -
                (y-v2)*Math.sin(Math.toRadians(v.getRotation())) +
                (h2));
    }


    private double getRotatedY(View v, double x, double y) {
        return v.getY() + y * Math.cos(Math.toRadians(v.getRotation())) + x * Math.sin(Math.toRadians
                (v.getRotation()));
    }

    private double getRotatedCenterY(View v, double x, double y){
        float h2 = ((float)v.getWidth())/2.f;
        float v2 = ((float)v.getHeight())/2.f;
        return (v.getY() + (y-v2)*Math.cos(Math.toRadians(v.getRotation())) +
                (x-h2)*Math.sin(Math.toRadians(v.getRotation())) +
                (v2));
    }



    private void scheduleLongPress() {
        handler.removeCallbacks(longPressTask); // Ensure no duplicate tasks
        handler.postDelayed(longPressTask, this.longPressTimeout);
    }


    /**
     * Reports the tap at once instead of waiting for the detector's own tap confirmation.
     */
    private void handleSingleTap(View v, MotionEvent event) {
        onSingleTapConfirmed(event);
    }



    private void sendPointerEvent(View v, int action, float x, float y) {
        long eventTime = SystemClock.uptimeMillis();
        // Meta state -777 is one of the two values the ACTION_CANCEL branch accepts, so
        // dispatching this event back through the view ends the drag with the finish flag set.
        MotionEvent event = MotionEvent.obtain(eventTime, eventTime + 10, action, x, y, -777);
        v.dispatchTouchEvent(event);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (tapListener != null) {
            float xScreen = e.getX();
            float yScreen = e.getY();
            tapListener.onTap(0,xScreen,yScreen);// 0 = single tap
        }
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        int index;

        if (this.tapListener != null) {
            // Any event the detector reports as handled skips all of the drag processing below.
            if (gestureDetector.onTouchEvent(e)) {
                return true;
            }
        }

        // a curved wall's middle marker only takes touches that fall on the wall
        if (((MarkerView) v).getMarkerEnum() == MarkerType.MIDDLE &&
                e.getAction() != MotionEvent.ACTION_MOVE && v instanceof MarkerView) {
            WallSegment w = ((MarkerView) v).getMarkerPoints().getWallView().getWall();
            if (w.getCurveAngle() != 0) {
                // The rotated center coordinates divided by the scale give the world point that is
                // tested against the curve.
                final double rawX = getRotatedCenterX(v, e.getX(), e.getY());
                final double rawY = getRotatedCenterY(v, e.getX(), e.getY());

                if (!planView.isPointOnWall(w, (float) (rawX / planView.getScale()), (float)
                        (rawY / planView.getScale()))) {
                    // Returning false leaves the event unconsumed by this listener, so it falls
                    // through to the view's own touch handling.
                    return false;
                }
            }
        }

        final int count = e.getPointerCount();
        // A second finger before any drag has started dispatches a synthetic cancel to end the
        // gesture; once a drag has begun, extra fingers pass through.
        if (count > 1 && !moved) {
            sendPointerEvent(v, MotionEvent.ACTION_CANCEL, (float) e.getX(), (float) e.getY());
            return false;
        }

        final int action = e.getActionMasked();
        // Raw-pixel threshold of at least 10: scale 4 gives 10 / 2 = 5, so 10 is used, while scale
        // 0.25 gives 10 / 0.5 = 20.
        float moveThreshold = Math.max(10.0f, (float) (10.0 / Math.sqrt(this.planView.getScale())));
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                for (index = 0; index < e.getPointerCount(); index++) {
                    int pointerId = e.getPointerId(index);
                    if (this.pointerIds.contains(pointerId)) {
                        // Distance is measured in raw screen coordinates from the down position,
                        // and moved stays true until the next down.
                        if (Math.abs(e.getRawX() - rawDownX) > moveThreshold || Math.abs(e.getRawY() - rawDownY) > moveThreshold){
                            moved = true;
                        }
                        if (moved) {
                            WallView w = this.planView.getWallViewActive();
                            if (w != null && w.getStatusView() != WallView.TouchStatus.MOVE) {
                                w.setStatusView(WallView.TouchStatus.MOVE);
                            }

                            // Subtracting the down offset reports where the view center should be,
                            // so the marker does not jump to put its center under the finger.
                            this.dragListener.onMarkerMoved(v, getRotatedX(v, e.getX(), e.getY()) - offsetX,
                                    getRotatedY(v, e.getX(), e.getY()) - offsetY, false);

                            // Once dragging starts, any pending long press is dropped.
                            cancelLongPress();
                        }
                        return true;
                    }
                }
                // Moves from pointers that did not go down on this marker are still consumed.
                return true;

            case MotionEvent.ACTION_CANCEL:
                // only synthetic cancel events (meta state -777 or -555) finish the drag
                if (e.getMetaState() != -777 && e.getMetaState() != -555) {
                    return true;
                }
                this.dragListener.onMarkerMoved(v, getRotatedX(v, e.getX(), e.getY()) - offsetX,
                        getRotatedY(v, e.getX(), e.getY()) - offsetY, true);
                cancelLongPress();
                this.pointerIds.clear();
                return true;

            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                // a quick release without movement is a tap
                index = e.getActionIndex();
                int pointerId = e.getPointerId(index);
                // Tap timing uses wall-clock milliseconds since the last down; under 200 ms with
                // no movement the event becomes a single tap and returns before the pointer
                // bookkeeping below.
                long c = System.currentTimeMillis();
                long t = c - this.downTime;
                if (!moved && t < 200) {
                    this.handleSingleTap(v, e);
                    return true;
                }

                // Only a tracked pointer finishes the drag; removing an untracked id changes
                // nothing.
                if (this.pointerIds.contains(pointerId)) {
                    this.dragListener.onMarkerMoved(v, getRotatedX(v, e.getX(), e.getY()) - offsetX,
                            getRotatedY(v, e.getX(), e.getY()) - offsetY, true);
                    cancelLongPress();
                }
                this.pointerIds.remove(pointerId);

                return true;

            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN:
                // Every down, including a second finger, restarts the timing and offsets and
                // clears moved.
                pointerId = e.getPointerId(e.getActionIndex());

                this.downTime = System.currentTimeMillis();

                this.pointerIds.add(pointerId);
                // set the offsetx and offsety from the center coord
                // of this view
                double[] pos = getViewCenter(v);
                // The offset of the rotated touch from the layout center, which is subtracted
                // again from every reported position.
                offsetX = getRotatedX(v, e.getX(), e.getY()) - pos[0];
                offsetY = getRotatedY(v, e.getX(), e.getY()) - pos[1];

                // Save raw x, y for the pointer down event
                rawDownX = e.getRawX();
                rawDownY = e.getRawY();
                moved = false;

                return true;
        }
        return false;
    }

    public interface TapListener {
        /**
         * Called when a marker is tapped.
         *
         * @param tap_forMarker 0 for a single tap, 1 for a long press.
         * @param x tapped
         * @param y tapped
         */
        void onTap(int tap_forMarker, float x, float y);
    };

    public interface DragListener {
        /**
         * Called when a marker is moved by the user.
         *
         * @param v The MarkerView being moved.
         * @param x x-coordinate
         * @param y y-coordinate.
         * @param finishMove true when the drag ends.
         */
        void onMarkerMoved(View v, double x, double y, boolean finishMove);
    }
};
