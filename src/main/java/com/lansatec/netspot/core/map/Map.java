package com.lansatec.netspot.core.map;

/**
 * A project's map: a survey or planning project, one of its zones and the current snapshot, with
 * its folder, image size, scale, markers and stored flags.
 */
public class Map {

    // ---- projects ----
    /**
     * Stores the description of the zone named zoneName (its folder name) in this project's
     * database: the details screen's zone-description edit.
     */
    public void setMapName(String description, String zoneName) {
        com.lansatec.netspot.util.DatabaseManager.getInstance().setDatabase(getProjectDirectory().getName(), true, isSurvey(), "setMapName");
        android.database.sqlite.SQLiteDatabase db = com.lansatec.netspot.util.DatabaseManager.getInstance().openDatabase();
        if (db != null) {
            android.content.ContentValues values = new android.content.ContentValues();
            values.put("Description", description);
            db.update("Zones", values, "Name = ?", new String[]{zoneName});
            com.lansatec.netspot.util.DatabaseManager.getInstance().closeDatabase();
        }
    }

    private com.lansatec.netspot.core.map.SurveyProject surveyProject;
    private com.lansatec.netspot.core.map.gson.MapGson mapGson;
    private java.io.File configFile;
    private boolean demoProject;
    private boolean selected;
    public String zoneName;

    /**
     * A zone map read from (or to be written to) configFile, the map.json in the zone's tile
     * folder <projects>/<project>/Android/<zone>.
     */
    public Map(com.lansatec.netspot.core.map.SurveyProject surveyProject, com.lansatec.netspot.core.map.gson.MapGson mapGson,
               java.io.File configFile, com.lansatec.netspot.core.map.gson.MarkerGson markerGson, boolean demoProject, String whoseCall) {
        this.surveyProject = surveyProject;
        this.mapGson = mapGson != null ? mapGson : new com.lansatec.netspot.core.map.gson.MapGson();
        if (this.mapGson.showVisualization == null) {
            this.mapGson.showVisualization = new java.util.HashMap<>();
        }
        if (this.mapGson.readyForVisualization == null) {
            this.mapGson.readyForVisualization = new java.util.HashMap<>();
        }
        this.configFile = configFile;
        this.demoProject = demoProject;
        this.zoneName = this.mapGson.zoneName;
        if (markerGson != null && markerGson.markers != null) {
            this.markerGson.markers = markerGson.markers;
        }
    }

    public com.lansatec.netspot.core.map.gson.MapGson getMapGson() {
        this.mapGson.zoneName = zoneName;
        return mapGson;
    }

    public String getName() {
        return mapGson.name;
    }

    public void setName(String name) {
        mapGson.name = name;
    }

    public int getId() {
        return mapGson.mapID;
    }

    public void setMapID(long mapID) {
        mapGson.mapID = (int) mapID;
    }

    public java.io.File getConfigFile() {
        return configFile;
    }

    /**
     * The zone folder holding map.json, the tiles, thumbnail.jpg and routes.json.
     */
    public java.io.File getDirectory() {
        return configFile.getParentFile();
    }

    /**
     * The project folder: two levels above the zone folder (<project>/Android/<zone>).
     */
    public java.io.File getProjectDirectory() {
        return getDirectory().getParentFile().getParentFile();
    }

    public com.lansatec.netspot.core.map.SurveyProject getSurveyProject() {
        return surveyProject;
    }

    public void setSurveyProject(com.lansatec.netspot.core.map.SurveyProject surveyProject) {
        this.surveyProject = surveyProject;
    }

    public int getWidthPx() {
        return mapGson.size != null ? mapGson.size.x : 0;
    }

    public int getHeightPx() {
        return mapGson.size != null ? mapGson.size.y : 0;
    }

    public float getPx2centimeterRatio() {
        return mapGson.px2centimeterRatio;
    }

    public void setPx2centimeterRatio(float px2centimeterRatio) {
        mapGson.px2centimeterRatio = px2centimeterRatio;
    }

    public int getRadius() {
        return mapGson.radius;
    }

    public void setRadius(int radius) {
        mapGson.radius = radius;
    }

    public long getSnapshotsID() {
        return mapGson.snapshotsID;
    }

    /**
     * save writes map.json at once, so the snapshot is the one reopened next time.
     */
    public void setSnapshotsID(long snapshotsID, boolean save) {
        mapGson.snapshotsID = snapshotsID;
        if (save) {
            save();
        }
    }

