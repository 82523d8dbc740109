package com.lansatec.netspot.core.map.maploader;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.NetSpotHelper;
import com.lansatec.netspot.core.map.Map;
import com.lansatec.netspot.core.map.SurveyProject;
import com.lansatec.netspot.core.map.gson.MapGson;
import com.lansatec.netspot.core.map.gson.MarkerGson;
import com.lansatec.netspot.core.map.maploader.tasks.MapDeleteTask;
import com.lansatec.netspot.core.map.maploader.tasks.MapMarkerImportTask;
import com.lansatec.netspot.util.DatabaseManager;
import com.lansatec.netspot.util.FileUtils;

import app.maps.MapUpdateTask;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The projects on disk. Each project is a folder under DEFAULT_APP_DIR_PATH holding database.db3,
 * the Maps folder with the zone images and Android/<zone>/map.json with the tiles. The loader
 * keeps one Map per project (its first zone, named after the folder) and tells its listeners when
 * the list changes.
 */
public class MapLoader {
    private static final String TAG = "MapLoader";

    /**
     * The projects folder in the app's files dir, with a trailing separator. The first scan
     * makes it (and puts the example projects in it).
     */
    public static final String DEFAULT_APP_DIR_PATH;
    public static final File DEFAULT_SPEEDTEST_DIR;
    /**
     * The speed-test folder, without a trailing separator.
     */
    public static final String DEFAULT_SPEEDTEST_DIR_PATH;

    static {
        File filesDir = NetSpotHelper.getAppContext().getFilesDir();
        File projects = new File(filesDir, "Projects");
        DEFAULT_APP_DIR_PATH = projects.getPath() + File.separator;
        DEFAULT_SPEEDTEST_DIR = new File(filesDir, "SpeedTest");
        DEFAULT_SPEEDTEST_DIR.mkdirs();
        DEFAULT_SPEEDTEST_DIR_PATH = DEFAULT_SPEEDTEST_DIR.getPath();
    }

    public interface MapListUpdateListener {
        void onMapListUpdate(String whoseCalling, boolean refreshThumbnails, MapListUpdateListener adapterNotifyListener, boolean fromCreating, String newProjectName);
    }

    public interface DeleteMapListener {
        void onMapDeleted(String mapName);
    }

    public interface DeleteMapProgressListener {
        void onMapDeletedProgress(int maxVal, int currentVal, boolean clearBar, String whoseCall);
    }

    public interface MapMarkerUpdateListener {
        void onMapMarkerUpdate();
    }

    public interface LoadMarkersCompleteListener {
        void onLoadMarkersComplete(Date start);
    }

    public interface MapRouteUpdateListener {
        void onMapRouteUpdate();
    }

    public interface CreateIsolinesListener {
        void onCreateIsolines(boolean success, boolean stopped, int width, int height, String whoseCall);
    }

    public interface TriangulationChangesListener {
        void onTriangulationChanges();
    }

    private static MapLoader instance;

    private final List<Map> maps = new ArrayList<>();
    private final List<MapListUpdateListener> listeners = new ArrayList<>();
    private final Gson gson = new Gson();
    private MapMarkerUpdateListener mapMarkerUpdateListener;
    private LoadMarkersCompleteListener mapScreen;
    private MapMarkerImportTask markerTask;

    public static synchronized MapLoader getInstance() {
        if (instance == null) {
            instance = new MapLoader();
        }
        return instance;
    }

    public List<Map> getMaps() {
        return maps;
    }

    public List<Map> getOldMapList() {
        return maps;
    }

    public Map getMap(String name) {
        synchronized (maps) {
            for (Map map : maps) {
                if (map.getName().equals(name)) {
                    return map;
                }
            }
        }
        return null;
    }

