/*
 * Returns the platform's page-down accessibility action through one static getter, keeping no
 * state.
 */
package compat.accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

public abstract class PageDownActionCompat {
    public static AccessibilityNodeInfo.AccessibilityAction getPageDownAction() {
        return AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_DOWN;
    }
}
