/*
 * Turns touches on a wall marker view into move, tap and long-press callbacks for the predictive
 * layout. onTouch records the grab offset on the first finger down and reports positions in parent
 * space while the finger moves: once with isEnd false per move, and finally with isEnd true on
 * lift or on a tagged cancel. A short press that does not move counts as a tap. A GestureDetector
 * long press schedules a delayed runnable that may open the wall menu. The tracked pointer set,
 * the grab offset and the move flag are shared across successive onTouch calls and are reset on
 * each down event.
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

public class WallMarkerTouchMoveListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
    private PredictiveLayout mParent;
    private GestureDetector mGestureDetector;
    private MarkerEnum mMarkerEnum;
    private WallMarkerMoveCallback mWallMarkerMoveCallback;
    private WallMarkerClickCallback mWallMarkerClickCallback;
    /**
     * Offset from the view centre to the touch point in parent space, taken on down, so reported
     * positions follow the centre instead of jumping to the finger.
     */
    private double deltaX, deltaY;
    private long touchStartTime;
    /**
     * IDs of pointers that went down on this view; only these drive move and end reports.
     */
    private Set<Integer> arrayPointerId = new HashSet<>(10);
    /**
     * Raw screen coordinates at down, compared with raw coordinates in move events to decide
     * whether a drag started.
     */
    private float touchStartX, touchStartY;
    /**
     * Extra delay after the detector's own long press before the menu runnable runs.
     */
    private final long LONG_PRESS_TIMEOUT = 500; // Tempo em milissegundos
    private Handler longPressHandler;
    private Runnable longPressRunnable;
    /**
     * Local touch coordinates captured by the detector's long press, read later by the runnable.
     */
    private float mTapX, mTapY;
    /**
     * Becomes true once movement passes the threshold and stays true until the next down event.
     */
    private boolean mIsMove = false;

    /**
     * Constructor for WallMarkerTouchMoveListener.
     *
     * @param context                       Context of the calling activity.
     * @param wallMarkerCallback            Callback to handle wall marker movement.
     * @param wallMarkerClickCallback       Callback to handle wall marker clicks.
     * @param predictiveLayout              Parent layout for the predictive view.
     * @param markerEnum                    Enum representing the type of wall marker.
     */
    public WallMarkerTouchMoveListener(Context context,
                                       WallMarkerMoveCallback wallMarkerCallback,
                                       WallMarkerClickCallback wallMarkerClickCallback,
                                       PredictiveLayout predictiveLayout,
                                       MarkerEnum markerEnum) {
        // The detector has its own listener, so only long presses reach it; this class's
        // onSingleTapConfirmed is called directly from onClick.
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                mTapX = e.getX();
                mTapY = e.getY();
                handleLongPress();
            }
        });

        mWallMarkerMoveCallback = wallMarkerCallback;
        mWallMarkerClickCallback = wallMarkerClickCallback;
        mParent = predictiveLayout;
        mMarkerEnum = markerEnum;
        // The no-argument Handler binds to the calling thread's Looper, so construction must
        // happen on a thread that has one.
        longPressHandler = new Handler();
        longPressRunnable = new Runnable() {
            @Override
            public void run() {
                // Acts only if the active wall is still waiting for a long tap; any move in
                // between has removed this runnable.
                WallView v = predictiveLayout.getWallViewActive();
                if (v != null
                        && v.getStatusView() == WallView.StatusView.WAIT_LONG_TAP) {
                    if (mWallMarkerClickCallback != null) {
                        v.setStatusView(WallView.StatusView.SHOW_MENU);
                        // Defaults to MIDDLE unless the click callback carries its own marker
                        // type.
                        MarkerEnum markerEnum = MarkerEnum.MIDDLE;
                        if (mWallMarkerClickCallback instanceof WallMarkerClick){
                            markerEnum =  ((WallMarkerClick) mWallMarkerClickCallback).getmMarkerEnum();
                        }
                        // Counts the markers of the active wall whose tap radius is active; the
                        // click is reported only when at most one is active.
                        int sumPoints = 0;
                        if (v.getMarkerView(MarkerEnum.MIDDLE).getIsActiveTap()) {
                            sumPoints ++;
                        }
                        if (v.getMarkerView(MarkerEnum.SECOND).getIsActiveTap()) {
                            sumPoints ++;
                        }
                        if (v.getMarkerView(MarkerEnum.FIRST).getIsActiveTap()) {
                            sumPoints ++;
                        }
                        if (sumPoints <=1) {
                            double markerElementX = 0;
                            double markerElementY = 0;

                            // Without that marker view, the click is reported at (0, 0).
                            if (v.getMarkerView(markerEnum) != null) {
                                markerElementX = getRelativeX1(v.
                                                getMarkerView(markerEnum), mTapX,
                                        mTapY);
                                markerElementY = getRelativeY1(v.
                                        getMarkerView(markerEnum), mTapX,
                                        mTapY);
                            }
                            // ACTION_UP here marks a long press, unlike the ACTION_DOWN sent for a
                            // short tap.
                            mWallMarkerClickCallback.
                                    onWallMarkerClick(MotionEvent.ACTION_UP,
                                            (float) markerElementX,
                                            (float) markerElementY);
                        }
                    }

                }
            }
        };
    }

    /**
     * Removing before posting keeps at most one pending runnable.
     */
    private void handleLongPress() {
        longPressHandler.removeCallbacks(longPressRunnable);
        longPressHandler.postDelayed(longPressRunnable, LONG_PRESS_TIMEOUT);
    }

    private void cancelLongPressHandler() {
        longPressHandler.removeCallbacks(longPressRunnable);
    }

    /**
     * Get center view.
     *
     * @param view View whose center is computed.
     * @return double[]
     */
    private double[] getCenterView(View view) {
        // Uses layout bounds, so the centre ignores translation and rotation; for left 100, right
        // 140 the x is 120.
        PointPredictive startPointPredictive = new PointPredictive(view.getLeft(), view.getTop());
        PointPredictive endPointPredictive = new PointPredictive(view.getRight(), view.getBottom());
        PointPredictive middlePoint = FloatMathHelper.getMiddleLine(startPointPredictive, endPointPredictive);
        return new double[]{middlePoint.getX(), middlePoint.getY()};
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The detector sees events only when a click callback exists; an event it reports as
        // handled goes no further.
        if (mWallMarkerClickCallback != null && mGestureDetector.onTouchEvent(event)) {
            return true;
        }
        // The listener is attached to WallMarkerView instances, and the marker type is read from
        // the view.
        WallMarkerView v = ((WallMarkerView) view);

        // Somente o centro vai poder tocar e verificar se o ponto de toque está dentro da área do item.
        if (v.getMarkerEnum() == MarkerEnum.MIDDLE &&
                event.getAction() != MotionEvent.ACTION_MOVE) {
            if (view instanceof WallMarkerView) {
                WallMarkerView wallMarkerView = (WallMarkerView) view;
                Wall wall = wallMarkerView.getMarkerPoints().getWallView().getWall();
                // Straight walls skip the hit test; for bent walls the touch point is rotated into
                // parent space and divided by the scale before it is tested.
                if (wall.getBend() != 0) {

                    double xRelative = getRelativeX1(view, event.getX(), event.getY()) / mParent.getScale();
                    double yRelative = getRelativeY1(view, event.getX(), event.getY()) / mParent.getScale();
                    if (
                            !mParent.checkPointInsideWall(wall, (float) xRelative, (float) yRelative)) {
                        return false;
                    }
                }
            }
        }
        // A second finger before any drag aborts; tracked pointers are ended through a synthetic
        // cancel, which passes back through onTouch.
        if (event.getPointerCount() > 1 && !mIsMove){
            if (!arrayPointerId.isEmpty()) {
                this.sendStop(view, MotionEvent.ACTION_CANCEL, event.getX(), event.getY());
            }
            return false;
        }
        int motionPointerId;
        double[] startPoint;
        final int TIME_ON_CLICK = 200;
        final float MIN_DISTANCE_ON_CLICK = 10.0f; // Distância mínima (em pixels)
        // The threshold never drops below 10 px and grows only when zoomed out: scale 4 gives
        // max(10, 5) = 10, and scale 0.25 gives max(10, 20) = 20.
        float minDistance = Math.max(MIN_DISTANCE_ON_CLICK, (float) (MIN_DISTANCE_ON_CLICK / Math.sqrt(mParent.getScale())));
        long timeDifference;
        WallView wallView;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                motionPointerId = event.getPointerId(event.getActionIndex());
                touchStartTime = System.currentTimeMillis();
                arrayPointerId.add(motionPointerId);
                startPoint = getCenterView(view);
                // Subtracting the view centre stores where inside the marker it was grabbed.
                deltaX = getRelativeX(view, event.getX(), event.getY()) - startPoint[0];
                deltaY = getRelativeY(view, event.getX(), event.getY()) - startPoint[1];
                touchStartX = event.getRawX();
                touchStartY = event.getRawY();
                // Resets the drag flag so that each gesture starts as a possible tap.
                mIsMove = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Loop through all pointer IDs.
                for (int i = 0; i < event.getPointerCount(); i++) {
                    int pointerId = event.getPointerId(i);
                    if (arrayPointerId.contains(pointerId)) {

                        // Uses the event's raw coordinates, not those of pointer i, so the primary
                        // pointer decides.
                        if (Math.abs(event.getRawX() - touchStartX) > minDistance ||
                                Math.abs(event.getRawY() - touchStartY) > minDistance) {
                            // O movimento é significativo (por exemplo, o toque saiu do elemento)
                            mIsMove = true;
                        }

                        if (mIsMove) {
                            wallView = mParent.getWallViewActive();
                            if (wallView != null &&
                                    wallView.getStatusView() != WallView.StatusView.MOVE) {
                                wallView.setStatusView(WallView.StatusView.MOVE);
                            }
                            // Rotating the local point back into parent space and removing the
                            // grab offset gives the new centre position.
                            double newX = getRelativeX(view, event.getX(), event.getY()) - deltaX;
                            double newY = getRelativeY(view, event.getX(), event.getY()) - deltaY;
                            mWallMarkerMoveCallback.onWallMarkerMove(view, newX, newY, false);
                            // A drag cancels any pending long-press menu.
                            cancelLongPressHandler();
                        }
                        // Reports at most once per move event, for the first tracked pointer
                        // found.
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                motionPointerId = event.getPointerId(event.getActionIndex());
                // Compares with touchStartTime, so the time counts from the latest down on this
                // view.
                timeDifference = System.currentTimeMillis() - touchStartTime;
                // Lifting within 200 ms without moving is a tap; it returns before the end report
                // and before the pointer is removed from the set.
                if (!mIsMove &&
                        timeDifference < TIME_ON_CLICK) { // View tapped
                    this.onClick(view, event);
                    return true;
                }
                // Only pointers that went down here send the final position with isEnd true.
                if (arrayPointerId.contains(motionPointerId)) {
                    double newX = getRelativeX(view, event.getX(), event.getY()) - deltaX;
                    double newY = getRelativeY(view, event.getX(), event.getY()) - deltaY;
                    mWallMarkerMoveCallback.onWallMarkerMove(view, newX, newY, true);
                    cancelLongPressHandler();
                }
                arrayPointerId.remove(motionPointerId);
                break;
            case MotionEvent.ACTION_CANCEL:
                // Only cancels tagged with meta state -777 or -555 finish the move and clear the
                // tracked pointers; other cancels leave them unchanged.
                int metaState = event.getMetaState();
                if (metaState == -777 || metaState == -555) {
                    double newX = getRelativeX(view, event.getX(), event.getY()) - deltaX;
                    double newY = getRelativeY(view, event.getX(), event.getY()) - deltaY;
                    mWallMarkerMoveCallback.onWallMarkerMove(view, newX, newY, true);
                    cancelLongPressHandler();
                    arrayPointerId.clear();
                }
                break;
            default:
                // Other actions are left unhandled.
                return false;
        }
        return true;
    }

    private void onClick(View view, MotionEvent event) {
        this.onSingleTapConfirmed(event);
    }

    /**
     * Stops the current motion event.
     * @param view Target view
     * @param actionToCancel Action to cancel
     * @param x The x of the event
     * @param y The y of the event
     */
    private void sendStop(View view, int actionToCancel, float x, float y) {
        // The synthetic event is stamped 10 ms after its down time.
        long downTime = SystemClock.uptimeMillis();
        long now = downTime + 10;

        // The last argument is the meta state; -777 lets onTouch tell this cancel apart from
        // system cancels.
        MotionEvent event = MotionEvent.obtain(
                downTime,
                now,
                actionToCancel,
                x, y, -777 // -777 to identify the event
        );

        // Dispatching runs the view's touch listener again, so this listener's own onTouch handles
        // the cancel.
        view.dispatchTouchEvent(event);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        if (mWallMarkerClickCallback != null) {
            // Coordinates are local to the marker view, not in parent space.
            mWallMarkerClickCallback.
                    onWallMarkerClick(MotionEvent.ACTION_DOWN, event.getX(), event.getY());
        }
        return true;
    }

    private double getRelativeX(View view, double posX, double posY) {
        // Rotates about the view's top-left corner; with rotation 0 the result is view.getX() +
        // posX.
        return view.getX() + posX * Math.cos(Math.toRadians(view.getRotation())) -
                posY * Math.sin(Math.toRadians(view.getRotation()));
    }

    /**
     * Get the relative y position.
     *
     * @param posX Position x.
     * @param posY Position y.
     * @return Relative y position.
     */
    private double getRelativeY(View view, double posX, double posY) {
        return view.getY() + posY * Math.cos(Math.toRadians(view.getRotation())) +
                posX * Math.sin(Math.toRadians(view.getRotation()));
    }

    /**
     * Rotates about the view centre. For x 100, width 40, rotation 90 and touch (40, 20), the
     * pivot is 20 and the result is 100 + 20·0 − 0·1 + 20 = 120.
     */
    private double getRelativeX1(View view, double posX, double posY) {
        float pivotX = view.getWidth() / 2f;
        float pivotY = view.getHeight() / 2f;
        double rotation = Math.toRadians(view.getRotation());
        double viewX = view.getX();
        double relativeX = viewX + (posX - pivotX) * Math.cos(rotation) - (posY - pivotY) * Math.sin(rotation) + pivotX;

        return relativeX;
    }

    /**
     * Same centre-pivot rotation for y; in that example the result is y + 0·0 + 20·1 + 20, which
     * is y + 40.
     */
    private double getRelativeY1(View view, double posX, double posY) {
        float pivotX = view.getWidth() / 2f;
        float pivotY = view.getHeight() / 2f;
        float rotation = view.getRotation();
        double cosAngle = Math.cos(Math.toRadians(rotation));
        double sinAngle = Math.sin(Math.toRadians(rotation));
        double viewY = view.getY();
        double relativeY = viewY + (posY - pivotY) * cosAngle + (posX - pivotX) * sinAngle + pivotY;

        return relativeY;
    }

    /**
     * Interface for the wall marker clicking callback.
     */
    public interface WallMarkerClickCallback {
        /**
         * Called when a wall marker is clicked.
         *
         * @param actionEvent The action event. MotionEvent.ACTION_UP for LongPress.
         * @param x    The x-coordinate of the marker.
         * @param y    The y-coordinate of the marker.
         */
        void onWallMarkerClick(int actionEvent, float x, float y);
    }

    /**
     * Interface for the wall marker move callback.
     */
    public interface WallMarkerMoveCallback {
        /**
         * Called when a wall marker is moved.
         *
         * @param view The view that was moved.
         * @param x    The new x-coordinate of the marker.
         * @param y    The new y-coordinate of the marker.
         * @param isEnd Indicates whether the wall marker have finished moving.
         */
        void onWallMarkerMove(View view, double x, double y, boolean isEnd);
    }
}
