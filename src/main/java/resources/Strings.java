package resources;

/**
 * Resource-id holder: static, non-final int fields, each holding the id of a resource in
 * src/main/res (generated R of com.lansatec.netspot).
 */
public abstract class Strings {
    public static int area_format = com.lansatec.netspot.R.string.area_format;
    public static int section_large = com.lansatec.netspot.R.string.section_large;
    public static int section_more = com.lansatec.netspot.R.string.section_more;
    public static int section_quick = com.lansatec.netspot.R.string.section_quick;
    public static int section_room = com.lansatec.netspot.R.string.section_room;
}
