package app.resources;

/**
 * Resource-id holder: static, non-final int fields, each holding the id of a resource in
 * src/main/res (generated R of com.lansatec.netspot).
 */
public abstract class Menus {
    public static int menu_list = com.lansatec.netspot.R.menu.menu_list;
}
