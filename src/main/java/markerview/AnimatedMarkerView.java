/*
 * An image view that switches between two animated vector drawables. startAnimation shows and
 * plays the click animation from the start; a following switchTo moves on to the pulse animation
 * and registers the caller's completion callback on it, and a second switchTo stops the pulse. It
 * also keeps a click callback that a touch listener can set and read back.
 */
package markerview;

import android.content.Context;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.AnimatedVectorDrawable;

import androidx.appcompat.widget.AppCompatImageView;

import com.lansatec.netspot.menu.tools.MarkerTouchMoveListener;

import np.NPFog;

public class AnimatedMarkerView extends AppCompatImageView {

    private AnimatedVectorDrawable clickDrawable;
    private AnimatedVectorDrawable pulseDrawable;
    private AnimatedVectorDrawable currentDrawable;
    private MarkerTouchMoveListener.MarkerClickCallback markerClickCallback;

    public AnimatedMarkerView(Context context) {
        super(context);

        // Both drawables are loaded once per view; the click drawable is shown at first but not
        // started, and currentDrawable stays null until startAnimation runs.
        pulseDrawable = (AnimatedVectorDrawable) context.getDrawable(NPFog.d(2131233867));
        clickDrawable = (AnimatedVectorDrawable) context.getDrawable(NPFog.d(2131233866));

        setImageDrawable(clickDrawable);
    }

    public void startAnimation() {
        // Stopping the previous drawable first keeps only one animation running; on the first call
        // there is nothing to stop.
        if(currentDrawable != null)
            currentDrawable.stop();

        currentDrawable = clickDrawable;
        setImageDrawable(currentDrawable);
        currentDrawable.start();
    }

    public void switchTo(Animatable2.AnimationCallback animationCallback) {

        // With currentDrawable still null, before any startAnimation, neither branch applies and
        // the call does nothing.
        if(currentDrawable == clickDrawable) {
            currentDrawable = pulseDrawable;
            setImageDrawable(currentDrawable);
            pulseDrawable.registerAnimationCallback(animationCallback);
            pulseDrawable.start();
        } else if(currentDrawable == pulseDrawable)
            pulseDrawable.stop();
    }

    public MarkerTouchMoveListener.MarkerClickCallback getMarkerClickCallback() {
        return markerClickCallback;
    }

    public void setMarkerClickCallback(MarkerTouchMoveListener.MarkerClickCallback markerClickCallback) {
        this.markerClickCallback = markerClickCallback;
    }

}
