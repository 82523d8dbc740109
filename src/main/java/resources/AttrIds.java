package resources;

/**
 * Resource-id holder: static, non-final int fields, each holding the id of a resource in
 * src/main/res (generated R of com.lansatec.netspot).
 */
public abstract class AttrIds {
    public static int selectedItemBackground = com.lansatec.netspot.R.attr.selectedItemBackground;
}
