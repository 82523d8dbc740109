package app;

/**
 * Resource-id holder: static, non-final int fields, each holding the id of a resource in
 * src/main/res (generated R of com.lansatec.netspot).
 */
public abstract class Drawables {
    public static int ic_aim_marker = com.lansatec.netspot.R.drawable.ic_aim_marker;
    public static int ic_aim_router = com.lansatec.netspot.R.drawable.ic_aim_router;
    public static int ic_checkbox_checked = com.lansatec.netspot.R.drawable.ic_checkbox_checked;
    public static int ic_checkbox_unchecked = com.lansatec.netspot.R.drawable.ic_checkbox_unchecked;
    public static int ic_refresh_disabled = com.lansatec.netspot.R.drawable.ic_refresh_disabled;
    public static int ic_refresh_enabled = com.lansatec.netspot.R.drawable.ic_refresh_enabled;
}
