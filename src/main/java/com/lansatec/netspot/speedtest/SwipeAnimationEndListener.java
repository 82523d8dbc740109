/*
 * Holds a SwipeHelper reference and, when the animation it listens to ends, does only what the
 * base adapter class does.
 */
package com.lansatec.netspot.speedtest;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class SwipeAnimationEndListener extends AnimatorListenerAdapter{

    final SwipeHelper helper;

    SwipeAnimationEndListener(final SwipeHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
    }
}
