/*
 * Sets a supplied LinearLayout to GONE when the animation it listens to ends, so the layout stops
 * taking space in its parent. A SwipeHelper is stored alongside it.
 */
package com.lansatec.netspot.speedtest;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.LinearLayout;

class SwipeHideLayoutListener extends AnimatorListenerAdapter {

    final SwipeHelper helper;
    final LinearLayout tempLayout;

    SwipeHideLayoutListener(final SwipeHelper helper, final LinearLayout tempLayout) {
        this.helper = helper;
        this.tempLayout = tempLayout;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        tempLayout.setVisibility(View.GONE);
    }
}
