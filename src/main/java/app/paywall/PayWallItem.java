/*
 * Immutable pair of an icon resource id and a label, the data for one carousel page in
 * PayWallAdapter.
 */
package app.paywall;

public class PayWallItem {
    private final int iconRes;
    private final String label;
    public PayWallItem(int iconRes, String label) {
        this.iconRes = iconRes;
        this.label = label;
    }
    public int getIconRes() { return iconRes; }
    public String getLabel() { return label; }
}
