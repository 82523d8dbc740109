package resources;

/**
 * Resource-id holder: static, non-final int fields, each holding the id of a resource in
 * src/main/res (generated R of com.lansatec.netspot).
 */
public abstract class MenuIds {
    public static int editText = com.lansatec.netspot.R.menu.edit_text;
    public static int i = com.lansatec.netspot.R.menu.i;
    public static int markersSize = com.lansatec.netspot.R.menu.markers_size;
    public static int markersVisible = com.lansatec.netspot.R.menu.markers_visible;
    public static int visualizationOptions = com.lansatec.netspot.R.menu.visualization_options;
}