    public String getZoneName() {
        return zoneName;
    }

    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
        mapGson.zoneName = zoneName;
    }

    public String getSnapshotName() {
        return mapGson.snapshotName;
    }

    public void setSnapshotName(String snapshotName) {
        mapGson.snapshotName = snapshotName;
    }

    public String getDescription() {
        return mapGson.description;
    }

    public void setDescription(String description) {
        mapGson.description = description;
    }

    public long getSurveyID() {
        return mapGson.surveyID;
    }

    public void setSurveyID(long surveyID) {
        mapGson.surveyID = surveyID;
    }

    public boolean isSurvey() {
        return mapGson.survey;
    }

    public void setSurvey(boolean survey) {
        mapGson.survey = survey;
    }

    public boolean isDemoProject() {
        return demoProject;
    }

    public boolean isFromBlankLayout() {
        return mapGson.fromBlankLayout;
    }

    public void setFromBlankLayout(boolean fromBlankLayout) {
        mapGson.fromBlankLayout = fromBlankLayout;
    }

    public int getProjectStage() {
        return mapGson.projectStage;
    }

    public void setProjectStage(int projectStage) {
        mapGson.projectStage = projectStage;
    }

    public java.util.Date getTimeCreated() {
        return new java.util.Date(mapGson.timeCreated);
    }

    public void setTimeCreated(java.util.Date time) {
        mapGson.timeCreated = time.getTime();
    }

    public java.util.Date getTimeModified() {
        return new java.util.Date(mapGson.timeModified);
    }

    public void setTimeModified(java.util.Date time) {
        mapGson.timeModified = time.getTime();
    }

    public java.util.Date getTimeLastOpened() {
        return new java.util.Date(mapGson.timeLastOpened);
    }

    public void setTimeLastOpened(java.util.Date time) {
        mapGson.timeLastOpened = time.getTime();
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Bytes of every file in the project folder.
     */
    public long getFolderSize() {
        return com.lansatec.netspot.util.FileUtils.getSize(getProjectDirectory());
    }

    /**
     * The zone's thumbnail.jpg, or null when there is none.
     */
    public android.graphics.Bitmap getImage() {
        java.io.File thumbnail = new java.io.File(getDirectory(), "thumbnail.jpg");
        if (!thumbnail.exists()) {
            return null;
        }
        return android.graphics.BitmapFactory.decodeFile(thumbnail.getPath());
    }

    public boolean checkStoredShowVisualization() {
        Boolean show = mapGson.showVisualization.get(String.valueOf(getSnapshotsID()));
        return show != null && show;
    }

    public void updateStoredShowVisualization(boolean show, long snapshotID, String whoseCall) {
        mapGson.showVisualization.put(String.valueOf(snapshotID), show);
        save();
    }

    public boolean checkStoredReadyForVisualization(long snapshotID) {
        Boolean ready = mapGson.readyForVisualization.get(String.valueOf(snapshotID));
        return ready != null && ready;
    }

    public void updateStoredReadyForVisualization(boolean ready, long snapshotID) {
        mapGson.readyForVisualization.put(String.valueOf(snapshotID), ready);
        save();
    }

    /**
     * Writes map.json; a map without a config file (not yet imported) is kept in memory only.
     */
    public boolean save() {
        if (configFile == null || configFile.getParentFile() == null || !configFile.getParentFile().exists()) {
            return false;
        }
        return com.lansatec.netspot.core.map.maploader.MapLoader.getInstance().saveMap(this, false, "Map.save");
    }

    /**
     * Exports the project. The first pass packs database.db3 and the Maps folder into
     * <name>.netspu (survey) or <name>.netspp (planning) in the cache folder; isQuality keeps the
     * original images next to the PNG maps. The second pass packs that file into <name>.zip, the
     * file that is shared.
     */
    public void zip(com.lansatec.netspot.util.ZipTask.ZipProgressionListener listener, boolean isQuality, boolean secondPass) {
        java.io.File exportDir = com.lansatec.netspot.core.map.maploader.MapLoader.getInstance().getExportDirectory();
        java.io.File inner = new java.io.File(exportDir, getName() + (isSurvey() ? ".netspu" : ".netspp"));
        com.lansatec.netspot.util.ZipTask zipTask;
        if (!secondPass) {
            final java.io.File projectDir = getProjectDirectory();
            java.util.List<java.io.File> files = new java.util.ArrayList<>();
            files.add(new java.io.File(projectDir, "database.db3"));
            java.io.File[] maps = new java.io.File(projectDir, "Maps").listFiles();
            if (maps != null) {
                for (java.io.File mapFile : maps) {
                    if (isQuality || mapFile.getName().toLowerCase().endsWith(".png")) {
                        files.add(mapFile);
                    }
                }
            }
            zipTask = new com.lansatec.netspot.util.ZipTask(projectDir, files, inner, listener);
        } else {
            java.util.List<java.io.File> files = new java.util.ArrayList<>();
            files.add(inner);
            zipTask = new com.lansatec.netspot.util.ZipTask(exportDir, files, new java.io.File(exportDir, getName() + ".zip"), listener);
        }
        zipTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // ---- survey map ----

    /** The scan points of the current snapshot (loaded by MapLoader.getMarkersForMap). */
    private final com.lansatec.netspot.core.map.gson.MarkerGson markerGson = new com.lansatec.netspot.core.map.gson.MarkerGson();

    public java.util.List<com.lansatec.netspot.core.map.gson.MarkerGson.Marker> getMarkers() {
        return markerGson.markers;
    }

    /** The zone folder the map view reads its tiles from (<zoom>/<row>/<col>.jpg). */
    public java.io.File getTilesDir() {
        return getDirectory();
    }

    // ---- planner ----
}
