/*
 * Copies drawable resource ids from the generated R class into static, non-final int fields, named
 * as their resources and listed alphabetically; being non-final, none of them can be a switch case
 * label.
 */
package app.resources;

/**
 * Resource-id holder: static, non-final int fields, each holding the id of a resource in
 * src/main/res (generated R of com.lansatec.netspot).
 */
public abstract class DrawableIds {
    /**
     * Ids only: a Drawable comes from passing one to ContextCompat.getDrawable or to a view's
     * setImageResource.
     */
    public static int dash_active = com.lansatec.netspot.R.drawable.dash_active;
    public static int dash_inactive = com.lansatec.netspot.R.drawable.dash_inactive;
    public static int error_warning = com.lansatec.netspot.R.drawable.error_warning;
    public static int icon_paywall_health = com.lansatec.netspot.R.drawable.icon_paywall_health;
    public static int icon_paywall_measure = com.lansatec.netspot.R.drawable.icon_paywall_measure;
    public static int icon_paywall_modifiers = com.lansatec.netspot.R.drawable.icon_paywall_modifiers;
    public static int img_paywall_landscape = com.lansatec.netspot.R.drawable.img_paywall_landscape;
    public static int img_paywall_portrait = com.lansatec.netspot.R.drawable.img_paywall_portrait;
    public static int progress_drawable_default = com.lansatec.netspot.R.drawable.progress_drawable_default;
    public static int progress_drawable_disabled = com.lansatec.netspot.R.drawable.progress_drawable_disabled;
    public static int progress_drawable_red = com.lansatec.netspot.R.drawable.progress_drawable_red;
    public static int prolet_list_normal_icon = com.lansatec.netspot.R.drawable.prolet_list_normal_icon;
    /**
     * The four speedtest_button_ backgrounds are separate resources; deleting one from res breaks
     * the build here, since its initializer names the R field.
     */
    public static int speedtest_button_play_bg = com.lansatec.netspot.R.drawable.speedtest_button_play_bg;
    public static int speedtest_button_retry_bg = com.lansatec.netspot.R.drawable.speedtest_button_retry_bg;
    public static int speedtest_button_stop_bg = com.lansatec.netspot.R.drawable.speedtest_button_stop_bg;
    public static int speedtest_button_wait_bg = com.lansatec.netspot.R.drawable.speedtest_button_wait_bg;
}
