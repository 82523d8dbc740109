/*
 * Each field is filled from R.string when the class is first initialized, and being non-final none
 * can be a switch case label. core.StringIds has the same simple name, so an import must name this
 * package to reach these fields.
 */
package resources;

/**
 * Resource-id holder: static, non-final int fields, each holding the id of a resource in
 * src/main/res (generated R of com.lansatec.netspot).
 */
public abstract class StringIds {
    public static int A0 = com.lansatec.netspot.R.string.A0;
    public static int F4 = com.lansatec.netspot.R.string.F4;
    public static int G0 = com.lansatec.netspot.R.string.G0;
    public static int H0 = com.lansatec.netspot.R.string.H0;
    /**
     * From here the field names match the R.string names exactly, so renaming a string resource
     * means renaming the field too.
     */
    public static int band_filter_title = com.lansatec.netspot.R.string.band_filter_title;
    public static int best_channels_title = com.lansatec.netspot.R.string.best_channels_title;
    public static int calibration_range = com.lansatec.netspot.R.string.calibration_range;
    public static int cancel = com.lansatec.netspot.R.string.cancel;
    public static int filter_dialog_title = com.lansatec.netspot.R.string.filter_dialog_title;
    public static int network_label = com.lansatec.netspot.R.string.network_label;
    public static int networks_suffix = com.lansatec.netspot.R.string.networks_suffix;
    public static int noNetworksSelected = com.lansatec.netspot.R.string.noNetworksSelected;
    public static int ok = com.lansatec.netspot.R.string.ok;
    public static int resetConfirmation = com.lansatec.netspot.R.string.resetConfirmation;
    public static int room_size_error = com.lansatec.netspot.R.string.room_size_error;
    public static int security_filter_title = com.lansatec.netspot.R.string.security_filter_title;
    public static int txPower = com.lansatec.netspot.R.string.txPower;
    /**
     * The unit fields cover feet, kilometres and metres; unit_m and unit_meters are separate
     * resources.
     */
    public static int unit_feet = com.lansatec.netspot.R.string.unit_feet;
    public static int unit_km = com.lansatec.netspot.R.string.unit_km;
    public static int unit_m = com.lansatec.netspot.R.string.unit_m;
    public static int unit_meters = com.lansatec.netspot.R.string.unit_meters;
}
