/*
 * Sets a node's pane title by calling the platform setter directly, keeping no state.
 */
package compat.accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

public abstract class PaneTitleCompat {
    public static void setPaneTitle(AccessibilityNodeInfo info, CharSequence pane) {
        info.setPaneTitle(pane);
    }
}
