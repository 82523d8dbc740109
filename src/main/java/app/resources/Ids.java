/*
 * Copies view and menu-item ids from the generated R class into static, non-final int fields,
 * named exactly as their ids and kept in alphabetical order.
 */
package app.resources;

/**
 * Resource-id holder: static, non-final int fields, each holding the id of a resource in
 * src/main/res (generated R of com.lansatec.netspot).
 */
public abstract class Ids {
    /**
     * Suited to findViewById or to comparing with MenuItem.getItemId; being non-final, these fit
     * in if-else chains but not as switch case labels.
     */
    public static int action_search = com.lansatec.netspot.R.id.action_search;
    public static int action_search_delete = com.lansatec.netspot.R.id.action_search_delete;
    public static int delete_project_menu_item = com.lansatec.netspot.R.id.delete_project_menu_item;
    public static int image_toggle_list = com.lansatec.netspot.R.id.image_toggle_list;
    public static int import_item = com.lansatec.netspot.R.id.import_item;
    public static int layout_toggle_list = com.lansatec.netspot.R.id.layout_toggle_list;
    /**
     * map_empty, map_empty_layout and map_empty_text are three separate ids; a view found by one
     * is not found by another.
     */
    public static int map_empty = com.lansatec.netspot.R.id.map_empty;
    public static int map_empty_layout = com.lansatec.netspot.R.id.map_empty_layout;
    public static int map_empty_text = com.lansatec.netspot.R.id.map_empty_text;
    public static int map_filter_bar = com.lansatec.netspot.R.id.map_filter_bar;
    public static int map_list = com.lansatec.netspot.R.id.map_list;
    public static int menu_feedback = com.lansatec.netspot.R.id.menu_feedback;
    public static int menu_help2 = com.lansatec.netspot.R.id.menu_help2;
    public static int nested_content = com.lansatec.netspot.R.id.nested_content;
    /**
     * orderBy1 to orderBy3 are three separate R entries; nothing here derives one from another, so
     * each needs its own lookup.
     */
    public static int orderBy1 = com.lansatec.netspot.R.id.orderBy1;
    public static int orderBy2 = com.lansatec.netspot.R.id.orderBy2;
    public static int orderBy3 = com.lansatec.netspot.R.id.orderBy3;
    public static int progress_bar_view = com.lansatec.netspot.R.id.progress_bar_view;
    public static int select_all_projects_menu_item = com.lansatec.netspot.R.id.select_all_projects_menu_item;
    public static int select_projects_menu_item = com.lansatec.netspot.R.id.select_projects_menu_item;
    public static int textSortBy = com.lansatec.netspot.R.id.textSortBy;
}
