/*
 * Each field takes its R.layout id when the class is initialized; since none is final, they cannot
 * be switch case labels. Several field names differ from their resource names (actionApplyLayout
 * reads R.layout.action_apply_layout), so search by the R name when renaming a layout file.
 */
package resources;

/**
 * Resource-id holder: static, non-final int fields, each holding the id of a resource in
 * src/main/res (generated R of com.lansatec.netspot).
 */
public abstract class LayoutIds {
    public static int actionApplyLayout = com.lansatec.netspot.R.layout.action_apply_layout;
    public static int actionClearFilterLayout = com.lansatec.netspot.R.layout.action_clear_filter_layout;
    public static int actionResetLayout = com.lansatec.netspot.R.layout.action_reset_layout;
    public static int band_fragment = com.lansatec.netspot.R.layout.band_fragment;
    public static int calibration_overlay = com.lansatec.netspot.R.layout.calibration_overlay;
    public static int channel_row = com.lansatec.netspot.R.layout.channel_row;
    public static int clearAction = com.lansatec.netspot.R.layout.clear_action;
    public static int filter_dialog = com.lansatec.netspot.R.layout.filter_dialog;
    /**
     * CamelCase fields here map to snake_case layout files, as fragmentBleDevice to
     * fragment_ble_device.
     */
    public static int fragmentBleDevice = com.lansatec.netspot.R.layout.fragment_ble_device;
    public static int fragmentEditText = com.lansatec.netspot.R.layout.fragment_edit_text;
    public static int fragmentSignalSettings = com.lansatec.netspot.R.layout.fragment_signal_settings;
    public static int fragmentWifiSelection = com.lansatec.netspot.R.layout.fragment_wifi_selection;
    public static int g0 = com.lansatec.netspot.R.layout.g0;
    public static int indicator_overlay = com.lansatec.netspot.R.layout.indicator_overlay;
    public static int saveAction = com.lansatec.netspot.R.layout.save_action;
}
