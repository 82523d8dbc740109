/*
 * Carries one visualization's settings for a simple PDF export: a kind taken from the constants
 * below, a name, the caption strings for its table and the minimum and maximum of its value range;
 * the class only stores what the constructor is given.
 */
package com.lansatec.predictive;

public class PredictiveSimplePDFExport {
    /**
     * The values do not follow declaration order: NUMBER_OF_ACCESS_POINT is 2 and
     * FREQUENCY_BAND_COVERAGE is 3.
     */
    public static final int SIGNAL_LEVEL = 0,
        SIGNAL_TO_INTERFERENCE = 1,
        FREQUENCY_BAND_COVERAGE = 3,
        NUMBER_OF_ACCESS_POINT = 2,
        PHY_MODE = 4,
        LOW_SIGNAL_LEVEL = 5,
        OVERLAPPING_CHANNELS = 6;

    float type;
    String name;
    String nameCaption;
    String minValueCaption;
    String maxValueCaption;
    String routerNameCaption;
    String channelCaption;
    String PHYCaption;
    String maxValueColumnCaption;
    String vendorCaption;
    float minValue;
    float maxValue;

    public PredictiveSimplePDFExport(int type, String name, String nameCaption, String minValueCaption, String maxValueCaption,
                               String routerNameCaption, String channelCaption, String PHYCaption, String maxValueColumnCaption,
                               String vendorCaption, float minValue, float maxValue) {
        // The int kind is widened into the float field, so PHY_MODE is kept as 4.0f.
        this.type = type;
        this.name = name;
        this.nameCaption = nameCaption;
        this.minValueCaption = minValueCaption;
        this.maxValueCaption = maxValueCaption;
        this.routerNameCaption = routerNameCaption;
        this.channelCaption = channelCaption;
        this.PHYCaption = PHYCaption;
        this.maxValueColumnCaption = maxValueColumnCaption;
        this.vendorCaption = vendorCaption;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }
}
