package com.lansatec.netspot.core.map.gson;

import java.util.HashMap;

/**
 * The map.json of one zone: the project name, the image size in pixels, the calibration and the
 * per-snapshot flags saved with the map.
 */
public class MapGson {

    /**
     * Width and height of the zone image in pixels.
     */
    public static class MapSize {
        public int x;
        public int y;
    }

    public String name;
    public MapSize size;
    public String zoneName;
    public String snapshotName;
    public String description;
    public int mapID;
    public long snapshotsID;
    public long surveyID;
    public boolean survey = true;
    public boolean fromBlankLayout;
    public int projectStage;
    public float px2centimeterRatio;
    public int radius;
    /**
     * Active scan chosen on the map screen (a connection test at each scan point).
     */
    public boolean activeScan;
    public long timeCreated;
    public long timeModified;
    public long timeLastOpened;
    /**
     * Snapshot id to "show the heat map" flag.
     */
    public HashMap<String, Boolean> showVisualization = new HashMap<>();
    /**
     * Snapshot id to "ready for the heat map" flag.
     */
    public HashMap<String, Boolean> readyForVisualization = new HashMap<>();
    /**
     * Analytics event name to "already sent for this project" flag.
     */
    public HashMap<String, Boolean> sentStatEvents = new HashMap<>();
}
