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

    /**
     * The project description: kept in map.json and, once the project folder exists, in the
     * project database (where the details screen reads it).
     */
    public void setDescription(String description) {
        mapGson.description = description;
        if (configFile != null && new java.io.File(getProjectDirectory(), "database.db3").exists()) {
            com.lansatec.netspot.util.DatabaseManager.getInstance().setDatabase(getProjectDirectory().getName(), true, isSurvey(), "setDescription");
            android.database.sqlite.SQLiteDatabase db = com.lansatec.netspot.util.DatabaseManager.getInstance().openDatabase();
            if (db != null) {
                android.content.ContentValues values = new android.content.ContentValues();
                values.put("Description", description);
                db.update(isSurvey() ? "SurveyData" : "PredictiveData", values, null, null);
                com.lansatec.netspot.util.DatabaseManager.getInstance().closeDatabase();
            }
        }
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

    /** Where the heat map's outer area starts relative to the plan: the triangulation's top-left outer corner, (0, 0) without one. */
    public app.triangulation.GeoPoint getOffset() {
        return pointTL != null ? pointTL : new app.triangulation.GeoPoint(0, 0);
    }

    /** The map screen leaves this map for another: its marker views, placed APs/routers and screen mode are dropped. */
    public void reset() {
        undoList.clear();
        undoRouters.clear();
        markersAP.clear();
        markersRouter.clear();
        mode = 0;
    }

    /** The map screen pauses: the running job's progress ends. */
    public void stopLoading() {
        progressTotal = 0;
    }

    /** Told (on the main thread) when a triangulation built in background is in. */
    private final java.util.List<com.lansatec.netspot.core.map.maploader.MapLoader.TriangulationChangesListener> triangulationListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

    public void addListener(com.lansatec.netspot.core.map.maploader.MapLoader.TriangulationChangesListener listener) {
        if (!triangulationListeners.contains(listener)) {
            triangulationListeners.add(listener);
        }
    }

    /** Active scan (a connection test at each point, needs Wi-Fi): the map screen's check box, kept in map.json. */
    public boolean isActiveScan() {
        return mapGson.activeScan;
    }

    public void setActiveScan(boolean activeScan) {
        mapGson.activeScan = activeScan;
        save();
    }

    /** Share of the coverage grid's cells measured (covered or holding a scan point), in percent. */
    public int getCoveragePercent() {
        int total = getGreenLayerItemsTotal();
        return total == 0 ? 0 : getGreenLayerItemsReady(true) * 100 / total;
    }

    /** Side of the square walls.png preview: the zone thumbnail's larger side, 0 without a thumbnail. */
    public int getPreviewSize() {
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(new java.io.File(getDirectory(), "thumbnail.jpg").getPath(), options);
        return Math.max(options.outWidth, options.outHeight);
    }

    /** The last router marker view placed on this map (undo order), or null. */
    public com.lansatec.netspot.menu.mapview.components.MovableMarker getLastMarker() {
        for (int i = undoRouters.size() - 1; i >= 0; i--) {
            if (undoRouters.get(i) instanceof com.lansatec.netspot.menu.mapview.components.MovableMarker) {
                return (com.lansatec.netspot.menu.mapview.components.MovableMarker) undoRouters.get(i);
            }
        }
        return null;
    }

    /** The last router marker view whose router has this id (0: a marker without router), or null. */
    public com.lansatec.netspot.menu.mapview.components.MovableMarker getMarkerByRouterId(int routerId) {
        for (int i = undoRouters.size() - 1; i >= 0; i--) {
            if (undoRouters.get(i) instanceof com.lansatec.netspot.menu.mapview.components.MovableMarker) {
                com.lansatec.netspot.menu.mapview.components.MovableMarker m = (com.lansatec.netspot.menu.mapview.components.MovableMarker) undoRouters.get(i);
                if ((m.getRouter() != null ? m.getRouter().getId() : 0) == routerId) {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * The whole plan at full size (getWidthPx x getHeightPx, mutable ARGB), put together from the
     * 256 px tiles of zoom 0 (tilesDir/0/row/col.jpg); where tiles are missing, from down_sample.jpg.
     */
    public android.graphics.Bitmap getMap() {
        int w = Math.max(1, getWidthPx()), h = Math.max(1, getHeightPx());
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        java.io.File downSample = new java.io.File(getTilesDir(), "down_sample.jpg");
        if (downSample.exists()) {
            android.graphics.Bitmap ds = android.graphics.BitmapFactory.decodeFile(downSample.getPath());
            if (ds != null) {
                canvas.drawBitmap(ds, null, new android.graphics.Rect(0, 0, w, h), null);
                ds.recycle();
            }
        }
        for (int row = 0; row * 256 < h; row++) {
            for (int col = 0; col * 256 < w; col++) {
                java.io.File tile = new java.io.File(getTilesDir(), "0/" + row + "/" + col + ".jpg");
                android.graphics.Bitmap t = tile.exists() ? android.graphics.BitmapFactory.decodeFile(tile.getPath()) : null;
                if (t != null) {
                    canvas.drawBitmap(t, col * 256, row * 256, null);
                    t.recycle();
                }
            }
        }
        return bitmap;
    }

    /** Triangulation of the measured points (heat map), its four outer corners and value range. */
    private volatile app.triangulation.DelaunayMesh triangulation;
    private volatile boolean triangulationInProcess;
    private app.triangulation.GeoPoint pointTL, pointTR, pointBL, pointBR;
    private double minValue, maxValue;

    public app.triangulation.DelaunayMesh getTriangulation() {
        return triangulation;
    }

    public boolean areTriangulationInProccess() {
        return triangulationInProcess;
    }

    public boolean areTriangulationDefined() {
        return triangulation != null;
    }

    public app.triangulation.GeoPoint getPointTL() { return pointTL; }
    public app.triangulation.GeoPoint getPointTR() { return pointTR; }
    public app.triangulation.GeoPoint getPointBL() { return pointBL; }
    public app.triangulation.GeoPoint getPointBR() { return pointBR; }
    public void setPointTL(app.triangulation.GeoPoint p) { pointTL = p; }
    public void setPointTR(app.triangulation.GeoPoint p) { pointTR = p; }
    public void setPointBL(app.triangulation.GeoPoint p) { pointBL = p; }
    public void setPointBR(app.triangulation.GeoPoint p) { pointBR = p; }

    /** Lowest / highest value of the measured points in the triangulation. */
    public double getMinValue() { return minValue; }
    public double getMaxValue() { return maxValue; }

    /**
     * Rebuilds the triangulation from the markers with Wi-Fi data (map pixels, value = marker value)
     * plus four outer corner points (value 0) half a screen width outside them, as the project import
     * does. Fewer than three measured points give no triangulation. In background the work runs on
     * its own thread, true is returned and the listeners (addListener) hear when it is in;
     * otherwise false means the build failed.
     */
    public boolean setTriangulation(String whoseCall, boolean inBackground) {
        triangulationInProcess = true;
        if (inBackground) {
            new Thread(() -> {
                buildTriangulation(whoseCall);
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                    for (com.lansatec.netspot.core.map.maploader.MapLoader.TriangulationChangesListener l : triangulationListeners) l.onTriangulationChanges();
                });
            }, "triangulation").start();
            return true;
        }
        return buildTriangulation(whoseCall);
    }

    private synchronized boolean buildTriangulation(String whoseCall) {
        triangulationInProcess = true;
        try {
            java.util.List<app.triangulation.GeoPoint> points = new java.util.ArrayList<>();
            double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
            double minV = 0, maxV = 0;
            for (com.lansatec.netspot.core.map.gson.MarkerGson.Marker m : new java.util.ArrayList<>(getMarkers())) {
                if (m.wrongMarker || !m.hasWiFiData) continue;
                double x = m.lon * getWidthPx(), y = m.lat * getHeightPx();
                points.add(new app.triangulation.GeoPoint(x, y, m.value, false, m.WiFiDetailArrayInPointSet, m.WiFiDetailArrayInPoint));
                minV = points.size() == 1 ? m.value : Math.min(minV, m.value);
                maxV = points.size() == 1 ? m.value : Math.max(maxV, m.value);
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
            }
            if (points.size() < 3) {
                triangulation = null;
                return true;
            }
            app.triangulation.DelaunayMesh mesh = new app.triangulation.DelaunayMesh();
            for (app.triangulation.GeoPoint p : points) mesh.addPoint(p);
            int w = com.lansatec.netspot.MiscUtils.getRealScreenSize().x / 2;
            pointTL = new app.triangulation.GeoPoint(minX - w, minY - w, 0.0, true, null, null);
            pointTR = new app.triangulation.GeoPoint(maxX + w, minY - w, 0.0, true, null, null);
            pointBL = new app.triangulation.GeoPoint(minX - w, maxY + w, 0.0, true, null, null);
            pointBR = new app.triangulation.GeoPoint(maxX + w, maxY + w, 0.0, true, null, null);
            mesh.addPoint(pointTL);
            mesh.addPoint(pointTR);
            mesh.addPoint(pointBL);
            mesh.addPoint(pointBR);
            minValue = minV;
            maxValue = maxV;
            triangulation = mesh;
            return true;
        } catch (Exception e) {
            triangulation = null;
            return false;
        } finally {
            triangulationInProcess = false;
        }
    }

    /** A marker view was deleted (marker dialog): undo no longer offers it. */
    public void refreshUndoInfo(android.view.View markerView) {
        undoList.remove(markerView);
        undoRouters.remove(markerView);
    }

    /**
     * One cell of the coverage grid ("green layer") laid over the map: its bounds in map pixels,
     * whether a scan point lies in it and whether the measured area covers it.
     */
    public static class MapSquare {
        public float X0, Y0, X1, Y1;
        public boolean hasMarker;
        public boolean ready;

        public MapSquare(float x0, float y0, float x1, float y1) {
            X0 = x0;
            Y0 = y0;
            X1 = x1;
            Y1 = y1;
        }
    }

    /** Columns of cells (greenLayer.get(column).get(row)); built for the current size and radius. */
    private final java.util.ArrayList<java.util.ArrayList<MapSquare>> greenLayer = new java.util.ArrayList<>();
    private int greenLayerCellPx;

    /**
     * The coverage grid: square cells one measurement radius a side (radius cm over the map's
     * centimetres per pixel), with hasMarker set for cells holding a scan point. Empty while the
     * map is not calibrated.
     */
    public java.util.ArrayList<java.util.ArrayList<MapSquare>> getGreenLayer() {
        synchronized (greenLayer) {
            int cellPx = getPx2centimeterRatio() > 0 && getRadius() > 0 ? Math.max(1, Math.round(getRadius() / getPx2centimeterRatio())) : 0;
            if (cellPx == 0 || getWidthPx() <= 0 || getHeightPx() <= 0) {
                greenLayer.clear();
                return greenLayer;
            }
            if (cellPx != greenLayerCellPx || greenLayer.isEmpty()) {
                greenLayer.clear();
                greenLayerCellPx = cellPx;
                int columns = (getWidthPx() + cellPx - 1) / cellPx;
                int rows = (getHeightPx() + cellPx - 1) / cellPx;
                for (int x = 0; x < columns; x++) {
                    java.util.ArrayList<MapSquare> column = new java.util.ArrayList<>();
                    for (int y = 0; y < rows; y++) {
                        column.add(new MapSquare(x * cellPx, y * cellPx, Math.min(getWidthPx(), (x + 1) * cellPx), Math.min(getHeightPx(), (y + 1) * cellPx)));
                    }
                    greenLayer.add(column);
                }
            }
            for (java.util.ArrayList<MapSquare> column : greenLayer) {
                for (MapSquare square : column) {
                    square.hasMarker = false;
                }
            }
            synchronized (markerGson.markers) {
                for (com.lansatec.netspot.core.map.gson.MarkerGson.Marker marker : markerGson.markers) {
                    int x = (int) (marker.lon * getWidthPx() / cellPx);
                    int y = (int) (marker.lat * getHeightPx() / cellPx);
                    if (x >= 0 && x < greenLayer.size() && y >= 0 && y < greenLayer.get(x).size()) {
                        greenLayer.get(x).get(y).hasMarker = true;
                    }
                }
            }
            return greenLayer;
        }
    }

    public int getGreenLayerItemsTotal() {
        int total = 0;
        for (java.util.ArrayList<MapSquare> column : getGreenLayer()) {
            total += column.size();
        }
        return total;
    }

    /** Cells the measured area covers; with withMarkers, cells holding a scan point count too. */
    public int getGreenLayerItemsReady(boolean withMarkers) {
        int ready = 0;
        for (java.util.ArrayList<MapSquare> column : getGreenLayer()) {
            for (MapSquare square : column) {
                if (square.ready || (withMarkers && square.hasMarker)) {
                    ready++;
                }
            }
        }
        return ready;
    }

    /** Access points placed on the map by the heat-map task (positions as fractions of the map). */
    private final java.util.List<com.lansatec.netspot.core.map.gson.MarkerGson.Marker> markersAP = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
    /** Routers of the planning model placed on the map. */
    private final java.util.List<com.lansatec.netspot.core.map.gson.MarkerGson.Marker> markersRouter = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
    /** Marker views added in this session, last last: what undo removes. */
    private final java.util.List<android.view.View> undoList = new java.util.ArrayList<>();
    private final java.util.List<android.view.View> undoRouters = new java.util.ArrayList<>();
    private com.lansatec.netspot.core.map.gson.RouteGson routeGson;
    private android.graphics.Path visualizationOuterPath;
    private int progressTotal;
    private int progress;
    /** The map screen's mode: 0 view/survey, 1 calibration, 2 wall editing. */
    private int mode;

    public void addMarker(com.lansatec.netspot.core.map.gson.MarkerGson.Marker marker) {
        markerGson.markers.add(marker);
    }

    /** True once the snapshot's scan points are in (loaded or measured). */
    public boolean areMarkersDefined() {
        return !markerGson.markers.isEmpty();
    }

    public java.util.List<com.lansatec.netspot.core.map.gson.MarkerGson.Marker> getMarkersAP() {
        return markersAP;
    }

    public void clearMarkersAP() {
        markersAP.clear();
    }

    public void addMarkerAP(com.lansatec.netspot.core.map.gson.MarkerGson.Marker marker) {
        markersAP.add(marker);
    }

    public java.util.List<com.lansatec.netspot.core.map.gson.MarkerGson.Marker> getMarkersRouter() {
        return markersRouter;
    }

    public void addMarkerRouter(com.lansatec.netspot.core.map.gson.MarkerGson.Marker marker) {
        markersRouter.add(marker);
    }

    public void addUndoList(android.view.View markerView) {
        undoList.add(markerView);
    }

    public void addUndoRouter(android.view.View routerView) {
        undoRouters.add(routerView);
    }

    /** isDbRecord: the router was read from the database, not placed now; such routers are not undone. */
    public void addUndoRouter(android.view.View routerView, boolean isDbRecord) {
        if (!isDbRecord) {
            undoRouters.add(routerView);
        }
    }

    /** Marker views undo can remove, last last (routers on planning maps). */
    public java.util.List<android.view.View> getUndoData() {
        return isSurvey() ? undoList : undoRouters;
    }

    /** Steps of a long job on this map (drawing markers, heat map): total, then each done step. */
    public void setProgressTotal(int total, String whoseCall) {
        progressTotal = total;
    }

    public void setProgress(int progress, String whoseCall) {
        this.progress = progress;
    }

    /** Done part of the current job in percent (0 when no job). */
    public int getProgress() {
        return progressTotal <= 0 ? 0 : Math.min(100, progress * 100 / progressTotal);
    }

    public com.lansatec.netspot.core.map.gson.RouteGson getRouteGson() {
        return routeGson;
    }

    public void setRouteGson(com.lansatec.netspot.core.map.gson.RouteGson routeGson) {
        this.routeGson = routeGson;
    }

    /** The outline of the measured area (cells covered), drawn around the heat map; null when none. */
    public android.graphics.Path getVisualizationOuterPath() {
        return visualizationOuterPath;
    }

    public void setVisualizationOuterPath(android.graphics.Path path) {
        visualizationOuterPath = path;
    }

    /** The plans have no geographic projection: positions are fractions of the map. */
    public ovh.plrapps.mapview.Projection getProjection() {
        return null;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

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
