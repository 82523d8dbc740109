/*
 * Stand-in for android.support.v4.view.ViewCompat of the old Android support library (not served),
 * holding the one member GraphView 4.2.2 calls; it hands on to the platform's View.
 */
package android.support.v4.view;

import android.view.View;

public class ViewCompat {
    private ViewCompat() {
    }

    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }
}
