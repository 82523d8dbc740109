/*
 * Copies color resource ids from the generated R class into static int fields, one per color, each
 * named exactly as its resource and listed in alphabetical order. The fields are not final, so
 * none can be a switch case label, and a reassignment changes what every later reader gets.
 */
package app.resources;

/**
 * Resource-id holder: static, non-final int fields, each holding the id of a resource in
 * src/main/res (generated R of com.lansatec.netspot).
 */
public abstract class ColorIds {
    /**
     * These are resource ids, not ARGB values: resolve one with Context.getColor or
     * ContextCompat.getColor before painting, or the id number itself is used as the color.
     */
    public static int activeText = com.lansatec.netspot.R.color.activeText;
    public static int b = com.lansatec.netspot.R.color.b;
    public static int band_button_selected = com.lansatec.netspot.R.color.band_button_selected;
    public static int band_button_text = com.lansatec.netspot.R.color.band_button_text;
    public static int button_text = com.lansatec.netspot.R.color.button_text;
    public static int channel_summary = com.lansatec.netspot.R.color.channel_summary;
    public static int channel_summary_none = com.lansatec.netspot.R.color.channel_summary_none;
    /**
     * colorNormal, colorSelected and colorText are three separate resources; nothing here ties one
     * to another, so each must be changed on its own.
     */
    public static int colorNormal = com.lansatec.netspot.R.color.colorNormal;
    public static int colorSelected = com.lansatec.netspot.R.color.colorSelected;
    public static int colorText = com.lansatec.netspot.R.color.colorText;
    public static int connected_text = com.lansatec.netspot.R.color.connected_text;
    public static int current_cell = com.lansatec.netspot.R.color.current_cell;
    public static int doneTextActive = com.lansatec.netspot.R.color.doneTextActive;
    public static int doneTextInactive = com.lansatec.netspot.R.color.doneTextInactive;
    public static int grid_line = com.lansatec.netspot.R.color.grid_line;
    public static int grid_line_dash = com.lansatec.netspot.R.color.grid_line_dash;
    /**
     * highlight and paywall_highlight are two different color entries; changing one in res does
     * not change the other.
     */
    public static int highlight = com.lansatec.netspot.R.color.highlight;
    public static int hintGood = com.lansatec.netspot.R.color.hintGood;
    public static int hintNormal = com.lansatec.netspot.R.color.hintNormal;
    public static int inactiveText = com.lansatec.netspot.R.color.inactiveText;
    public static int invalidValue = com.lansatec.netspot.R.color.invalidValue;
    public static int l = com.lansatec.netspot.R.color.l;
    public static int labelStroke = com.lansatec.netspot.R.color.labelStroke;
    public static int labelText = com.lansatec.netspot.R.color.labelText;
    public static int last_seen_text = com.lansatec.netspot.R.color.last_seen_text;
    public static int listBackground = com.lansatec.netspot.R.color.listBackground;
    public static int m = com.lansatec.netspot.R.color.m;
    public static int outOfRangeText = com.lansatec.netspot.R.color.outOfRangeText;
    public static int paywall_highlight = com.lansatec.netspot.R.color.paywall_highlight;
    /**
     * Each initializer names its R field at compile time, so deleting or renaming a color resource
     * without updating the matching field here fails the build.
     */
    public static int results_primary = com.lansatec.netspot.R.color.results_primary;
    public static int results_secondary = com.lansatec.netspot.R.color.results_secondary;
    public static int results_tertiary = com.lansatec.netspot.R.color.results_tertiary;
    public static int retry_button_text = com.lansatec.netspot.R.color.retry_button_text;
    public static int scanned_cell = com.lansatec.netspot.R.color.scanned_cell;
    public static int security_icon = com.lansatec.netspot.R.color.security_icon;
    public static int security_tint = com.lansatec.netspot.R.color.security_tint;
    public static int triangle_fill = com.lansatec.netspot.R.color.triangle_fill;
    public static int unit_inactive = com.lansatec.netspot.R.color.unit_inactive;
}
