/*
 * Reads a node's tooltip text by calling the platform getter directly.
 */
package compat.accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

public abstract class TooltipTextCompat {
    public static CharSequence getTooltipText(AccessibilityNodeInfo info) {
        return info.getTooltipText();
    }
}
