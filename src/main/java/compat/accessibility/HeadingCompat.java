/*
 * Marks or unmarks a node as a heading by calling the platform setter directly.
 */
package compat.accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

public abstract class HeadingCompat {
    public static void setHeading(AccessibilityNodeInfo info, boolean isHeading) {
        info.setHeading(isHeading);
    }
}
