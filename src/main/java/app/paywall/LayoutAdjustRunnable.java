/*
 * Defers PayWallFragment.adjustImageLayout until after the current layout pass. updateLayout posts
 * it to the root view with the banner image, the layouts around it and a target height. Holding
 * them as final fields lets the static method run later without looking the views up again.
 */
package app.paywall;

import android.widget.ImageView;
import android.widget.LinearLayout;

public final class LayoutAdjustRunnable implements Runnable {
    public final PayWallFragment fragment;
    public final ImageView imageView;
    public final LinearLayout topLayout;
    public final LinearLayout bottomLayout;
    public final LinearLayout anchorLayout;
    /**
     * Target banner height: the screen height divided by 4.2, passed through dpToPx on Chromebook.
     */
    public final float offset;

    public LayoutAdjustRunnable(
            PayWallFragment fragment,
            ImageView imageView,
            LinearLayout topLayout,
            LinearLayout bottomLayout,
            LinearLayout anchorLayout,
            float offset) {
        this.fragment = fragment;
        this.imageView = imageView;
        this.topLayout = topLayout;
        this.bottomLayout = bottomLayout;
        this.anchorLayout = anchorLayout;
        this.offset = offset;
    }

    @Override
    public final void run() {
        PayWallFragment.adjustImageLayout(fragment, imageView, topLayout, bottomLayout, anchorLayout, offset);
    }
}
