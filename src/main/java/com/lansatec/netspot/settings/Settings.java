package com.lansatec.netspot.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;

import com.lansatec.netspot.NetSpotHelper;

/**
 * The app's preferences, kept in one SharedPreferences file. Each value has a getter and a save
 * method under the names its callers use.
 */
public class Settings {
    private static final String PREFERENCES_NAME = "settings";
    private static final int DEFAULT_SCAN_INTERVAL = 5;

    private final SharedPreferences preferences;

    public Settings() {
        preferences = NetSpotHelper.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * Counts this start and writes the defaults that are not stored yet.
     */
    public void initializeDefaultValues() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("appStartCountTotal", preferences.getInt("appStartCountTotal", 0) + 1);
        if (!preferences.contains("scanInterval")) {
            editor.putInt("scanInterval", DEFAULT_SCAN_INTERVAL);
        }
        editor.apply();
    }

    int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    void saveInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    void saveString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    // ---- start and app ----

    public int getAppStartCountTotal() {
        return getInt("appStartCountTotal", 0);
    }

    public int getStartBanner() {
        return getInt("startBanner", 1);
    }

    public void saveStartBanner(int value) {
        saveInt("startBanner", value);
    }

    /**
     * 0 for metres, 1 for feet.
     */
    public int getMorF() {
        return getInt("morF", 0);
    }

    public void saveMorF(int value) {
        saveInt("morF", value);
    }

    // ---- Wi-Fi scanning and discover ----

    /**
     * Top of the graphs' level axis (dBm); levels above it are drawn at it.
     */
    public int getGraphMaximumY() {
        return getInt("graphMaximumY", com.lansatec.netspot.wifi.graphutils.GraphConstants.MAX_Y);
    }

    /**
     * Whether the signal-over-time graph shows its legend.
     */
    public boolean getTimeGraphLegend() {
        return preferences.getBoolean("timeGraphLegend", true);
    }

    /**
     * Row layout of the access point list; the complete row while none is saved.
     */
    public ui.accesspoint.RowLayout getAccessPointView() {
        return ui.accesspoint.RowLayout.valueOf(getString("accessPointView", ui.accesspoint.RowLayout.COMPLETE.name()));
    }

    public com.lansatec.netspot.wifi.model.SortBy getSortBy() {
        return com.lansatec.netspot.wifi.model.SortBy.find(getInt("sortBy", com.lansatec.netspot.wifi.model.SortBy.STRENGTH.ordinal()));
    }

    public void saveSortOrder(com.lansatec.netspot.wifi.model.SortBy sortBy) {
        saveInt("sortBy", sortBy.ordinal());
    }

    public com.lansatec.netspot.wifi.model.GroupBy getGroupBy() {
        return com.lansatec.netspot.wifi.model.GroupBy.find(getInt("groupBy", com.lansatec.netspot.wifi.model.GroupBy.NONE.ordinal()));
    }

    /**
     * Words of the SSID search; none means every SSID passes.
     */
    public java.util.Set<String> getSSIDFilter() {
        return new java.util.HashSet<>(preferences.getStringSet("filterSSID", new java.util.HashSet<String>()));
    }

    public void saveSSIDFilter(java.util.Set<String> values) {
        preferences.edit().putStringSet("filterSSID", new java.util.HashSet<>(values)).apply();
    }

    public java.util.Set<com.lansatec.netspot.wifi.band.WiFiBand> getBandFilter() {
        return getEnumSet("filterBand", com.lansatec.netspot.wifi.band.WiFiBand.class);
    }

    public void saveBandFilter(java.util.Set<com.lansatec.netspot.wifi.band.WiFiBand> values) {
        saveEnumSet("filterBand", values);
    }

    public java.util.Set<com.lansatec.netspot.wifi.model.Strength> getStrengthFilter() {
        return getEnumSet("filterStrength", com.lansatec.netspot.wifi.model.Strength.class);
    }

    public void saveStrengthFilter(java.util.Set<com.lansatec.netspot.wifi.model.Strength> values) {
        saveEnumSet("filterStrength", values);
    }

    public java.util.Set<com.lansatec.netspot.wifi.model.Security> getSecurityFilter() {
        return getEnumSet("filterSecurity", com.lansatec.netspot.wifi.model.Security.class);
    }

    public void saveSecurityFilter(java.util.Set<com.lansatec.netspot.wifi.model.Security> values) {
        saveEnumSet("filterSecurity", values);
    }

