/*
 * Immutable pair of a drawable resource id and the title text for one carousel page.
 */
package paywall;

public class PageItem {
    private final int iconRes;
    private final String title;

    public PageItem(int iconRes, String title) {
        this.iconRes = iconRes;
        this.title = title;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getTitle() {
        return title;
    }
}
