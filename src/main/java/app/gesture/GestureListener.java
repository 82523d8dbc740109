/*
 * Callback for text messages, motion events, and start and stop signals.
 */
package app.gesture;

import android.view.MotionEvent;

public interface GestureListener {

    void onMessage(String msg);

    void onTouch2(MotionEvent event);

    void onStart2();

    void onStop2();
}
