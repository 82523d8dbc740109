package app.map.markers;

import com.lansatec.netspot.AppState;

public enum SignalMetric {

    SIGNAL(2131821295,2131821356,2131821355,2131821318,2131821316,2131821319,
            2131821317,-96,-10,"dBm",true,true),
    SIR(2131821292,2131821351,2131821350,2131821322,2131821320,2131821323,
            2131821321,0,86,"dB",true,true),
    SNR(2131821293,2131821353,2131821352,2131821326,2131821324,2131821327,
            2131821325,0,86,"dB",true,false),
    NOISE(2131821288,2131821348,2131821347,2131821312,2131821310,2131821313,
            2131821311,-96,-10,"dBm",true,false);

    private final int titleRes;
    private final int titleResAlt;
    private final int unitRes;
    private final int minRes;
    private final int minTextRes;
    private final int maxRes;
    private final int maxTextRes;
    private final String unit;

    private final int defaultValue;
    private final int threshold;

    private final boolean hasMin;
    private final boolean hasMax;

    SignalMetric(final int title,
                 final int titleAlt,
                 final int unit,
                 final int minRes,
                 final int minTextRes,
                 final int maxRes,
                 final int maxTextRes,
                 final int min,
                 final int max,
                 final String unitString,
                 final boolean hasMin,
                 final boolean hasMax) {

        this.titleRes = title;
        this.titleResAlt = titleAlt;
        this.unitRes = unit;

        this.minRes = minRes;
        this.minTextRes = minTextRes;

        this.maxRes = maxRes;
        this.maxTextRes = maxTextRes;

        // The constructor's min is stored as defaultValue and its max as threshold. For SIGNAL,
        // getThreshold returns -96 and getDefaultValue returns -10.
        this.defaultValue = min;
        this.threshold = max;

        this.unit = unitString;

        this.hasMin = hasMin;
        this.hasMax = hasMax;
    }

    public String getKey() {
        // The constant's name doubles as its key, so renaming a constant changes the key it is
        // stored under.
        return name();
    }

    public String getUnit() {
        return unit;
    }

    public int getMinValue() {
        // Passes the constructor's max as the third value, e.g. -10 for SIGNAL and 86 for SIR.
        return AppState.INSTANCE.getSettings().getVisualizationVal(minTextRes, maxTextRes, threshold);
    }

    public int getMinDefault() {
        try {
            // Resource text must be a plain integer such as "-80"; anything else yields 0.
            int minInt = Integer.parseInt((String) AppState.INSTANCE.getActivity().getResources().getText(minTextRes));
            return minInt;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getDefaultValue() {
        return threshold;
    }

    public String getLabel() {
        return (String) AppState.INSTANCE.getActivity().getResources().getText(unitRes);
    }

    public int getMaxValue() {
        // Passes the constructor's min as the third value, e.g. -96 for SIGNAL.
        return AppState.INSTANCE.getSettings().getVisualizationVal(minRes, maxRes, defaultValue);
    }

    public int getMaxLimit() {
        try {
            // Parses the minRes text; non-numeric text yields 0.
            int maxInt = Integer.parseInt((String) AppState.INSTANCE.getActivity().getResources().getText(minRes));
            return maxInt;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getMinLimit() {
        try {
            // Parses the maxRes string, the other end of getMaxLimit's range. Non-numeric text yields 0.
            int minInt = Integer.parseInt((String) AppState.INSTANCE.getActivity().getResources().getText(maxRes));
            return minInt;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getThreshold() {
        return defaultValue;
    }

    public String getShortLabel() {
        return (String) AppState.INSTANCE.getActivity().getResources().getText(titleResAlt);
    }

    public String getTitle(){
        return (String) AppState.INSTANCE.getActivity().getResources().getText(titleRes);
    }

    public void setMaxValue(int maxval){
        // Stored under maxTextRes, the resource getMinValue passes as its second argument.
        AppState.INSTANCE.getSettings().saveVisualizationVal(maxTextRes,maxval);
    }

    public void setMinValue(int minval){
        // Stored under maxRes, the resource getMaxValue passes as its second argument.
        AppState.INSTANCE.getSettings().saveVisualizationVal(maxRes,minval);
    }
}
