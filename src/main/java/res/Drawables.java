package res;

/**
 * Resource-id holder: static, non-final int fields, each holding the id of a resource in
 * src/main/res (generated R of com.lansatec.netspot).
 */
public abstract class Drawables {
    public static int buttonStart = com.lansatec.netspot.R.drawable.button_start;
    public static int buttonStop = com.lansatec.netspot.R.drawable.button_stop;
    public static int buttonWait = com.lansatec.netspot.R.drawable.button_wait;
    public static int iconAimPlanning = com.lansatec.netspot.R.drawable.icon_aim_planning;
    public static int iconAimSurvey = com.lansatec.netspot.R.drawable.icon_aim_survey;
}
