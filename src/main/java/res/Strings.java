/*
 * Each field copies its R.string id when the class is first used. The fields are not final
 * constants, so callers read them at run time and cannot put them in switch case labels.
 */
package res;

/**
 * Resource-id holder: static, non-final int fields, each holding the id of a resource in
 * src/main/res (generated R of com.lansatec.netspot).
 */
public abstract class Strings {
    public static int textCalibrating = com.lansatec.netspot.R.string.textCalibrating;
    public static int textEnableWifi = com.lansatec.netspot.R.string.textEnableWifi;
    public static int textFeatureUnavailable = com.lansatec.netspot.R.string.textFeatureUnavailable;
    public static int textLater = com.lansatec.netspot.R.string.textLater;
    public static int textSetupMap = com.lansatec.netspot.R.string.textSetupMap;
    public static int textStartPlanning = com.lansatec.netspot.R.string.textStartPlanning;
    public static int textStartSurvey = com.lansatec.netspot.R.string.textStartSurvey;
    public static int textSurveyInProgress = com.lansatec.netspot.R.string.textSurveyInProgress;
    public static int textWifiDisabled = com.lansatec.netspot.R.string.textWifiDisabled;
    public static int action_not_available = com.lansatec.netspot.R.string.action_not_available;
    public static int menu_predictive_calibration = com.lansatec.netspot.R.string.menu_predictive_calibration;
    /**
     * This field and the four section_* fields below hold the same R.string ids as the like-named
     * fields in resources.Strings; renaming a resource means updating both classes.
     */
    public static int area_format = com.lansatec.netspot.R.string.area_format;
    public static int section_quick = com.lansatec.netspot.R.string.section_quick;
    public static int section_room = com.lansatec.netspot.R.string.section_room;
    public static int section_large = com.lansatec.netspot.R.string.section_large;
    public static int section_more = com.lansatec.netspot.R.string.section_more;
}
