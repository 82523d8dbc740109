/*
 * Returns the platform's page-right accessibility action through one static getter, keeping no
 * state.
 */
package compat.accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

public abstract class PageRightActionCompat {
    public static AccessibilityNodeInfo.AccessibilityAction getPageRightAction() {
        return AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_RIGHT;
    }
}
