/*
 * Holds feedback-dialog counters and four per-feature usage records, and converts the whole object
 * to and from JSON with Gson. Each feature getter fills its fixed array slot on first call with a
 * new record carrying a fixed name. Until then the slot stays null and is left out of the JSON.
 * fromJson returns null instead of throwing when parsing fails.
 */
package com.lansatec.netspot.settings;

import com.google.gson.Gson;

public class DataFeedback {

    private int currentSessionClose = 0;

    private int countShowDialog = 0;
    /**
     * Slots 0 to 3 belong to the four feature getters, so an array shorter than four makes a
     * getter throw.
     */
    private DataPart[] data = new DataPart[4];

    public class DataPart {
        public String name;
        public  int currentSession;
        public int countRun;
    }

    public int getCurrentSessionClose() {
        return currentSessionClose;
    }

    public void setCurrentSessionClose(int currentSessionClose) {
        this.currentSessionClose = currentSessionClose;
    }


    public int getCountShowDialog() {
        return countShowDialog;
    }

    /**
     * Adds one to the count on each call rather than setting a value.
     */
    public void setCountShowDialog() {
        countShowDialog++;
    }

    public DataFeedback() {

    }

    public DataFeedback(int countShowDialog, DataPart[] data) {
        this.countShowDialog = countShowDialog;
        this.data = data;
    }

    public DataPart getSpeedTest() {
        if (data[0] == null) { data[0] = new DataPart(); data[0].name = "speedtest";}
        return data[0];
    }

    public DataPart getVisualizationHeatmap() {
        if (data[1] == null) {data[1] = new DataPart(); data[1].name = "heatmap"; }
        return data[1];
    }

    public DataPart getInspector() {
        if (data[2] == null) { data[2] = new DataPart(); data[2].name = "inspector"; }
        return data[2];
    }

    public DataPart getNewProject() {
        if (data[3] == null) { data[3] = new DataPart(); data[3].name = "new_project"; }
        return data[3];
    }


    public String toJson() {

        return new Gson().toJson(this);

    }

    public static DataFeedback fromJson(String data) {

        try {
            return new Gson().fromJson(data, DataFeedback.class);
        }
        catch (Exception ex) {
            return null;
        }

    }

}
