package app.resources;

/**
 * Resource-id holder: static, non-final int fields, each holding the id of a resource in
 * src/main/res (generated R of com.lansatec.netspot).
 */
public abstract class Layouts {
    public static int _fragment_map_list = com.lansatec.netspot.R.layout.r_fragment_map_list;
}