    public void addListener(MapListUpdateListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(MapListUpdateListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void log(String message) {
        Log.d(TAG, message);
    }

    /**
     * Folder where exports are written; the FileProvider shares it.
     */
    public File getExportDirectory() {
        File dir = NetSpotHelper.getAppContext().getCacheDir();
        dir.mkdirs();
        return dir;
    }

    /**
     * Rescans the projects folder (MapUpdateTask, one scan at a time); on the main thread the list
     * takes the scan's maps and the listeners hear of it, with newProjectName passed on (empty
     * when no project was just added).
     */
    public void clearAndGenerateMaps(final String newProjectName) {
        final List<Map> loaded = new ArrayList<>();
        final List<MapListUpdateListener> callbacks = new ArrayList<>();
        new MapUpdateTask(callbacks, gson, loaded, NetSpotHelper.getAppContext(), newProjectName) {
            @Override
            protected void onPostExecute(Void result) {
                synchronized (maps) {
                    maps.clear();
                    maps.addAll(loaded);
                }
                synchronized (listeners) {
                    callbacks.addAll(listeners);
                }
                super.onPostExecute(result);
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new File(DEFAULT_APP_DIR_PATH));
    }

    private void notifyListeners(String whoseCalling, boolean fromCreating, String newProjectName) {
        List<MapListUpdateListener> copy;
        synchronized (listeners) {
            copy = new ArrayList<>(listeners);
        }
        for (MapListUpdateListener listener : copy) {
            listener.onMapListUpdate(whoseCalling, true, null, fromCreating, newProjectName);
        }
    }

    private MapGson readMapGson(File config) {
        if (!config.exists()) {
            return null;
        }
        try {
            // The rescan thread reads while saveMap may be rewriting the file: one at a time.
            synchronized (gson) {
                return gson.fromJson(FileUtils.getStringFromFile(config), MapGson.class);
            }
        } catch (Exception e) {
            Log.e(TAG, "map.json not readable: " + config, e);
            return null;
        }
    }

    /**
     * Reads a zone's map.json into a Map of the given project; null when it cannot be read.
     */
    public Map loadMap(File config, SurveyProject project) {
        MapGson mapGson = readMapGson(config);
        if (mapGson == null) {
            return null;
        }
        Map map = new Map(project, mapGson, config, null, false, "loadMap");
        if (project != null) {
            map.setName(project.getName());
        }
        return map;
    }

    /**
     * Writes the map's map.json. A map not in the list yet is added; notify tells the listeners.
     */
    public boolean saveMap(Map map, boolean notify, String whoseCall) {
        File config = map.getConfigFile();
        try {
            synchronized (gson) {
                FileUtils.saveStringToFile(gson.toJson(map.getMapGson()), config);
            }
        } catch (Exception e) {
            Log.e(TAG, "saveMap " + whoseCall, e);
            return false;
        }
        synchronized (maps) {
            boolean known = false;
            for (Map m : maps) {
                if (m == map || m.getProjectDirectory().equals(map.getProjectDirectory())) {
                    known = true;
                    break;
                }
            }
            if (!known) {
                maps.add(map);
            }
        }
        if (notify) {
            notifyListeners(whoseCall, true, "");
        }
        return true;
    }

    /**
     * Deletes project folders in the background: every project (deleteAll), the given map's
     * project, or the folder named by mapName (a project name, or a full path). The list drops
     * them at once and its listeners are told; each finished folder reaches deleteMapListener.
     */
    public void deleteMap(Map map, DeleteMapListener deleteMapListener, DeleteMapProgressListener deleteMapProgressListener, boolean deleteAll, String mapName) {
        List<File> dirs = new ArrayList<>();
        synchronized (maps) {
            if (deleteAll) {
                for (Map m : maps) {
                    dirs.add(m.getProjectDirectory());
                }
                maps.clear();
            } else {
                File dir;
                if (map != null) {
                    dir = map.getProjectDirectory();
                } else if (mapName != null && mapName.length() > 0) {
                    dir = new File(mapName).isAbsolute() ? new File(mapName) : new File(DEFAULT_APP_DIR_PATH + mapName);
                } else {
                    return;
                }
                dirs.add(dir);
                for (int i = maps.size() - 1; i >= 0; i--) {
                    if (maps.get(i).getProjectDirectory().equals(dir)) {
                        maps.remove(i);
                    }
                }
            }
        }
        for (File dir : dirs) {
            new MapDeleteTask(dir, deleteMapListener, deleteMapProgressListener).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
        notifyListeners("deleteMap", false, "");
    }

    public void setMapMarkerUpdateListener(MapMarkerUpdateListener listener) {
        mapMarkerUpdateListener = listener;
    }

    /**
     * Starts loading the scan points of the map's snapshot; the marker listener and the
     * registered map screen hear when they are in.
     */
    public MapMarkerImportTask getMarkersForMap(Map map, Date start) {
        MapMarkerImportTask task = new MapMarkerImportTask(mapMarkerUpdateListener, mapScreen, map, gson, start);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        markerTask = task;
        return task;
    }

    /** The map screen (while its view lives) hears when a map's scan points are in. */
    public void register(LoadMarkersCompleteListener screen) {
        mapScreen = screen;
    }

    /** The map screen's view is gone: neither it nor its marker layer hears any more. */
    public void removeListeners() {
        mapScreen = null;
        mapMarkerUpdateListener = null;
    }

    /** A scan-point load still running for the gone view is cancelled, so it calls nobody back. */
    public void removeCallbacks() {
        if (markerTask != null) {
            markerTask.cancel(false);
        }
    }

    /** Forgets the last scan-point load. */
    public void clear() {
        markerTask = null;
    }

    /**
     * Removes a scan point from the map and from the project database (its networks go with it).
     */
    public void deleteMarker(Map map, MarkerGson.Marker marker) {
        map.getMarkers().remove(marker);
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        if (db != null) {
            db.delete("ScanPoints", "_id = ?", new String[]{String.valueOf(marker.markerID)});
            DatabaseManager.getInstance().closeDatabase();
        }
    }
}
