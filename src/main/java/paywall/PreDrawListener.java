/*
 * One-shot pre-draw hook. It removes itself on the first call, copies the image's measured height
 * into the fragment's preDrawHeight, and returns true so that frame still draws.
 */
package paywall;

import android.view.ViewTreeObserver;
import android.widget.ImageView;

class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    final PayWallFragment fragment;
    final ImageView view;

    PreDrawListener(PayWallFragment fragment, ImageView imageView) {
        this.fragment = fragment;
        this.view = imageView;
    }

    @Override
    public boolean onPreDraw() {
        this.view.getViewTreeObserver().removeOnPreDrawListener(this);
        this.fragment.setPreDrawHeight(this.view.getMeasuredHeight());
        return true;
    }
}
