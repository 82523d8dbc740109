package com.lansatec.netspot;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * The launcher activity. It sets up the app state and hosts the screens as fragments in one
 * container, opening the start screen first.
 */
public class MainActivity extends AppCompatActivity implements com.lansatec.netspot.menu.MapProvider,
        com.lansatec.netspot.menu.maplist.MapListFragment.OnMapListFragmentInteractionListener,
        com.lansatec.netspot.menu.mapview.components.CalibrationOverlay.CalibrationListener,
        com.lansatec.predictive.PredictiveLoader.PlanHost,
        speedtest.SpeedTestFragment.SpeedTestHost,
        com.lansatec.netspot.menu.discover.DiscoverMainFragment.OnFragmentInteractionListener,
        com.lansatec.netspot.menu.discover.DiscoverMainFragment.OnOpenFilterInteractionListener,
        com.lansatec.netspot.menu.discover.DiscoverMainFragment.OnSaveFiltersFromMainActivityInteractionListener,
        com.lansatec.netspot.menu.discover.DiscoverMainFragment.OnSpeedTestFromMainActivityInteractionListener {
    static final String START_TAG = "startFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        com.lansatec.netspot.util.DatabaseManager.initializeInstance();
        AppState.INSTANCE.init(this, false);
        if (savedInstanceState == null) {
            showFragment(new StartFragment(), START_TAG);
        }
        getOnboardingLayout();
        updateDesktopAD();
    }

    // ---- navigation ----

    /**
     * Shows the fragment with the given tag, adding it when it is not there yet, and hides the
     * others.
     */
    public void showFragment(Fragment fragment, String tag) {
        FragmentManager manager = getSupportFragmentManager();
        Fragment existing = manager.findFragmentByTag(tag);
        FragmentTransaction transaction = manager.beginTransaction();
        for (Fragment shown : manager.getFragments()) {
            if (shown != existing && !shown.isHidden()) {
                transaction.hide(shown);
            }
        }
        if (existing == null) {
            transaction.add(R.id.main_container, fragment, tag);
        } else {
            transaction.show(existing);
        }
        transaction.commitNow();
    }

    public StartFragment getStartFragment() {
        return (StartFragment) getSupportFragmentManager().findFragmentByTag(START_TAG);
    }

    // ---- projects (maps) ----
    /**
     * Name of the current project; empty when none is open.
     */
    public String getCurrentProjectName() {
        return currentMap != null && currentMap.getName() != null ? currentMap.getName() : "";
    }

    /**
     * The project list has no floating new-project button of its own (its header tile creates
     * projects), so there is nothing to show or hide.
     */
    public void hideNewProjectButton(boolean hide) {
    }

    /**
     * True while the start screen is the one shown (its project tiles are a short list).
     */
    public boolean isStartOrMapList() {
        StartFragment startFragment = getStartFragment();
        return startFragment != null && startFragment.isVisible();
    }

    /**
     * The project-type sheet's layout without the location-service option.
     */
    public boolean isProlocateAvailable() {
        return false;
    }

    public boolean isWorldMapDisabled() {
        return false;
    }

    /**
     * Date and time of a last edit; withTime false gives the date alone.
     */
    public String getLastEditTime(java.util.Date date, boolean withTime) {
        if (date == null) {
            return "";
        }
        java.text.DateFormat format = withTime
                ? java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT)
                : java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM);
        return format.format(date);
    }

    /**
     * A project database could not be opened.
     */
    public void dbError(String message) {
        android.util.Log.e("projects", "database: " + message);
    }

    static final String MAP_LIST_TAG = "mapListFragment";
    static final String MAP_INFO_TAG = "mapViewInformationFragment";
    static final String MAP_CREATE_TAG = "mapCreateFragment";
    static final String MAP_ZONES_TAG = "mapZonesFragment";

    private com.lansatec.netspot.menu.maplist.MapListFragment mapListFragment;
    private com.lansatec.netspot.core.map.Map currentMap;
    private com.lansatec.netspot.core.map.Map mapForRenaming;
    private boolean mapListSelectedMode = false;
    private boolean mapCreateAddNewZone = false;
    private String mapCreateBackTag = null;
    private boolean createMapTaskExecuting = false;
    private boolean importMapTaskExecuting = false;
    private boolean exportMapTaskExecuting = false;
    private boolean deleteMapTaskExecuting = false;
    private android.net.Uri imageUri;
    private boolean launchFileTaken = false;

    /**
     * The project list. It is made (and added hidden) the first time it is asked for, so the
     * start screen's project tiles can hand their clicks to it before it is ever shown.
     */
    public com.lansatec.netspot.menu.maplist.MapListFragment getMapListFragment() {
        if (mapListFragment == null) {
            mapListFragment = (com.lansatec.netspot.menu.maplist.MapListFragment) getSupportFragmentManager().findFragmentByTag(MAP_LIST_TAG);
        }
        if (mapListFragment == null && !isFinishing()) {
            mapListFragment = new com.lansatec.netspot.menu.maplist.MapListFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_container, mapListFragment, MAP_LIST_TAG)
                    .hide(mapListFragment)
                    .commitAllowingStateLoss();
        }
        return mapListFragment;
    }

    public void showMapListFragment(boolean fromMenu, String whoseCall) {
        com.lansatec.netspot.menu.maplist.MapListFragment fragment = getMapListFragment();
        getSupportFragmentManager().executePendingTransactions();
        showFragment(fragment, MAP_LIST_TAG);
        if (getStartFragment() != null && getStartFragment().getAdapter() != null) {
            getStartFragment().getAdapter().setListener(fragment);
        }
        com.lansatec.netspot.core.map.maploader.MapLoader.getInstance().addListener(fragment);
    }

    @Override
    public com.lansatec.netspot.core.map.Map getCurrentMap(String whoseCall) {
        return currentMap;
    }

    @Override
    public void setCurrentMap(com.lansatec.netspot.core.map.Map map, String whoseCall) {
        currentMap = map;
    }

    @Override
    public void onMapSelectedFragmentInteraction(String backFragmentTag) {
        showMapViewFragment(backFragmentTag);
    }

    @Override
    public void onMapZoneSelectedFragmentInteraction(com.lansatec.netspot.core.map.Map map, String backFragmentTag) {
        setCurrentMap(map, "onMapZoneSelectedFragmentInteraction");
        showMapViewInformationFragment(backFragmentTag, "onMapZoneSelectedFragmentInteraction");
    }

    public boolean isMapListSelectedMode() {
        return mapListSelectedMode;
    }

    /**
     * Selection mode of the project list: the menu is rebuilt for it.
     */
    public void setMapListToolbarMode(boolean selectedMode, String whoseCall) {
        mapListSelectedMode = selectedMode;
        invalidateOptionsMenu();
    }

    public void onSelectProjectsClick(android.view.View view) {
        setMapListToolbarMode(true, "onSelectProjectsClick");
    }

    public void finisSelectionClearing(boolean needStopSelecting) {
        if (needStopSelecting) {
            setMapListToolbarMode(false, "finisSelectionClearing");
        }
    }

    public boolean getMapActiveTaskExecuting() {
        return createMapTaskExecuting || importMapTaskExecuting || exportMapTaskExecuting || deleteMapTaskExecuting;
    }

    public boolean getCreateMapTaskExecuting() {
        return createMapTaskExecuting;
    }

    public void setCreateMapTaskExecuting(boolean executing) {
        createMapTaskExecuting = executing;
    }

    public boolean getImportMapTaskExecuting() {
        return importMapTaskExecuting;
    }

    public void setImportMapTaskExecuting(boolean executing) {
        importMapTaskExecuting = executing;
    }

    public void setExportMapTaskExecuting(boolean executing) {
        exportMapTaskExecuting = executing;
    }

    public void setDeleteMapTaskExecuting(boolean executing) {
        deleteMapTaskExecuting = executing;
    }

    /**
     * Opens the create screen: mode 0 image file, 1 camera, 2 blank layout. Without a project a
     * new project is made (survey for type 0, planning for type 1); with one, a zone is added to
     * it and takes its kind.
     */
    public void createProject(int mode, boolean isNewProject, com.lansatec.netspot.core.map.Map project, int type) {
        mapCreateAddNewZone = project != null;
        if (project != null) {
            setCurrentMap(project, "createProject");
        }
        boolean isSurvey = project != null ? project.isSurvey() : type == 0;
        androidx.fragment.app.Fragment old = getSupportFragmentManager().findFragmentByTag(MAP_CREATE_TAG);
        if (old != null) {
            getSupportFragmentManager().beginTransaction().remove(old).commitNow();
        }
        mapCreateBackTag = MAP_LIST_TAG;
        showFragment(com.lansatec.netspot.menu.mapcreate.MapCreateFragment.newInstance(mode, isSurvey), MAP_CREATE_TAG);
    }

    public com.lansatec.netspot.menu.mapcreate.MapCreateFragment getMapCreateFragment() {
        return (com.lansatec.netspot.menu.mapcreate.MapCreateFragment) getSupportFragmentManager().findFragmentByTag(MAP_CREATE_TAG);
    }

    public boolean getMapCreateAddNewZone() {
        return mapCreateAddNewZone;
    }

    /**
     * The screen the create screen returns to; null when it was not opened from another one.
     */
    public String getBackFragmentTag() {
        return mapCreateBackTag;
    }

    /**
     * Zones are named after the zone name given at creation, so each has its own folder.
     */
    public boolean getManyZonesMode() {
        return true;
    }

    /**
     * Projects are written with GUID columns (current format).
     */
    public boolean isNoGUIDVersion() {
        return false;
    }

    public String getProjectDefaultName() {
        return getString(R.string.projectDefaultName);
    }

    public String getZoneDefaultName() {
        return getString(R.string.zoneDefaultName);
    }

    public String getTimeForSnapshotName(java.util.Date date) {
        return java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT).format(date);
    }

    public String getAppVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public boolean isChromebook() {
        return getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
    }

    public android.net.Uri getImageUri() {
        return imageUri;
    }

    public void setImageUri(android.net.Uri uri) {
        imageUri = uri;
    }

    /**
     * The project file the app was opened with (a VIEW intent), handed out once.
     */
    public android.net.Uri getLaunchFilePath() {
        if (launchFileTaken) {
            return null;
        }
        launchFileTaken = true;
        android.content.Intent intent = getIntent();
        if (intent != null && android.content.Intent.ACTION_VIEW.equals(intent.getAction())) {
            return intent.getData();
        }
        return null;
    }

    /**
     * Shows the details of the current project; a details screen already there is replaced.
     */
    public void showMapViewInformationFragment(String backFragmentTag, String whoseCall) {
        androidx.fragment.app.Fragment old = getSupportFragmentManager().findFragmentByTag(MAP_INFO_TAG);
        if (old != null) {
            getSupportFragmentManager().beginTransaction().remove(old).commitNow();
        }
        app.mapinfo.MapViewInformationFragment fragment = new app.mapinfo.MapViewInformationFragment(currentMap);
        showFragment(fragment, MAP_INFO_TAG);
        updateMapZonesFragmentAdapter(fragment, whoseCall);
    }

    public app.mapinfo.MapViewInformationFragment getMapInformationFragment() {
        return (app.mapinfo.MapViewInformationFragment) getSupportFragmentManager().findFragmentByTag(MAP_INFO_TAG);
    }

    /**
     * Opens the text editor; map is the project the edit is about (read back by getMapForRenaming).
     */
    public void showEditTextFragment(String operation, String caption, String text, com.lansatec.netspot.core.map.Map map, String tag) {
        mapForRenaming = map;
        androidx.fragment.app.Fragment old = getSupportFragmentManager().findFragmentByTag(tag);
        if (old != null) {
            getSupportFragmentManager().beginTransaction().remove(old).commitNow();
        }
        showFragment(EditTextFragment.newInstance(operation, caption, text), tag);
    }

    public com.lansatec.netspot.core.map.Map getMapForRenaming() {
        return mapForRenaming;
    }

    /**
     * A zone's map of the given project, read from its map.json.
     */
    public com.lansatec.netspot.core.map.Map getVirtualMap(java.io.File mapFile, com.lansatec.netspot.core.map.SurveyProject surveyProject, boolean notify, String whoseCall) {
        return com.lansatec.netspot.core.map.maploader.MapLoader.getInstance().loadMap(mapFile, surveyProject);
    }

    /**
     * Renames a project (or zone) folder. For a project the name in its database goes along; for
     * a zone (a folder under the project's Android folder) its Zones row, and the list is rescanned.
     */
    public boolean renameProjectOrZone(com.lansatec.netspot.core.map.Map map, String fromPath, String toPath) {
        java.io.File from = new java.io.File(fromPath);
        java.io.File to = new java.io.File(toPath);
        if (to.exists() || !from.renameTo(to)) {
            return false;
        }
        if (map != null && !from.equals(map.getProjectDirectory())) {
            com.lansatec.netspot.util.DatabaseManager.getInstance().setDatabase(map.getProjectDirectory().getName(), true, map.isSurvey(), "renameProjectOrZone");
            android.database.sqlite.SQLiteDatabase db = com.lansatec.netspot.util.DatabaseManager.getInstance().openDatabase();
            if (db != null) {
                android.content.ContentValues values = new android.content.ContentValues();
                values.put("Name", to.getName());
                db.update("Zones", values, "Name = ?", new String[]{from.getName()});
                com.lansatec.netspot.util.DatabaseManager.getInstance().closeDatabase();
            }
            com.lansatec.netspot.core.map.maploader.MapLoader.getInstance().clearAndGenerateMaps("");
        } else if (map != null) {
            com.lansatec.netspot.util.DatabaseManager.getInstance().setDatabase(to.getName(), true, map.isSurvey(), "renameProjectOrZone");
            android.database.sqlite.SQLiteDatabase db = com.lansatec.netspot.util.DatabaseManager.getInstance().openDatabase();
            if (db != null) {
                android.content.ContentValues values = new android.content.ContentValues();
                values.put("Name", to.getName());
                db.update(map.isSurvey() ? "SurveyData" : "PredictiveData", values, null, null);
                com.lansatec.netspot.util.DatabaseManager.getInstance().closeDatabase();
            }
        }
        return true;
    }

    /**
     * Drops the Zones row named after the zone folder of path from the open project database.
     */
    public void removeZoneFromDB(String path) {
        String zoneName = new java.io.File(path).getName();
        android.database.sqlite.SQLiteDatabase db = com.lansatec.netspot.util.DatabaseManager.getInstance().openDatabase();
        if (db != null) {
            db.delete("Zones", "Name = ?", new String[]{zoneName});
            com.lansatec.netspot.util.DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Sets the dates that are given (null leaves one as it is) and saves the map.
     */
    public void updateTimeModifiedForProject(com.lansatec.netspot.core.map.Map map, java.util.Date created, java.util.Date modified, java.util.Date lastOpened, String whoseCall) {
        if (map == null) {
            return;
        }
        if (created != null) {
            map.setTimeCreated(created);
        }
        if (modified != null) {
            map.setTimeModified(modified);
        }
        if (lastOpened != null) {
            map.setTimeLastOpened(lastOpened);
        }
        map.save();
    }

    /**
     * The create screen's result: mode 1 names the new zone and snapshot, stores the description
     * and saves the map; mode 2 stores the calibration (units per pixel, scan radius). The project
     * list is rescanned with the new project's name, so it opens.
     */
    @Override
    public void onCalibrated(com.lansatec.netspot.core.map.Map map, int mode, float unitsPerPixel, int radius, String zoneName, String snapshotName, String comment, int createMode) {
        if (mode == 1) {
            map.setZoneName(zoneName);
            map.setSnapshotName(snapshotName);
            map.setDescription(comment);
            map.setProjectStage(map.isSurvey() ? 3 : 1);
        } else if (mode == 2) {
            map.setPx2centimeterRatio(unitsPerPixel);
            map.setRadius(radius);
        }
        com.lansatec.netspot.core.map.maploader.MapLoader.getInstance().saveMap(map, false, "onCalibrated");
        setCurrentMap(map, "onCalibrated");
        if (mode == 1) {
            com.lansatec.netspot.core.map.maploader.MapLoader.getInstance().clearAndGenerateMaps(map.getName());
        }
    }

    private String queryProjectString(String sql, String[] args) {
        String result = null;
        android.database.sqlite.SQLiteDatabase db = com.lansatec.netspot.util.DatabaseManager.getInstance().openDatabase();
        if (db != null) {
            android.database.Cursor c = db.rawQuery(sql, args);
            if (c.moveToFirst()) {
                result = c.getString(0);
            }
            c.close();
            com.lansatec.netspot.util.DatabaseManager.getInstance().closeDatabase();
        }
        return result;
    }

    public String getSurveyNameFromDB(boolean survey) {
        return queryProjectString("SELECT Name FROM " + (survey ? "SurveyData" : "PredictiveData") + " ORDER BY _id LIMIT 1", null);
    }

    public int getProjectVersion(boolean survey) {
        String version = queryProjectString("SELECT Version FROM " + (survey ? "SurveyData" : "PredictiveData") + " ORDER BY _id LIMIT 1", null);
        try {
            return version != null ? Integer.parseInt(version.trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean isAndroidProject(boolean survey) {
        String os = queryProjectString("SELECT OS FROM " + (survey ? "SurveyData" : "PredictiveData") + " ORDER BY _id LIMIT 1", null);
        return os != null && os.startsWith("Android");
    }

    public boolean isChromebookProject(boolean survey) {
        String author = queryProjectString("SELECT Author FROM " + (survey ? "SurveyData" : "PredictiveData") + " ORDER BY _id LIMIT 1", null);
        return com.lansatec.netspot.menu.mapcreate.MapCreateFragment.DEFAULT_ANDROID_CHROMEBOOK_AUTHOR.equals(author);
    }

    public boolean isIOSProject(boolean survey) {
        String author = queryProjectString("SELECT Author FROM " + (survey ? "SurveyData" : "PredictiveData") + " ORDER BY _id LIMIT 1", null);
        return com.lansatec.netspot.menu.mapcreate.MapCreateFragment.DEFAULT_IOS_AUTHOR.equals(author);
    }

    /**
     * The zone whose map image is the given file (PNG name in Maps); the file's base name when no
     * row matches.
     */
    public String getZoneNameFromMapName(String mapFileName) {
        String name = queryProjectString("SELECT Zones.Name FROM Zones, Maps WHERE Zones.MapId = Maps._id AND Maps.PngName = ?", new String[]{mapFileName});
        return name != null ? name : org.apache.commons.io.FilenameUtils.removeExtension(mapFileName);
    }

    public boolean ifTableExists(String table) {
        return queryProjectString("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{table}) != null;
    }

    /**
     * With a zone name: the walls of that zone. Otherwise: the routers of snapshot snapId.
     */
    public int getWallRoutersCountInTable(String zoneName, int snapId) {
        String count;
        if (zoneName != null && zoneName.length() > 0) {
            count = queryProjectString("SELECT count(*) FROM Walls, Zones WHERE Walls.ZoneId = Zones._id AND Zones.Name = ?", new String[]{zoneName});
        } else {
            count = queryProjectString("SELECT count(*) FROM Routers WHERE SnapId = ?", new String[]{String.valueOf(snapId)});
        }
        return count != null ? Integer.parseInt(count) : 0;
    }

    public void upgradeNoGuidDB(com.lansatec.netspot.core.map.Map map) {
        com.lansatec.netspot.util.DatabaseManager.getInstance().setDatabase(map.getProjectDirectory().getName(), true, map.isSurvey(), "upgradeNoGuidDB");
        upgradeNoGuidDB(map.isSurvey());
    }

    /**
     * Adds the GUID columns an older project database lacks (the current format has them).
     */
    public void upgradeNoGuidDB(boolean survey) {
        if (isNoGUIDVersion()) {
            return;
        }
        android.database.sqlite.SQLiteDatabase db = com.lansatec.netspot.util.DatabaseManager.getInstance().openDatabase();
        if (db == null) {
            return;
        }
        String[][] columns = {{survey ? "SurveyData" : "PredictiveData", "ProjectGuid"}, {"Zones", "ZoneGuid"}, {"Zones", "MapGuid"}, {"Snapshots", "SnapshotGuid"}};
        for (String[] column : columns) {
            android.database.Cursor c = db.rawQuery("PRAGMA table_info(" + column[0] + ")", null);
            boolean found = false;
            while (c.moveToNext()) {
                if (column[1].equals(c.getString(c.getColumnIndexOrThrow("name")))) {
                    found = true;
                }
            }
            c.close();
            if (!found) {
                db.execSQL("ALTER TABLE " + column[0] + " ADD COLUMN " + column[1] + " TEXT");
            }
        }
        com.lansatec.netspot.util.DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * A demo project's database is put back from its backup copy (database.db3.bak), if any.
     */
    public void backupRestoreDB(com.lansatec.netspot.core.map.Map map, boolean restore) {
        java.io.File db = new java.io.File(map.getProjectDirectory(), "database.db3");
        java.io.File backup = new java.io.File(map.getProjectDirectory(), "database.db3.bak");
        try {
            if (restore && backup.exists()) {
                com.lansatec.netspot.util.FileUtils.copyFile(backup, db);
            } else if (!restore && db.exists()) {
                com.lansatec.netspot.util.FileUtils.copyFile(db, backup);
            }
        } catch (java.io.IOException e) {
            android.util.Log.e("projects", "backupRestoreDB", e);
        }
    }

    /**
     * Before an export: networks recorded twice at one scan point keep their first row.
     */
    public void deleteDoubledBSSIDAndPoints(com.lansatec.netspot.core.map.Map map) {
        if (!map.isSurvey()) {
            return;
        }
        com.lansatec.netspot.util.DatabaseManager.getInstance().setDatabase(map.getProjectDirectory().getName(), true, true, "deleteDoubledBSSIDAndPoints");
        android.database.sqlite.SQLiteDatabase db = com.lansatec.netspot.util.DatabaseManager.getInstance().openDatabase();
        if (db != null) {
            db.execSQL("DELETE FROM WlanNetworks WHERE _id NOT IN (SELECT min(_id) FROM WlanNetworks GROUP BY ScanPointId, BSSID)");
            com.lansatec.netspot.util.DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Counts of the open project database: zones, snapshots, scan points (survey), and the
     * project description.
     */
    public com.lansatec.netspot.menu.maplist.ProjectStat getScanPointsCount(boolean survey) {
        String zones = queryProjectString("SELECT count(*) FROM Zones", null);
        String snaps = queryProjectString("SELECT count(*) FROM Snapshots", null);
        String points = survey ? queryProjectString("SELECT count(*) FROM ScanPoints", null) : "0";
        if (zones == null || snaps == null || points == null) {
            return null;
        }
        String description = queryProjectString("SELECT Description FROM " + (survey ? "SurveyData" : "PredictiveData") + " ORDER BY _id LIMIT 1", null);
        return new com.lansatec.netspot.menu.maplist.ProjectStat(Integer.parseInt(zones), Integer.parseInt(snaps), Integer.parseInt(points), description);
    }

    /**
     * The rows of the current project's details screen, read from its database: per zone a ZONE
     * row (standing for the zone's last snapshot), its SNAPSHOT rows and a NEW_SNAPSHOT row, then
     * one NEW_ZONE row. The given details screen gets them with the last snapshot (latest Time)
     * as the selected row; that row is returned (null when the project has none).
     */
    public com.lansatec.netspot.menu.maplist.ZoneSnapshotItem updateMapZonesFragmentAdapter(app.mapinfo.MapViewInformationFragment fragment, String whoseCall) {
        com.lansatec.netspot.core.map.Map map = getCurrentMap(whoseCall);
        if (map == null) {
            return null;
        }
        com.lansatec.netspot.util.DatabaseManager.getInstance().setDatabase(map.getProjectDirectory().getName(), true, map.isSurvey(), whoseCall);
        android.database.sqlite.SQLiteDatabase db = com.lansatec.netspot.util.DatabaseManager.getInstance().openDatabase();
        if (db == null) {
            return null;
        }
        java.util.List<com.lansatec.netspot.menu.maplist.ZoneSnapshotItem> items = new java.util.ArrayList<>();
        com.lansatec.netspot.menu.maplist.ZoneSnapshotItem last = null;
        String lastTime = null;
        android.database.Cursor zones = db.rawQuery("SELECT _id, Name, Scale, Description, " + (map.isSurvey() ? "ScanDiameterCm" : "0") + " FROM Zones ORDER BY _id", null);
        while (zones.moveToNext()) {
            int zoneId = zones.getInt(0);
            String zoneName = zones.getString(1);
            String zoneDescription = zones.getString(3) != null ? zones.getString(3) : "";
            float scale = zones.getFloat(2);
            float diameter = zones.getFloat(4);
            java.util.List<com.lansatec.netspot.menu.maplist.ZoneSnapshotItem> snapshots = new java.util.ArrayList<>();
            android.database.Cursor c = db.rawQuery("SELECT _id, Name, Description, Time FROM Snapshots WHERE ZoneId = ? ORDER BY _id", new String[]{String.valueOf(zoneId)});
            int snapCount = c.getCount();
            com.lansatec.netspot.menu.maplist.ZoneSnapshotItem zoneLast = null;
            while (c.moveToNext()) {
                com.lansatec.netspot.menu.maplist.ZoneSnapshotItem snapshot = new com.lansatec.netspot.menu.maplist.ZoneSnapshotItem(c.getString(1), zoneId, c.getInt(0),
                        com.lansatec.netspot.menu.maplist.ZoneSnapshotItemType.SNAPSHOT, c.getString(2) != null ? c.getString(2) : "", zoneName, map.getName(),
                        snapCount, c.getString(1), scale, diameter, parseDbTime(c.getString(3)), map.checkStoredReadyForVisualization(c.getInt(0)));
                snapshots.add(snapshot);
                zoneLast = snapshot;
                String time = c.getString(3) != null ? c.getString(3) : "";
                if (last == null || time.compareTo(lastTime) >= 0) {
                    last = snapshot;
                    lastTime = time;
                }
            }
            c.close();
            items.add(new com.lansatec.netspot.menu.maplist.ZoneSnapshotItem(zoneName, zoneId, zoneLast != null ? zoneLast.snapshot_id : 0,
                    com.lansatec.netspot.menu.maplist.ZoneSnapshotItemType.ZONE, zoneDescription, zoneName, map.getName(),
                    snapCount, zoneLast != null ? zoneLast.snapName : null, scale, diameter, null, false));
            items.addAll(snapshots);
            items.add(new com.lansatec.netspot.menu.maplist.ZoneSnapshotItem("", zoneId, 0,
                    com.lansatec.netspot.menu.maplist.ZoneSnapshotItemType.NEW_SNAPSHOT, "", zoneName, map.getName(),
                    snapCount, null, scale, diameter, null, false));
        }
        zones.close();
        com.lansatec.netspot.util.DatabaseManager.getInstance().closeDatabase();
        items.add(new com.lansatec.netspot.menu.maplist.ZoneSnapshotItem("", 0, 0,
                com.lansatec.netspot.menu.maplist.ZoneSnapshotItemType.NEW_ZONE, "", null, map.getName(), 0, null, 0, 0, null, false));
        if (fragment != null) {
            fragment.setProjectParameters(items, last);
        }
        return last;
    }

    /**
     * A DATETIME column (UTC "yyyy-MM-dd HH:mm:ss", as CURRENT_TIMESTAMP writes it); null when
     * empty or in another form.
     */
    private java.util.Date parseDbTime(String time) {
        if (time == null) {
            return null;
        }
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(time);
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    /**
     * When the snapshot was last written (its Time), from the open project database.
     */
    public java.util.Date getSnapshotTimeLastOpenedFromDB(int snapID) {
        return parseDbTime(queryProjectString("SELECT Time FROM Snapshots WHERE _id = ?", new String[]{String.valueOf(snapID)}));
    }

    /**
     * Sets a snapshot's description and, when name is given, its name in the open project
     * database.
     */
    public void renameSnapshot(com.lansatec.netspot.core.map.Map map, String description, String name, long snapshotID) {
        android.database.sqlite.SQLiteDatabase db = com.lansatec.netspot.util.DatabaseManager.getInstance().openDatabase();
        if (db == null) {
            return;
        }
        android.content.ContentValues values = new android.content.ContentValues();
        if (description != null) {
            values.put("Description", description);
        }
        if (name != null) {
            values.put("Name", name);
        }
        if (values.size() > 0) {
            db.update("Snapshots", values, "_id = ?", new String[]{String.valueOf(snapshotID)});
        }
        com.lansatec.netspot.util.DatabaseManager.getInstance().closeDatabase();
        updateMapZonesFragmentAdapter(getMapInformationFragment(), "renameSnapshot");
    }

    /**
     * Snapshots of the selected row's zone (the details screen words its title by it).
     */
    public int getSurveyCount(com.lansatec.netspot.menu.maplist.ZoneSnapshotItem item) {
        return item != null ? item.snapCount : 0;
    }

    // ---- discover ----

    /**
     * Build flavour with the Discover screen only (shows its help and feedback items); off here.
     */
    public static final boolean DISCOVER_ONLY_BUILD = false;
    static final String DISCOVER_EXPORT_TAG = "discoverExportFragment";

    /**
     * Opens the list of networks seen so far, for export as CSV files.
     */
    public void showDiscoverExportFragment() {
        Fragment existing = getSupportFragmentManager().findFragmentByTag(DISCOVER_EXPORT_TAG);
        showFragment(existing != null ? existing : new com.lansatec.netspot.wifi.exportdiscover.DiscoverExportFragment(), DISCOVER_EXPORT_TAG);
    }

    static final String DISCOVER_TAG = "discoverFragment";
    static final String BEST_CHANNELS_TAG = "bestChannelsFragment";
    private boolean discoverFilterMode = false;
    private boolean discoverUpdateStatus = false;
    private com.lansatec.netspot.wifi.channelgraph.ChannelSelectedAccessPoints discoverSelectedAccessPoints;
    private app.ui.wifi.WifiDialogController discoverFilterDialog;

    /**
     * Opens the Discover screen and hands it the filter dialog.
     */
    public void showDiscoverFragment() {
        Fragment existing = getDiscoverFragment();
        com.lansatec.netspot.menu.discover.DiscoverMainFragment discover = existing != null
                ? (com.lansatec.netspot.menu.discover.DiscoverMainFragment) existing
                : com.lansatec.netspot.menu.discover.DiscoverMainFragment.newInstance("", "");
        if (discoverFilterDialog == null) {
            discoverFilterDialog = app.ui.wifi.WifiDialogController.create(null);
        }
        discover.setFilter(discoverFilterDialog);
        showFragment(discover, DISCOVER_TAG);
    }

    public Fragment getDiscoverFragment() {
        return getSupportFragmentManager().findFragmentByTag(DISCOVER_TAG);
    }

    /**
     * True while the Discover screen or its export list is shown; the scanner scans only then.
     */
    public boolean isDiscoverNowRunning() {
        Fragment discover = getDiscoverFragment();
        Fragment export = getSupportFragmentManager().findFragmentByTag(DISCOVER_EXPORT_TAG);
        return (discover != null && discover.isAdded() && !discover.isHidden())
                || (export != null && export.isAdded() && !export.isHidden());
    }

    /**
     * False while a Discover pager (the screen's own or the channel graphs') is between pages.
     */
    public boolean isAllSwipeFinished() {
        Fragment discover = getDiscoverFragment();
        if (!(discover instanceof com.lansatec.netspot.menu.discover.DiscoverMainFragment)) {
            return true;
        }
        com.lansatec.netspot.menu.discover.DiscoverMainFragment main = (com.lansatec.netspot.menu.discover.DiscoverMainFragment) discover;
        com.lansatec.netspot.wifi.channelgraph.ChannelGraphFragment graph = main.getChannelGraphFragment();
        return main.getViewPagerSwipeFinished() && (graph == null || graph.getViewPagerSwipeFinished());
    }

    /**
     * Records whether the last scan reached the lists (false when it was dropped during a swipe).
     */
    public void setUpdateStatus(boolean updated, String from, boolean useHandler) {
        discoverUpdateStatus = updated;
    }

    public boolean getUpdateStatus() {
        return discoverUpdateStatus;
    }

    public com.lansatec.netspot.wifi.channelgraph.ChannelGraphFragment getGraphFragment() {
        Fragment discover = getDiscoverFragment();
        return discover instanceof com.lansatec.netspot.menu.discover.DiscoverMainFragment
                ? ((com.lansatec.netspot.menu.discover.DiscoverMainFragment) discover).getChannelGraphFragment() : null;
    }

    /**
     * The selection shared by graphs that were given none of their own.
     */
    public com.lansatec.netspot.wifi.channelgraph.ChannelSelectedAccessPoints getChannelSelectedAccessPoints() {
        if (discoverSelectedAccessPoints == null) {
            discoverSelectedAccessPoints = new com.lansatec.netspot.wifi.channelgraph.ChannelSelectedAccessPoints();
        }
        return discoverSelectedAccessPoints;
    }

    /**
     * From a network row: the channel graph page, scrolled to that network.
     */
    public void goGraph(String bssid) {
        Fragment discover = getDiscoverFragment();
        if (discover instanceof com.lansatec.netspot.menu.discover.DiscoverMainFragment) {
            ((com.lansatec.netspot.menu.discover.DiscoverMainFragment) discover).goGraph(bssid);
        }
    }

    public void showBestChannelsFragment() {
        Fragment existing = getSupportFragmentManager().findFragmentByTag(BEST_CHANNELS_TAG);
        showFragment(existing != null ? existing : new app.wifi.channels.BestChannelsFragment(), BEST_CHANNELS_TAG);
    }

    /**
     * After a new sort order: the lists are rebuilt from the last scan.
     */
    public void updateFromMenu() {
        refreshList();
    }

    /**
     * The lists are rebuilt from the last scan, and the filter captions follow the filters.
     */
    public void refreshList() {
        AppState.INSTANCE.getWifiController().updateNotifiersFromGraph(true, false, "refreshList");
        updateFilterButtonsCaptions();
    }

    public void updateFilterButtonsCaptions() {
        Fragment discover = getDiscoverFragment();
        if (discover instanceof com.lansatec.netspot.menu.discover.DiscoverMainFragment) {
            ((com.lansatec.netspot.menu.discover.DiscoverMainFragment) discover).updateFilterButtonsCaptions();
        }
    }

    public void onFilterDialogClosed() {
        updateFilterButtonsCaptions();
    }

    public void refreshOptionIcons() {
        invalidateOptionsMenu();
    }

    /**
     * True while the filter row is open (menu: save filters instead of open filters).
     */
    public boolean getFilterMode() {
        return discoverFilterMode;
    }

    public void OnOpenFilterInteraction() {
        discoverFilterMode = true;
        refreshOptionIcons();
    }

    public void OnSaveFiltersFromMainActivityInteraction(boolean saveSSID) {
        AppState.INSTANCE.getPresenter().applyFilters();
        discoverFilterMode = false;
        refreshOptionIcons();
        refreshList();
    }

    public void onFragmentInteraction(android.net.Uri uri) {
    }

    /**
     * Large screens (smallest width 600 dp) get the tablet layout.
     */
    public boolean isTabletMode() {
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * Switches Wi-Fi on where the app may; from Android 10 on, the system's Wi-Fi panel is opened.
     */
    public void activateWiFi() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            startActivity(new android.content.Intent(android.provider.Settings.Panel.ACTION_WIFI));
        } else {
            AppState.INSTANCE.getWifiController().getWifiManager().setWifiEnabled(true);
        }
    }

    // ---- speed test ----
    @Override
    public void OnSpeedTestFromMainActivityInteraction() {
        openSpeedTest(false);
    }


    /**
     * Opens the speed-test screen (its results list with the gauge panel folded away). The flag
     * is the caller's; the screen opens the same way for both values.
     */
    public void openSpeedTest(boolean flag) {
        Fragment existing = getSupportFragmentManager().findFragmentByTag("SpeedTestFragment");
        showFragment(existing != null ? existing : speedtest.SpeedTestFragment.newInstance("", ""), "SpeedTestFragment");
    }

    /**
     * Day and abbreviated month in the default locale, e.g. "Mar 5", with the year after it when
     * withYear is set.
     */
    public String formatShortDate(java.util.Date date, boolean withYear) {
        return new java.text.SimpleDateFormat(withYear ? "MMM d, yyyy" : "MMM d", java.util.Locale.getDefault()).format(date);
    }

    /**
     * The connected network's SSID taken from the latest scan (matched by BSSID), for when the
     * platform reports "<unknown ssid>"; empty when no scan result matches.
     */
    public String getFallbackSsid() {
        android.net.wifi.WifiManager wifiManager = (android.net.wifi.WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        android.net.wifi.WifiInfo info = wifiManager.getConnectionInfo();
        if (info != null && info.getBSSID() != null) {
            for (android.net.wifi.ScanResult result : wifiManager.getScanResults()) {
                if (info.getBSSID().equalsIgnoreCase(result.BSSID)) {
                    return result.SSID;
                }
            }
        }
        return "";
    }

    /**
     * Writes an error that the code reports without showing it to the log.
     */
    public void reportError(String message) {
        android.util.Log.e("NetSpot", message);
    }

    // ---- survey map ----

    static final String MAP_VIEW_TAG = "mapFragment";
    private com.lansatec.netspot.menu.mapview.MapViewFragment mapViewFragment;
    /** The map screen's gesture state (ovh.plrapps.mapview.MapView.STATE_*). */
    private int mapState;

    /** The survey map screen, or null before it was first opened. */
    public com.lansatec.netspot.menu.mapview.MapViewFragment getMapViewFragment() {
        if (mapViewFragment == null) {
            Fragment shown = getSupportFragmentManager().findFragmentByTag(MAP_VIEW_TAG);
            if (shown instanceof com.lansatec.netspot.menu.mapview.MapViewFragment) {
                mapViewFragment = (com.lansatec.netspot.menu.mapview.MapViewFragment) shown;
            }
        }
        return mapViewFragment;
    }

    /** Opens the current map (getCurrentMap) on the survey map screen; back returns to backFragmentTag. */
    public void showMapViewFragment(String backFragmentTag) {
        if (getMapViewFragment() == null) {
            mapViewFragment = new com.lansatec.netspot.menu.mapview.MapViewFragment();
        }
        mapViewFragment.setSourceFragmentTag(backFragmentTag);
        showFragment(mapViewFragment, MAP_VIEW_TAG);
    }

    /** Tile drawing options of the map view: the library defaults. */
    public app.tiles.TileStyle getTileOptions() {
        return new app.tiles.TileStyle() {
        };
    }

    public void setState(int state) {
        mapState = state;
    }

    public int getState() {
        return mapState;
    }

    // ---- planner ----

    // PredictiveLoader.PlanHost: the plan editor's host. Several members carry names that differ
    // from what they do; each says what it does (see /tmp/notes/planner.md).
    private com.lansatec.predictive.PredictiveLoader planLoader;
    private com.lansatec.predictive.WallSegment activePlanWall;
    private String movingRouterName;
    private int planFingersCount;
    private int planProgressDone, planProgressTotal;
    private final java.util.ArrayList<android.view.View.OnTouchListener> planTouchListeners = new java.util.ArrayList<>();

    /** The plan editor of the map on screen, or null when no plan is shown. */
    private com.lansatec.predictive.WallEditorView findPlanView(android.view.View view) {
        if (view instanceof com.lansatec.predictive.WallEditorView) return (com.lansatec.predictive.WallEditorView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                com.lansatec.predictive.WallEditorView found = findPlanView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The map view the plan lies on (the plan view's parent), or null. */
    private android.view.View planMapView() {
        com.lansatec.predictive.PredictiveLoader loader = getLoader();
        if (loader == null || !(loader.getPlanView().getParent() instanceof android.view.View)) return null;
        return (android.view.View) loader.getPlanView().getParent();
    }

    /** The loader of the plan shown on the map. */
    @Override
    public com.lansatec.predictive.PredictiveLoader getLoader() {
        com.lansatec.predictive.WallEditorView planView = findPlanView(getWindow().getDecorView());
        if (planView != null) planLoader = planView.getModel();
        return planLoader;
    }

    /** The loader starts reading the plan of a map; it is found on screen from then on. */
    @Override
    public void beginLoad() {
        planLoader = null;
        activePlanWall = null;
    }

    /** True in visualization mode (the plan is only shown); the planner always edits. */
    @Override
    public boolean isLoaded() {
        return false;
    }

    /** True on a demo project, whose plan may not be edited; planning projects are editable. */
    @Override
    public boolean isModified() {
        return false;
    }

    /** The name of the access point being moved by a finger, null when none is. */
    @Override
    public String getFilesPath() {
        return movingRouterName;
    }

    /** True while the map slides under a finger. */
    @Override
    public boolean isEditing() {
        return planFingersCount > 1;
    }

    /** The number of fingers on the screen in the current gesture. */
    @Override
    public int getOrientation() {
        return planFingersCount;
    }

    /** True while the plan is read-only: walls cannot be selected or added. */
    @Override
    public boolean isFirstRun() {
        return false;
    }

    /** A marker of the active wall was released: opens the wall's context menu. */
    @Override
    public void moveMarker(final com.lansatec.predictive.MarkerType type, final float x, final float y) {
        final com.lansatec.predictive.PredictiveLoader loader = getLoader();
        if (loader == null) return;
        final com.lansatec.predictive.WallSegment wall = activePlanWall;
        String[] items = {getString(R.string.planner_unjoin), getString(R.string.planner_copy), getString(R.string.planner_paste),
                getString(R.string.planner_duplicate), getString(R.string.planner_settings), getString(R.string.planner_delete)};
        new androidx.appcompat.app.AlertDialog.Builder(this).setItems(items, (dialog, which) -> {
            app.command.CommandApplier command;
            switch (which) {
                case 0: command = new app.command.LayerCommand(wall, type); break;
                case 1: command = new app.command.CopyWallCommand(wall); break;
                case 2: command = new app.command.OffsetCommand(x, y); break;
                case 3: command = new app.command.OverlayCommand(wall); break;
                case 4: command = new app.command.ModelOverlayCommand(wall); break;
                default: command = new app.command.ResetModelCommand(wall); break;
            }
            loader.getPlanView().setPredictiveCommand(command);
        }).show();
    }

    /** Looks up a string resource by its name; the name itself when there is none. */
    @Override
    public String getResourceString(String key) {
        int id = getResources().getIdentifier(key, "string", getPackageName());
        return id == 0 ? key : getString(id);
    }

    /** The wall whose handles are shown (null: none). */
    @Override
    public void addWall(com.lansatec.predictive.WallSegment wall) {
        activePlanWall = wall;
    }

    /** The open project's database. */
    @Override
    public android.database.sqlite.SQLiteDatabase getDatabase() {
        return com.lansatec.netspot.util.DatabaseManager.getInstance().openDatabase();
    }

    /** Releases the database handed out by getDatabase. */
    @Override
    public void resetView() {
        com.lansatec.netspot.util.DatabaseManager.getInstance().closeDatabase();
    }

    /** Opens the settings dialog of a wall (materials, size, door side). */
    @Override
    public void selectWall(com.lansatec.predictive.WallSegment wall) {
        com.lansatec.predictive.PredictiveLoader loader = getLoader();
        if (loader == null || wall == null) return;
        app.router.WallEditDialog.newInstance(loader.getPlanView(), getMapViewFragment(), wall.getType(), wall)
                .show(getSupportFragmentManager(), "predictive_settings_wall_fragment");
    }

    /** How far access-point captions are shifted down, in pixels. */
    @Override
    public float getDensityScale() {
        return getResources().getDisplayMetrics().density;
    }

    @Override
    public android.graphics.Point getDisplaySize() {
        android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
        return new android.graphics.Point(metrics.widthPixels, metrics.heightPixels);
    }

    /** The first access point was added to the plan. */
    @Override
    public void hideMenu() {
    }

    /** The first wall was added to the plan. */
    @Override
    public void updateLayout() {
    }

    /** The plan's catalogue files: [0] access-point models, [1] wall materials. */
    @Override
    public String[] getModelPaths() {
        String dir = getFilesDir() + java.io.File.separator + "Json" + java.io.File.separator;
        return new String[]{dir + "RouterModels.json", dir + "WallMaterials.json"};
    }

    @Override
    public String[] getStringPaths() {
        return getModelPaths();
    }

    /** Horizontal scroll of the map under the plan, plus offset. */
    @Override
    public float toDp(float offset) {
        android.view.View map = planMapView();
        return map == null ? offset : map.getScrollX() + offset;
    }

    /** Vertical scroll of the map under the plan, plus offset. */
    @Override
    public float toPixels(float offset) {
        android.view.View map = planMapView();
        return map == null ? offset : map.getScrollY() + offset;
    }

    /** Scrolls the map under the plan to this position. */
    @Override
    public void scrollBy(int x, int y) {
        android.view.View map = planMapView();
        if (map != null) map.scrollTo(x, y);
    }

    /** Progress of the heat-map calculation: readings done of total. */
    @Override
    public void setViewSize(int total, int done) {
        planProgressTotal = total;
        planProgressDone = done;
    }

    /** A wall moved: the map's undo and redo state may have changed. */
    @Override
    public void refreshView() {
        android.view.View map = planMapView();
        if (map != null) map.invalidate();
    }

    /** An access point's view takes the touches of the current gesture. */
    @Override
    public void setTouchListener(android.view.View.OnTouchListener onTouch, android.view.View panView) {
        if (!planTouchListeners.contains(onTouch)) planTouchListeners.add(onTouch);
    }

    /** The gesture ended: no access point's view takes the touches any more. */
    @Override
    public void clearSelection() {
        planTouchListeners.clear();
    }

    /** True when the context dialog of a marker may be shown. */
    @Override
    public boolean isReady() {
        return !isFinishing();
    }

    @Override
    public boolean dispatchTouchEvent(android.view.MotionEvent event) {
        int action = event.getActionMasked();
        planFingersCount = action == android.view.MotionEvent.ACTION_UP || action == android.view.MotionEvent.ACTION_CANCEL
                ? 0 : event.getPointerCount();
        return super.dispatchTouchEvent(event);
    }

    // ---- paywall, onboarding, feedback ----

    /** Store products: Plus by subscription, Plus for life (and its undiscounted price), Pro. */
    static final String PLUS_SUBSCRIPTION_ID = "plus_subscription";
    static final String PLUS_LIFETIME_ID = "plus_lifetime";
    static final String PLUS_LIFETIME_FULL_ID = "plus_lifetime_full";
    static final String PRO_LICENSE_ID = "pro_license";
    static final String PAYWALL_TAG = "payWallFragment";

    private com.android.billingclient.api.BillingClient billingClient;
    /** The result of the last purchase flow, null before any. */
    com.android.billingclient.api.d_2 lastBillingResult;

    private com.lansatec.netspot.onboarding.OnboardingLayout onboardingLayout;
    private com.lansatec.netspot.onboarding.OnboardingHint onboardingHint;
    private int statusBarColorBeforeOnboarding;
    private boolean statusBarForOnboarding;

    private com.lansatec.netspot.util.DesktopAD.DesktopADCoupon desktopADCoupon;

    com.android.billingclient.api.BillingClient getBillingClient() {
        if (billingClient == null) {
            billingClient = new com.android.billingclient.api.BillingClient(new app.map.overlay.BillingCallback(this));
        }
        return billingClient;
    }

    /**
     * Called with the outcome of a purchase flow. The purchases themselves are read from the store
     * by every check, so only the result is kept.
     */
    public static void handleBillingResult(MainActivity activity, com.android.billingclient.api.d_2 result, java.util.List list) {
        activity.lastBillingResult = result;
    }

    /** True when the store holds a purchase, past any free trial, of one of the products. */
    private boolean hasPurchase(boolean freeTrial, String... productIds) {
        for (com.android.billingclient.api.Purchase purchase : getBillingClient().queryPurchases()) {
            if (purchase.isFreeTrial() != freeTrial) {
                continue;
            }
            for (String productId : productIds) {
                if (purchase.getProducts().contains(productId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Plus was bought, as a subscription or for life. */
    public boolean checkSubscription() {
        return hasPurchase(false, PLUS_SUBSCRIPTION_ID, PLUS_LIFETIME_ID);
    }

    /** The store grants the Plus subscription in its free trial. */
    public boolean isFreeVersion() {
        return hasPurchase(true, PLUS_SUBSCRIPTION_ID);
    }

    public boolean hasProLicense() {
        return hasPurchase(false, PRO_LICENSE_ID);
    }

    /** The paywall built here is the new one (intro page and plan choice). */
    public boolean isNewPayWall() {
        return true;
    }

    private String getStorePrice(String productId) {
        String price = getBillingClient().getFormattedPrice(productId);
        return price != null ? price : "unknown";
    }

    /** Price of the Plus subscription, "unknown" while the store has not told it. */
    public String getPrice() {
        return getStorePrice(PLUS_SUBSCRIPTION_ID);
    }

    /** Price of Plus for life, "unknown" while the store has not told it. */
    public String getPriceNote() {
        return getStorePrice(PLUS_LIFETIME_ID);
    }

    /** Undiscounted price of Plus for life, shown struck through; "unknown" hides it. */
    public String getFullPrice() {
        return getStorePrice(PLUS_LIFETIME_FULL_ID);
    }

    /** Starts the store's purchase of the subscription or of Plus for life. */
    public void startPurchase(boolean fromStart, boolean lifetime) {
        getBillingClient().launchBillingFlow(this, lifetime ? PLUS_LIFETIME_ID : PLUS_SUBSCRIPTION_ID);
    }

    /** Opens the paywall; a paywall already open is replaced. */
    public void showSubscriptionPrompt(boolean atAppStart) {
        showPayWallFragment(null, atAppStart);
    }

    /** Opens the paywall; closing it returns to the fragment tagged backTag, else the start screen. */
    public void showPayWallFragment(String backTag, boolean atAppStart) {
        Fragment old = getSupportFragmentManager().findFragmentByTag(PAYWALL_TAG);
        if (old != null) {
            getSupportFragmentManager().beginTransaction().remove(old).commitNow();
        }
        app.paywall.PayWallFragment payWall = new app.paywall.PayWallFragment(atAppStart);
        payWall.setSubtitle(backTag);
        showFragment(payWall, PAYWALL_TAG);
    }

    /** Logs the event and opens the paywall ("Get Plus" rows). */
    public void showGetPlus(String event) {
        logSimpleEvent(event);
        showSubscriptionPrompt(false);
    }

    /** Logs the paywall view from the given place and opens the paywall ("Get Plus" rows). */
    public void showGetPlusWindow(String event, String source) {
        trackPromoView(event, source);
        showSubscriptionPrompt(false);
    }

    // onboarding

    /**
     * Lays the onboarding overlay and its hint over the content once; they show their tips over
     * the planning screens.
     */
    public com.lansatec.netspot.onboarding.OnboardingLayout getOnboardingLayout() {
        if (onboardingLayout == null) {
            android.view.ViewGroup content = findViewById(android.R.id.content);
            onboardingLayout = new com.lansatec.netspot.onboarding.OnboardingLayout(this);
            onboardingLayout.setWillNotDraw(false);
            onboardingHint = new com.lansatec.netspot.onboarding.OnboardingHint(this);
            onboardingHint.setVisibility(android.view.View.GONE);
            content.addView(onboardingLayout, new android.widget.FrameLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
            content.addView(onboardingHint, new android.widget.FrameLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return onboardingLayout;
    }

    public com.lansatec.netspot.onboarding.OnboardingHint getOnboardingHint() {
        return onboardingHint;
    }

    /** Onboarding runs once its overlay is laid over the content. */
    public boolean isOnboardingEnabled() {
        return onboardingLayout != null;
    }

    /** The control a tip points at, by view id, or null while it is not on screen. */
    public android.view.View getOnbordedControl(int controlId) {
        return findViewById(controlId);
    }

    /** Darkens the status bar like the overlay while a tip shows, and restores it after. */
    public void setStatusBarColorForOnboarding(boolean onboarding) {
        if (onboarding == statusBarForOnboarding) {
            return;
        }
        statusBarForOnboarding = onboarding;
        if (onboarding) {
            statusBarColorBeforeOnboarding = getWindow().getStatusBarColor();
            getWindow().setStatusBarColor(MiscUtils.getThemeColor(R.attr.colorMapDarkOverlay));
        } else {
            getWindow().setStatusBarColor(statusBarColorBeforeOnboarding);
        }
    }

    // remote settings and sale

    /** The settings server counts as reachable once its address is set. */
    public boolean isNetspotCDNOnline() {
        return !AppState.INSTANCE.getSettings().getSettingsServerUrl().isEmpty();
    }

    /** Fetches the remote settings; the start screen's sale banner follows them. */
    public void updateDesktopAD() {
        new com.lansatec.netspot.util.DesktopAD(new com.lansatec.netspot.util.DesktopAD.DesktopADUpdateListener() {
            @Override
            public void onDesktopADUpdate(com.lansatec.netspot.util.DesktopAD.DesktopADCoupon coupon) {
                desktopADCoupon = coupon;
                StartFragment start = getStartFragment();
                if (start != null) {
                    start.updateSaleBanners();
                }
            }
        }, 0).execute();
    }

    /** The last remote settings fetched, null before any or after a failed fetch. */
    public com.lansatec.netspot.util.DesktopAD.DesktopADCoupon getDesktopADCoupon() {
        return desktopADCoupon;
    }

    // feedback

    /** The app may still ask for feedback: the prompt was not answered yet. */
    public boolean isRateQueryEnabled() {
        return !"rate_done".equals(AppState.INSTANCE.getSettings().getRateState());
    }

    /** The prompt may show now: it was not shown yet in this app session. */
    public boolean isFeedbackDialogDue(String from) {
        com.lansatec.netspot.settings.Settings settings = AppState.INSTANCE.getSettings();
        return settings.getFeedbackCount().getCurrentSessionClose() != settings.getAppStartCountTotal();
    }

    /**
     * Asks for feedback after the event counted in part. The part starts counting afresh and the
     * prompt is not shown again in this session. Rate opens the store page; Later puts it off.
     */
    public void showAskFeedback(com.lansatec.netspot.settings.DataFeedback feedback, com.lansatec.netspot.settings.DataFeedback.DataPart part) {
        com.lansatec.netspot.settings.Settings settings = AppState.INSTANCE.getSettings();
        part.countRun = 0;
        part.currentSession = settings.getAppStartCountTotal();
        feedback.setCountShowDialog();
        feedback.setCurrentSessionClose(settings.getAppStartCountTotal());
        settings.saveFeedbackCount(feedback);
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setMessage(R.string.paywall_feedback_question)
                .setPositiveButton(R.string.paywall_feedback_rate, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        AppState.INSTANCE.getSettings().saveRateState("rate_done");
                        try {
                            startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW,
                                    android.net.Uri.parse("market://details?id=" + getPackageName())));
                        } catch (android.content.ActivityNotFoundException e) {
                            android.util.Log.w("feedback", "no store app", e);
                        }
                    }
                })
                .setNegativeButton(R.string.paywall_feedback_later, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        AppState.INSTANCE.getSettings().saveRateState("rate_sleep");
                    }
                })
                .show();
    }

    /**
     * Counts one event in part: the first records the session; a second in the same session, or
     * any once two were counted in different sessions, asks for feedback.
     */
    private void countFeedbackEvent(com.lansatec.netspot.settings.DataFeedback feedback, com.lansatec.netspot.settings.DataFeedback.DataPart part) {
        com.lansatec.netspot.settings.Settings settings = AppState.INSTANCE.getSettings();
        int session = settings.getAppStartCountTotal();
        if (part.countRun == 0) {
            part.countRun = 1;
            part.currentSession = session;
        } else if ((part.countRun == 1 && part.currentSession == session) || part.countRun >= 2) {
            showAskFeedback(feedback, part);
            return;
        } else {
            part.countRun++;
        }
        settings.saveFeedbackCount(feedback);
    }

    /** Counts a visit of the discover screen for the feedback prompt. */
    public void rateForDiscover() {
        if (isRateQueryEnabled() && isFeedbackDialogDue("rateForDiscover")) {
            com.lansatec.netspot.settings.DataFeedback feedback = AppState.INSTANCE.getSettings().getFeedbackCount();
            countFeedbackEvent(feedback, feedback.getInspector());
        }
    }

    /** 1 once a new project was created, until its feedback was asked for. */
    public void setStatusNewProjectFeedback(int status) {
        AppState.INSTANCE.getSettings().saveNewProjectFeedbackStatus(status);
    }

    /** 1 once a new project was created, 2 once its heat map was opened. */
    public int getStatusNewProjectVisualizationAndResumScanForFeedback() {
        return AppState.INSTANCE.getSettings().getNewProjectVisualizationFeedbackStatus();
    }

    public void setStatusNewProjectVisualizationAndResumScanForFeedback(int status) {
        AppState.INSTANCE.getSettings().saveNewProjectVisualizationFeedbackStatus(status);
    }

    /** Counts one opened heat map. */
    public void setCountShowVisualizationForFeedback() {
        com.lansatec.netspot.settings.Settings settings = AppState.INSTANCE.getSettings();
        com.lansatec.netspot.settings.DataFeedback feedback = settings.getFeedbackCount();
        com.lansatec.netspot.settings.DataFeedback.DataPart part = feedback.getVisualizationHeatmap();
        if (part.countRun == 0) {
            part.currentSession = settings.getAppStartCountTotal();
        }
        part.countRun++;
        settings.saveFeedbackCount(feedback);
    }

    /**
     * Asks for feedback when its event is pending: from the map screen (0) once the heat map of a
     * new project was opened, from the start screen (1) after a new project was created.
     */
    public void showFeedbackIfNeeded(int from) {
        if (!isRateQueryEnabled() || !isFeedbackDialogDue("showFeedbackIfNeeded")) {
            return;
        }
        com.lansatec.netspot.settings.Settings settings = AppState.INSTANCE.getSettings();
        com.lansatec.netspot.settings.DataFeedback feedback = settings.getFeedbackCount();
        if (from == 0 && getStatusNewProjectVisualizationAndResumScanForFeedback() == 2) {
            setStatusNewProjectVisualizationAndResumScanForFeedback(0);
            com.lansatec.netspot.settings.DataFeedback.DataPart part = feedback.getVisualizationHeatmap();
            if ((part.countRun == 1 && part.currentSession == settings.getAppStartCountTotal()) || part.countRun >= 2) {
                showAskFeedback(feedback, part);
            }
        } else if (from == 1 && settings.getNewProjectFeedbackStatus() == 1) {
            setStatusNewProjectFeedback(0);
            countFeedbackEvent(feedback, feedback.getNewProject());
        }
    }

    /** Debug trace of the feedback counters. */
    public void rateDebug(String text) {
        android.util.Log.d("feedback", text);
    }
}
