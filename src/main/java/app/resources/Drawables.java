package app.resources;

/**
 * Resource-id holder: static, non-final int fields, each holding the id of a resource in
 * src/main/res (generated R of com.lansatec.netspot).
 */
public abstract class Drawables {
    public static int ic_action_remove_disabled_menu = com.lansatec.netspot.R.drawable.ic_action_remove_disabled_menu;
    public static int ic_action_remove_enabled_projects_menu = com.lansatec.netspot.R.drawable.ic_action_remove_enabled_projects_menu;
    public static int ny_grid_icon = com.lansatec.netspot.R.drawable.ny_grid_icon;
    public static int ny_list_icon = com.lansatec.netspot.R.drawable.ny_list_icon;
}
