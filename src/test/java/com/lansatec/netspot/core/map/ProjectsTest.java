package com.lansatec.netspot.core.map;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.MainActivity;
import com.lansatec.netspot.core.map.gson.MapGson;
import com.lansatec.netspot.core.map.mapimporter.MapImporter;
import com.lansatec.netspot.core.map.maploader.MapLoader;
import com.lansatec.netspot.menu.maplist.MapListFragment;
import com.lansatec.netspot.menu.maplist.ProjectsSortBy;
import com.lansatec.netspot.util.DatabaseManager;
import com.lansatec.netspot.util.FileUtils;
import com.lansatec.netspot.util.ZipTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Projects: the list read from storage, export as zip, a new project's map and database, details
 * (rename checked against existing folders).
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectsTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DatabaseManager.initializeInstance();
        FileUtils.deleteRecursive(new File(MapLoader.DEFAULT_APP_DIR_PATH), null);
        new File(MapLoader.DEFAULT_APP_DIR_PATH).mkdirs();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Rescans and waits for the list to come back on the main thread. */
    private static void rescan() throws InterruptedException {
        MapLoader.getInstance().clearAndGenerateMaps("");
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            idle();
        }
    }

    /** A survey project as the create screen leaves it: zone folder with map.json, Maps, database. */
    private static Map makeProject(String name) throws Exception {
        File zoneDir = new File(MapLoader.DEFAULT_APP_DIR_PATH + name + "/Android/Zone 1");
        assertTrue(zoneDir.mkdirs());
        File maps = new File(MapLoader.DEFAULT_APP_DIR_PATH + name + "/Maps");
        maps.mkdirs();
        FileUtils.saveStringToFile("png", new File(maps, "Zone 1.png"));
        FileUtils.saveStringToFile("jpeg", new File(maps, "Zone 1.jpeg"));
        DatabaseManager.getInstance().setDatabase(name, true, true, "test");
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ContentValues values = new ContentValues();
        values.put("Name", name);
        values.put("Version", 3);
        db.insert("SurveyData", null, values);
        DatabaseManager.getInstance().closeDatabase();
        MapGson.MapSize size = new MapGson.MapSize();
        size.x = 512;
        size.y = 256;
        final Map[] imported = new Map[1];
        MapImporter.importFromFile(zoneDir, MapImporter.MapProvider.LIBVIPS, new MapImporter.MapImportListener() {
            @Override
            public void onMapImported(Map map, MapImporter.MapParserStatus status) {
                imported[0] = map;
            }

            @Override
            public void onMapImportError(MapImporter.MapParseException e) {
            }
        }, size);
        return imported[0];
    }

    @Test
    public void projectListIsReadFromStorageSortedAndDeleted() throws Exception {
        makeProject("B site");
        makeProject("A site");
        activity.showMapListFragment(false, "test");
        rescan();
        List<Map> maps = new ArrayList<>(MapLoader.getInstance().getMaps());
        assertEquals(2, maps.size());
        Collections.sort(maps, ProjectsSortBy.NAME.comparator());
        assertEquals("A site", maps.get(0).getName());
        assertEquals(512, maps.get(0).getWidthPx());

        MapLoader.getInstance().deleteMap(maps.get(0), null, null, false, null);
        for (int i = 0; i < 50 && new File(MapLoader.DEFAULT_APP_DIR_PATH + "A site").exists(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertFalse(new File(MapLoader.DEFAULT_APP_DIR_PATH + "A site").exists());
        assertEquals(1, MapLoader.getInstance().getMaps().size());
        assertNotNull(activity.getMapListFragment());
    }

    @Test
    public void exportZipsTheProjectTwice() throws Exception {
        Map map = makeProject("Office");
        final File[] result = new File[1];
        ZipTask.ZipProgressionListener listener = new ZipTask.ZipProgressionListener() {
            public void fileListAcquired() {}
            public void onProgress(int progress) {}
            public void onZipFinished(File file) { result[0] = file; }
            public void onZipError() {}
        };
        map.zip(listener, false, false);
        for (int i = 0; i < 50 && result[0] == null; i++) { Thread.sleep(20); idle(); }
        assertEquals("Office.netspu", result[0].getName());
        ZipFile inner = new ZipFile(result[0]);
        assertNotNull(inner.getEntry("database.db3"));
        assertNotNull(inner.getEntry("Maps/Zone 1.png"));
        assertNull(inner.getEntry("Maps/Zone 1.jpeg"));
        inner.close();
        result[0] = null;
        map.zip(listener, false, true);
        for (int i = 0; i < 50 && result[0] == null; i++) { Thread.sleep(20); idle(); }
        assertEquals("Office.zip", result[0].getName());
        ZipFile outer = new ZipFile(result[0]);
        assertNotNull(outer.getEntry("Office.netspu"));
        outer.close();
    }

    @Test
    public void newProjectHasMapAndDatabase() throws Exception {
        Map map = makeProject("Home");
        assertTrue(new File(map.getDirectory(), "map.json").exists());
        assertEquals("Home", map.getProjectDirectory().getName());
        DatabaseManager.getInstance().setDatabase("Home", true, true, "test");
        assertEquals("Home", activity.getSurveyNameFromDB(true));
        assertEquals(3, activity.getProjectVersion(true));
        assertTrue(activity.ifTableExists("ScanPoints"));
        map.updateStoredReadyForVisualization(true, 7);
        assertTrue(MapLoader.getInstance().loadMap(map.getConfigFile(), map.getSurveyProject()).checkStoredReadyForVisualization(7));
    }

    @Test
    public void renameRefusesAnExistingFolder() throws Exception {
        Map first = makeProject("One");
        makeProject("Two");
        String parent = first.getProjectDirectory().getParent();
        assertFalse(activity.renameProjectOrZone(first, first.getProjectDirectory().getPath(), parent + "/Two"));
        assertTrue(activity.renameProjectOrZone(first, first.getProjectDirectory().getPath(), parent + "/Three"));
        DatabaseManager.getInstance().setDatabase("Three", true, true, "test");
        assertEquals("Three", activity.getSurveyNameFromDB(true));
    }
}
