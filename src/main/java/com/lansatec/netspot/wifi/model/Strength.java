/*
 * Maps a signal level onto five ordered strength buckets, from ZERO (weakest) to FOUR (strongest).
 * Each bucket carries a label string, two drawables, a color and a best-channels label resource.
 * calculate and calculateReverse pass the bucket count to WiFiUtils, so the number of constants
 * sets the scale, and reverse mirrors a bucket by its ordinal.
 */
package com.lansatec.netspot.wifi.model;

import com.lansatec.netspot.R;

/**
 * The Strength enum represents the various possible associations and functions
 * associated with a valid Strength value.
 */
public enum Strength {
    /**
     * Declaration order is the ordinal that calculate indexes into and reverse mirrors, so
     * reordering or adding constants changes both; arguments go label, round-shape drawable, dark
     * drawable, color, best-channels label.
     */
    ZERO(R.string.wifi_strength_ZERO, R.drawable.round_shape_signal_zero, R.drawable.signal_level_zero_dark, R.color.error_color, R.string.best_channels_level_weak),
    ONE(R.string.wifi_strength_ONE, R.drawable.round_shape_signal_one, R.drawable.signal_level_one_dark, R.color.warning_color, R.string.best_channels_level_poor),
    TWO(R.string.wifi_strength_TWO, R.drawable.round_shape_signal_two, R.drawable.signal_level_two_dark, R.color.warning_light_color, R.string.best_channels_level_average),
    THREE(R.string.wifi_strength_THREE, R.drawable.round_shape_signal_three, R.drawable.signal_level_three_dark, R.color.success_light_color, R.string.best_channels_level_good),
    FOUR(R.string.wifi_strength_FOUR, R.drawable.round_shape_signal_four, R.drawable.signal_level_four_dark, R.color.success_color, R.string.best_channels_level_strong);

    private final int textResource;
    /**
     * Holds the round-shape drawable resource passed second, which dbmColor() returns.
     */
    private final int dbmColor;
    private final int xmlResourceDark;
    private final int colorResource;
    private final int textResourceForBestChannels;

    Strength(int textResource, int dbmColor, int xmlResourceDark, int colorResource, int textResourceForBestChannels) {
        this.textResource = textResource;
        this.dbmColor = dbmColor;
        this.xmlResourceDark = xmlResourceDark;
        this.colorResource = colorResource;
        this.textResourceForBestChannels = textResourceForBestChannels;
    }

    public static Strength calculate(double level) {
        // The result is cast to int and used as an array index, so it must lie in 0 to 4 here; a
        // fractional value is truncated, so 3.7 gives THREE.
        double i = WiFiUtils.calculateSignalLevel(level, Strength.values().length);
        return Strength.values()[(int) i];
    }

    public static double calculateReverse(double level) {
        return WiFiUtils.calculateSignalLevelReverse(level, Strength.values().length);
    }

    public static Strength reverse(Strength strength) {
        // Mirrors the ordinal across the five constants: ONE (ordinal 1) gives 5 - 1 - 1 = 3,
        // which is THREE, and TWO maps to itself.
        int inverseIndex = Strength.values().length - strength.ordinal() - 1;
        return Strength.values()[inverseIndex];
    }

    public int colorResource() {
        return colorResource;
    }

    public int xmlResourceDark() {
        return xmlResourceDark;
    }

    public int dbmColor() {
        return dbmColor;
    }

    public int getTextResourceForBestChannels() {
        return textResourceForBestChannels;
    }

}
