/*
 * Sets whether a node can take screen reader focus by calling the platform setter directly.
 */
package compat.accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

public abstract class ScreenReaderFocusCompat {
    public static void setScreenReaderFocusable(
            AccessibilityNodeInfo info, boolean isScreenReaderFocusable) {
        info.setScreenReaderFocusable(isScreenReaderFocusable);
    }
}
