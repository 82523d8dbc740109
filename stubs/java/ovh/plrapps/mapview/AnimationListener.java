/*
 * Stand-in for ovh.plrapps:mapview (not served): listener of a MapView scale animation
 * (MapView.animateScale). Does nothing unless overridden.
 */
package ovh.plrapps.mapview;

public class AnimationListener {
    public void onAnimationStart() {
    }

    public void onAnimationEnd() {
    }
}
