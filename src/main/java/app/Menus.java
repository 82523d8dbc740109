package app;

/**
 * Resource-id holder: static, non-final int fields, each holding the id of a resource in
 * src/main/res (generated R of com.lansatec.netspot).
 */
public abstract class Menus {
    public static int map_menu = com.lansatec.netspot.R.menu.map_menu;
    public static int map_menu_predictive = com.lansatec.netspot.R.menu.map_menu_predictive;
}
