/*
 * Declares a contract for applying an action to a View, given a GestureBase. GestureBase has empty
 * abstract subclasses for tap, swipe, long-press, drag, pinch, scroll and fling gestures.
 */
package app.action;

import android.view.View;

public interface ViewAction {

    abstract class GestureBase {
    }

    boolean perform(View v, GestureBase gestureBase);

    abstract class TapAction extends GestureBase {

    }
    abstract class SwipeAction extends GestureBase {

    }
    abstract class LongPressAction extends GestureBase {

    }
    abstract class DragAction extends GestureBase {

    }
    abstract class PinchAction extends GestureBase {

    }
    abstract class ScrollAction extends GestureBase {

    }
    abstract class FlingAction extends GestureBase {

    }


}
