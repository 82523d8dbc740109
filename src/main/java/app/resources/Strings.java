/*
 * Copies string resource ids from the generated R class into static, non-final int fields, named
 * as their resources and in alphabetical order.
 */
package app.resources;

/**
 * Resource-id holder: static, non-final int fields, each holding the id of a resource in
 * src/main/res (generated R of com.lansatec.netspot).
 */
public abstract class Strings {
    /**
     * Same simple name as app.Strings, which holds other ids; an import or qualified name decides
     * which class a reference reaches.
     */
    public static int cancel = com.lansatec.netspot.R.string.cancel;
    public static int cannot_preview_snapshot = com.lansatec.netspot.R.string.cannot_preview_snapshot;
    public static int cannot_preview_zone = com.lansatec.netspot.R.string.cannot_preview_zone;
    public static int close = com.lansatec.netspot.R.string.close;
    public static int create_edit_snapshot = com.lansatec.netspot.R.string.create_edit_snapshot;
    public static int create_edit_zone = com.lansatec.netspot.R.string.create_edit_zone;
    /**
     * StringIds.delete reads the same R.string.delete; the two fields start equal but, being
     * non-final, can be reassigned apart.
     */
    public static int delete = com.lansatec.netspot.R.string.delete;
    public static int delete_several_projects = com.lansatec.netspot.R.string.delete_several_projects;
    public static int drop_file_message = com.lansatec.netspot.R.string.drop_file_message;
    public static int drop_file_title = com.lansatec.netspot.R.string.drop_file_title;
    public static int edit_zone_label = com.lansatec.netspot.R.string.edit_zone_label;
    public static int edit_zone_notes = com.lansatec.netspot.R.string.edit_zone_notes;
    public static int edit_zone_title = com.lansatec.netspot.R.string.edit_zone_title;
    public static int example_inst = com.lansatec.netspot.R.string.example_inst;
    public static int filter = com.lansatec.netspot.R.string.filter;
    public static int import_file_issue = com.lansatec.netspot.R.string.import_file_issue;
    public static int import_file_issue_illegal_symbols = com.lansatec.netspot.R.string.import_file_issue_illegal_symbols;
    public static int later = com.lansatec.netspot.R.string.later;
    /**
     * map_name and map_rename_failed_existed_file are separate entries; removing either from res
     * fails the build here, since each initializer names its R field.
     */
    public static int map_name = com.lansatec.netspot.R.string.map_name;
    public static int map_rename_failed_existed_file = com.lansatec.netspot.R.string.map_rename_failed_existed_file;
    public static int need_to_calibrate = com.lansatec.netspot.R.string.need_to_calibrate;
    public static int perform_calibrate_now = com.lansatec.netspot.R.string.perform_calibrate_now;
    public static int remove_map_msg = com.lansatec.netspot.R.string.remove_map_msg;
    public static int share = com.lansatec.netspot.R.string.share;
    /**
     * Being non-final, none of these ids can label a switch case; compare them with if-else
     * instead.
     */
    public static int snapshot_title = com.lansatec.netspot.R.string.snapshot_title;
}
