/*
 * Returns the platform's page-left accessibility action through one static getter, keeping no
 * state.
 */
package compat.accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

public abstract class PageLeftActionCompat {
    public static AccessibilityNodeInfo.AccessibilityAction getPageLeftAction() {
        return AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_LEFT;
    }
}
