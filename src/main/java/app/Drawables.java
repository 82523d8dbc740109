/*
 * Copies drawable resource ids from the generated R class into static int fields, set once when
 * the class is first initialized.
 */
package app;

/**
 * Resource-id holder: static, non-final int fields, each holding the id of a resource in
 * src/main/res (generated R of com.lansatec.netspot).
 */
public abstract class Drawables {
    /**
     * Fields are not final, so they are not constant expressions: they cannot serve as switch case
     * labels, and a reassignment is seen by every later reader.
     */
    public static int ic_aim_marker = com.lansatec.netspot.R.drawable.ic_aim_marker;
    public static int ic_aim_router = com.lansatec.netspot.R.drawable.ic_aim_router;
    public static int ic_checkbox_checked = com.lansatec.netspot.R.drawable.ic_checkbox_checked;
    public static int ic_checkbox_unchecked = com.lansatec.netspot.R.drawable.ic_checkbox_unchecked;
    public static int ic_refresh_disabled = com.lansatec.netspot.R.drawable.ic_refresh_disabled;
    public static int ic_refresh_enabled = com.lansatec.netspot.R.drawable.ic_refresh_enabled;
    /**
     * buttonStart through iconAimPlanning are camelCase forms of snake_case resource names, e.g.
     * buttonStart holds R.drawable.button_start, so search res by the R name, not by the field
     * name.
     */
    public static int buttonStart = com.lansatec.netspot.R.drawable.button_start;
    public static int buttonStop = com.lansatec.netspot.R.drawable.button_stop;
    public static int buttonWait = com.lansatec.netspot.R.drawable.button_wait;
    public static int iconAimSurvey = com.lansatec.netspot.R.drawable.icon_aim_survey;
    public static int iconAimPlanning = com.lansatec.netspot.R.drawable.icon_aim_planning;
    public static int home_location_icon = com.lansatec.netspot.R.drawable.home_location_icon;
    public static int office_location_icon = com.lansatec.netspot.R.drawable.office_location_icon;
    public static int room_location_icon = com.lansatec.netspot.R.drawable.room_location_icon;
    public static int signal_tower_icon = com.lansatec.netspot.R.drawable.signal_tower_icon;
}
