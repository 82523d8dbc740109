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
        com.lansatec.netspot.menu.mapview.components.CalibrationOverlay.CalibrationListener {
    static final String START_TAG = "startFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        AppState.INSTANCE.init(this, false);
        if (savedInstanceState == null) {
            showFragment(new StartFragment(), START_TAG);
        }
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
        showFragment(new app.mapinfo.MapViewInformationFragment(currentMap), MAP_INFO_TAG);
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
     * Renames a project (or zone) folder. For a project the name in its database goes along.
     */
    public boolean renameProjectOrZone(com.lansatec.netspot.core.map.Map map, String fromPath, String toPath) {
        java.io.File from = new java.io.File(fromPath);
        java.io.File to = new java.io.File(toPath);
        if (to.exists() || !from.renameTo(to)) {
            return false;
        }
        if (map != null) {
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
     * The last snapshot of the current project (latest Time), as a zone/snapshot row; null when
     * the project has none.
     */
    public com.lansatec.netspot.menu.maplist.ZoneSnapshotItem updateMapZonesFragmentAdapter(java.util.List<com.lansatec.netspot.menu.maplist.ZoneSnapshotItem> items, String whoseCall) {
        com.lansatec.netspot.core.map.Map map = getCurrentMap(whoseCall);
        if (map == null) {
            return null;
        }
        com.lansatec.netspot.util.DatabaseManager.getInstance().setDatabase(map.getProjectDirectory().getName(), true, map.isSurvey(), whoseCall);
        android.database.sqlite.SQLiteDatabase db = com.lansatec.netspot.util.DatabaseManager.getInstance().openDatabase();
        if (db == null) {
            return null;
        }
        com.lansatec.netspot.menu.maplist.ZoneSnapshotItem item = null;
        android.database.Cursor c = db.rawQuery("SELECT Zones._id, Zones.Name, Zones.Scale, Zones.Description, " + (map.isSurvey() ? "Zones.ScanDiameterCm" : "0")
                + ", Snapshots._id, Snapshots.Name, (SELECT count(*) FROM Snapshots s WHERE s.ZoneId = Zones._id) FROM Zones, Snapshots WHERE Snapshots.ZoneId = Zones._id ORDER BY Snapshots.Time DESC, Snapshots._id DESC LIMIT 1", null);
        if (c.moveToFirst()) {
            item = new com.lansatec.netspot.menu.maplist.ZoneSnapshotItem(c.getString(6), c.getInt(0), c.getInt(5),
                    com.lansatec.netspot.menu.maplist.ZoneSnapshotItemType.SNAPSHOT, c.getString(3), c.getString(1), map.getName(),
                    c.getInt(7), c.getString(6), c.getFloat(2), c.getFloat(4), null, map.checkStoredReadyForVisualization(c.getInt(5)));
        }
        c.close();
        com.lansatec.netspot.util.DatabaseManager.getInstance().closeDatabase();
        return item;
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

    // ---- planner ----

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
