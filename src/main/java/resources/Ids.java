package resources;

/**
 * Resource-id holder: static, non-final int fields, each holding the id of a resource in
 * src/main/res (generated R of com.lansatec.netspot).
 */
public abstract class Ids {
    public static int section_icon = com.lansatec.netspot.R.id.section_icon;
    public static int section_size = com.lansatec.netspot.R.id.section_size;
    public static int section_title = com.lansatec.netspot.R.id.section_title;
}