    /**
     * The stored names of an enum set; every value while nothing is stored.
     */
    private <T extends Enum<T>> java.util.Set<T> getEnumSet(String key, Class<T> enumClass) {
        java.util.Set<String> names = preferences.getStringSet(key, null);
        java.util.Set<T> values = java.util.EnumSet.noneOf(enumClass);
        if (names == null) {
            values.addAll(java.util.EnumSet.allOf(enumClass));
            return values;
        }
        for (T value : enumClass.getEnumConstants()) {
            if (names.contains(value.name())) {
                values.add(value);
            }
        }
        return values;
    }

    private <T extends Enum<T>> void saveEnumSet(String key, java.util.Set<T> values) {
        java.util.Set<String> names = new java.util.HashSet<>();
        for (T value : values) {
            names.add(value.name());
        }
        preferences.edit().putStringSet(key, names).apply();
    }

    /**
     * Seconds between two scans.
     */
    public int getScanInterval(WifiManager wifiManager) {
        return getInt("scanInterval", DEFAULT_SCAN_INTERVAL);
    }

    public String getCountryCode() {
        return getString("countryCode", java.util.Locale.getDefault().getCountry());
    }

    // ---- projects ----

    /**
     * A renamed project keeps its remembered wall materials: the entry keyed by the old name's
     * hash is moved to the new name's.
     */
    public void updatePredictiveWallSettings(String oldName, String newName) {
        java.util.ArrayList<app.router.WallEditDialog.WallSettings> list = getPredictiveWallSettings();
        for (app.router.WallEditDialog.WallSettings wallSettings : list) {
            if (wallSettings.materialKey == oldName.hashCode()) {
                wallSettings.materialKey = newName.hashCode();
            }
        }
        savePredictiveWallSettings(list);
    }

