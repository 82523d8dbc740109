package app;

/**
 * Resource-id holder: static, non-final int fields, each holding the id of a resource in
 * src/main/res (generated R of com.lansatec.netspot).
 */
public abstract class Strings {
    public static int action_not_available = com.lansatec.netspot.R.string.action_not_available;
    public static int menu_predictive_calibration = com.lansatec.netspot.R.string.menu_predictive_calibration;
}
