/*
 * Returns the platform's page-up accessibility action through one static getter, without state.
 */
package compat.accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

public abstract class PageUpActionCompat {
    public static AccessibilityNodeInfo.AccessibilityAction getPageUpAction() {
        return AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_UP;
    }
}