    /**
     * A deleted project's remembered wall materials are dropped.
     */
    public void deletePredictiveWallSettings(String name) {
        java.util.ArrayList<app.router.WallEditDialog.WallSettings> list = getPredictiveWallSettings();
        java.util.Iterator<app.router.WallEditDialog.WallSettings> iterator = list.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().materialKey == name.hashCode()) {
                iterator.remove();
            }
        }
        savePredictiveWallSettings(list);
    }

    /**
     * Sort key of the project list; name when none was saved.
     */
    public com.lansatec.netspot.menu.maplist.ProjectsSortBy getProjectSortBy() {
        try {
            return com.lansatec.netspot.menu.maplist.ProjectsSortBy.valueOf(getString("projectSortBy", "NAME"));
        } catch (IllegalArgumentException e) {
            return com.lansatec.netspot.menu.maplist.ProjectsSortBy.NAME;
        }
    }

    public void saveProjectSortBy(com.lansatec.netspot.menu.maplist.ProjectsSortBy sortBy) {
        saveString("projectSortBy", sortBy.name());
    }

    /**
     * Sort direction of the project list; ascending when none was saved.
     */
    public com.lansatec.netspot.menu.maplist.ProjectsSortByOrder getProjectSortByOrder() {
        try {
            return com.lansatec.netspot.menu.maplist.ProjectsSortByOrder.valueOf(getString("projectSortByOrder", "ASC"));
        } catch (IllegalArgumentException e) {
            return com.lansatec.netspot.menu.maplist.ProjectsSortByOrder.ASC;
        }
    }

    public void saveProjectSortByOrder(com.lansatec.netspot.menu.maplist.ProjectsSortByOrder order) {
        saveString("projectSortByOrder", order.name());
    }

    /**
     * Project kind last chosen in the project-type sheet: 0 survey, 1 planning.
     */
    public int getTypeProject() {
        return getInt("typeProject", 0);
    }

    public void saveTypeProject(int type) {
        saveInt("typeProject", type);
    }

    // ---- speed test ----

    /**
     * Base address (scheme, host and port, no trailing slash) that takes the place of the host in
     * the speed test's config addresses; empty keeps the addresses as SpeedTester writes them.
     */
    public String getSpeedTestServer() {
        return getString("speedTestServer", "");
    }

    public void saveSpeedTestServer(String value) {
        saveString("speedTestServer", value);
    }

    // ---- survey map and visualization ----

    /** Map screen menu: after a measurement the next square to measure is suggested (1) or not (0). */
    public int getAutoSuggestNextSquare() { return getInt("autoSuggestNextSquare", 0); }
    public void saveAutoSuggestNextSquare(int value) { saveInt("autoSuggestNextSquare", value); }
    /** Map screen menu: sound setting (the menu shows it checked at 0). */
    public int getSound() { return getInt("sound", 0); }
    public void saveSound(int value) { saveInt("sound", value); }
    /** The active-scan check box's last choice (1 on, 0 off); each map also stores its own. */
    public void saveActiveScan(int value) { saveInt("activeScan", value); }

    /** The heat-map metric last shown on the map screen (SIGNAL by default). */
    public app.map.markers.SignalMetric getLastVisualizationType() {
        try {
            return app.map.markers.SignalMetric.valueOf(getString("lastVisualizationType", app.map.markers.SignalMetric.SIGNAL.name()));
        } catch (IllegalArgumentException e) {
            return app.map.markers.SignalMetric.SIGNAL;
        }
    }

    public void saveLastVisualizationType(app.map.markers.SignalMetric type) { saveString("lastVisualizationType", type.name()); }

    /**
     * Puts every visualization option back to its default: the switches, detection signal, colour
     * ramp, marker kind and size, and the stored metric bounds.
     */
    public void resetVisualizationPreferences() {
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : new String[]{"visUnderlyingMap", "visPath", "visGreyOut", "visAPTitles", "visAPPlacement",
                "visAPDetectionSignal", "heatmapType", "markersVisibleType", "markersSizeType"}) {
            editor.remove(key);
        }
        for (String key : preferences.getAll().keySet()) {
            if (key.startsWith("visualizationVal_")) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    /** Visualization screen switches (1 on, 0 off), stored by ResultApplier. */
    public int getVisUnderlyingMap() { return getInt("visUnderlyingMap", 1); }
    public void saveVisUnderlyingMap(int value) { saveInt("visUnderlyingMap", value); }
    public int getVisPath() { return getInt("visPath", 0); }
    public void saveVisPath(int value) { saveInt("visPath", value); }
    public int getVisGreyOut() { return getInt("visGreyOut", 0); }
    public void saveVisGreyOut(int value) { saveInt("visGreyOut", value); }
    public int getVisAPTitles() { return getInt("visAPTitles", 1); }
    public void saveVisAPTitles(int value) { saveInt("visAPTitles", value); }
    public int getVisAPPlacement() { return getInt("visAPPlacement", 0); }
    public void saveVisAPPlacement(int value) { saveInt("visAPPlacement", value); }

    /** Signal (dBm) from which an access point counts as detected; SIGNAL's lower bound by default. */
    public int getVisAPDetectionSignal() { return getInt("visAPDetectionSignal", -96); }
    public void saveVisAPDetectionSignal(int value) { saveInt("visAPDetectionSignal", value); }

    /** Heat-map colour ramp (1..3, the legend bitmaps of the visualization screen). */
    public int getHeatmapType() { return getInt("heatmapType", 1); }
    public void saveHeatmapType(int value) { saveInt("heatmapType", value); }

    public app.map.markers.MarkerVisibilityType getMarkersVisibleType() {
        try {
            return app.map.markers.MarkerVisibilityType.valueOf(getString("markersVisibleType", app.map.markers.MarkerVisibilityType.SIMPLE.name()));
        } catch (IllegalArgumentException e) {
            return app.map.markers.MarkerVisibilityType.SIMPLE;
        }
    }

    public void saveMarkersVisibleType(app.map.markers.MarkerVisibilityType type) { saveString("markersVisibleType", type.name()); }

    public app.map.markers.MarkerSizeType getMarkersSizeType() {
        try {
            return app.map.markers.MarkerSizeType.valueOf(getString("markersSizeType", app.map.markers.MarkerSizeType.MEDIUM.name()));
        } catch (IllegalArgumentException e) {
            return app.map.markers.MarkerSizeType.MEDIUM;
        }
    }

    public void saveMarkersSizeType(app.map.markers.MarkerSizeType type) { saveString("markersSizeType", type.name()); }

    /** Preferences are read live from SharedPreferences; nothing to reload. */
    public void loadSettings() {
    }

    /** Interpolation looks networks up in a point's BSSID map (true) or scans its list (false). */
    public boolean usesPointMaps() {
        return preferences.getBoolean("usePointSet", false);
    }

    /**
     * A visualization bound (SignalMetric min/max) stored under the resource id keyId; the first
     * id names the metric's bound pair and only the second is the key, as setMin/MaxValue save.
     */
    public int getVisualizationVal(int pairId, int keyId, int defaultValue) {
        return getInt("visualizationVal_" + keyId, defaultValue);
    }

    public void saveVisualizationVal(int keyId, int value) {
        saveInt("visualizationVal_" + keyId, value);
    }

    // ---- planner ----

    /**
     * The access-point models picked last, newest first, as "vendorNameHash_modelId" (the
     * router screen keeps at most five); empty when none is saved.
     */
    public java.util.ArrayList<String> getListRecentVendors() {
        java.util.ArrayList<String> list = null;
        try {
            list = new com.google.gson.Gson().fromJson(getString("listRecentVendors", "[]"),
                    new com.google.gson.reflect.TypeToken<java.util.ArrayList<String>>() {}.getType());
        } catch (com.google.gson.JsonSyntaxException ignored) {
        }
        return list != null ? list : new java.util.ArrayList<>();
    }

    public void saveListRecentVendors(java.util.ArrayList<String> list) {
        saveString("listRecentVendors", new com.google.gson.Gson().toJson(list));
    }

    /**
     * The wall dialog's remembered material per object kind, one entry per map (keyed by the
     * hash of its id), kept as JSON; empty when none is saved.
     */
    public java.util.ArrayList<app.router.WallEditDialog.WallSettings> getPredictiveWallSettings() {
        java.util.ArrayList<app.router.WallEditDialog.WallSettings> list = null;
        try {
            list = new com.google.gson.Gson().fromJson(getString("predictiveWallSettings", "[]"),
                    new com.google.gson.reflect.TypeToken<java.util.ArrayList<app.router.WallEditDialog.WallSettings>>() {}.getType());
        } catch (com.google.gson.JsonSyntaxException ignored) {
        }
        return list != null ? list : new java.util.ArrayList<>();
    }

    public void savePredictiveWallSettings(java.util.ArrayList settings) {
        saveString("predictiveWallSettings", new com.google.gson.Gson().toJson(settings));
    }

    // ---- paywall, onboarding, feedback ----

    /**
     * 1 while the paywall still opens with its intro page, 0 once the intro was passed.
     */
    public int getPayWallIntroMode() {
        return getInt("payWallIntroMode", 1);
    }

    public void savePayWallIntroMode(int value) {
        saveInt("payWallIntroMode", value);
    }

    /**
     * 1 while onboarding tips are shown, 0 once the user skipped them all.
     */
    public int getOnboarding() {
        return getInt("onboarding", 1);
    }

    public void saveOnboarding(int value) {
        saveInt("onboarding", value);
    }

    /**
     * State of one tip, keyed by the string resource that names it: 1 until the tip was closed,
     * then 0.
     */
    public int getOnboardingControlState(int keyResource) {
        return getInt(NetSpotHelper.getAppContext().getString(keyResource), 1);
    }

    public void saveOnboardingControlState(int keyResource, int value) {
        saveInt(NetSpotHelper.getAppContext().getString(keyResource), value);
    }

    /**
     * The feedback-prompt counters; fresh counters when none are stored or they can't be read.
     */
    public DataFeedback getFeedbackCount() {
        DataFeedback feedback = DataFeedback.fromJson(getString("feedbackCount", null));
        return feedback != null ? feedback : new DataFeedback();
    }

    public void saveFeedbackCount(DataFeedback feedback) {
        saveString("feedbackCount", feedback.toJson());
    }

    /**
     * "" while the app may ask for feedback, "rate_sleep" after the prompt was put off,
     * "rate_done" once it was answered.
     */
    public String getRateState() {
        return getString("rateState", "");
    }

    public void saveRateState(String value) {
        saveString("rateState", value);
    }

    /**
     * Feedback flow of the last new project: 1 created, 2 its heat map was opened, 0 done.
     */
    public int getNewProjectFeedbackStatus() {
        return getInt("newProjectFeedbackStatus", 0);
    }

    public void saveNewProjectFeedbackStatus(int value) {
        saveInt("newProjectFeedbackStatus", value);
    }

    public int getNewProjectVisualizationFeedbackStatus() {
        return getInt("newProjectVisualizationFeedbackStatus", 0);
    }

    public void saveNewProjectVisualizationFeedbackStatus(int value) {
        saveInt("newProjectVisualizationFeedbackStatus", value);
    }

    /**
     * Base address (scheme, host, port) of the server the remote settings and sale are fetched
     * from; empty until the host sets it, and then nothing is fetched.
     */
    public String getSettingsServerUrl() {
        return getString("settingsServerUrl", "");
    }

    public void saveSettingsServerUrl(String value) {
        saveString("settingsServerUrl", value);
    }
}
