package resources;

/**
 * Resource-id holder: static, non-final int fields, each holding the id of a resource in
 * src/main/res (generated R of com.lansatec.netspot).
 */
public abstract class Drawables {
    public static int home_location_icon = com.lansatec.netspot.R.drawable.home_location_icon;
    public static int office_location_icon = com.lansatec.netspot.R.drawable.office_location_icon;
    public static int room_location_icon = com.lansatec.netspot.R.drawable.room_location_icon;
    public static int signal_tower_icon = com.lansatec.netspot.R.drawable.signal_tower_icon;
}
