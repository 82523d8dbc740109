package app;

/**
 * Resource-id holder: static, non-final int fields, each holding the id of a resource in
 * src/main/res (generated R of com.lansatec.netspot).
 */
public abstract class Layouts {
    public static int fragment_map = com.lansatec.netspot.R.layout.fragment_map;
    public static int section_page = com.lansatec.netspot.R.layout.section_page;
}
