/*
 * Static pass-through helpers that set scroll limits and the virtual source on an
 * AccessibilityRecord by calling the platform setters directly, keeping no state.
 */
package compat.accessibility;

import android.view.View;
import android.view.accessibility.AccessibilityRecord;

public abstract class AccessibilityRecordHelper {
    public static void setMaxScrollX(
            AccessibilityRecord info, int scrollMax) {
        info.setMaxScrollX(scrollMax);
    }

    public static void setMaxScrollY(
            AccessibilityRecord info, int scrollMax) {
        info.setMaxScrollY(scrollMax);
    }

    /**
     * The virtual descendant id names a child inside root that has no View of its own.
     */
    public static void setSource(
            AccessibilityRecord info, View root, int virtualDescendantId) {
        info.setSource(root, virtualDescendantId);
    }
}
