/*
 * Builds a test project on storage: a zone folder, a blank PNG plan, and database rows for the
 * survey (surveys only), the zone and its first snapshot. The zone folder is then imported into a
 * map, which is given the survey flag and the new zone and snapshot row ids. The map is returned
 * unsaved, so the caller saves it.
 */
package com.lansatec.netspot.core.map;

import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.lansatec.netspot.core.map.gson.MapGson;
import com.lansatec.netspot.core.map.mapimporter.MapImporter;
import com.lansatec.netspot.core.map.maploader.MapLoader;
import com.lansatec.netspot.util.DatabaseManager;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** Projects on storage as the create screen leaves them, for the tests of the screens that open them. */
public final class TestProjects {
    private TestProjects() {
    }

    /**
     * A project: its zone folder, a blank width x height plan in Maps, the database with its survey
     * row (surveys only), a zone and the zone's first snapshot. Returns the imported map, not saved.
     */
    public static Map make(String name, int width, int height, boolean survey) throws Exception {
        File zoneDir = new File(MapLoader.DEFAULT_APP_DIR_PATH + name + "/Android/Zone 1");
        // mkdirs returns false if the folder already exists, so each project name must be new on
        // storage.
        assertTrue(zoneDir.mkdirs());
        File maps = new File(MapLoader.DEFAULT_APP_DIR_PATH + name + "/Maps");
        maps.mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", new File(maps, "Zone 1.png"));
        // The database chosen here is the one openDatabase opens below, so this call must come
        // first.
        DatabaseManager.getInstance().setDatabase(name, true, survey, "test");
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        if (survey) {
            ContentValues values = new ContentValues();
            values.put("Name", name);
            values.put("Version", 3);
            values.put("Description", "");
            db.insert("SurveyData", null, values);
        }
        ContentValues zone = new ContentValues();
        zone.put("Name", "Zone 1");
        zone.put("Scale", 1.0);
        // insert returns the new row id, or -1 on failure; the snapshot row and the map both take
        // this id.
        long zoneId = db.insert("Zones", null, zone);
        ContentValues snapshot = new ContentValues();
        snapshot.put("ZoneId", zoneId);
        snapshot.put("Name", "#1");
        snapshot.put("Description", "");
        long snapshotId = db.insert("Snapshots", null, snapshot);
        DatabaseManager.getInstance().closeDatabase();
        MapGson.MapSize size = new MapGson.MapSize();
        size.x = width;
        size.y = height;
        final Map[] imported = new Map[1];
        // The map is read from the listener right after this call, so the import must report
        // before returning; after an error, imported[0] stays null and the setters below throw.
        MapImporter.importFromFile(zoneDir, MapImporter.MapProvider.LIBVIPS, new MapImporter.MapImportListener() {
            @Override
            public void onMapImported(Map map, MapImporter.MapParserStatus status) {
                imported[0] = map;
            }

            @Override
            public void onMapImportError(MapImporter.MapParseException e) {
            }
        }, size);
        imported[0].setSurvey(survey);
        // The row id is narrowed to int here.
        imported[0].setMapID((int) zoneId);
        imported[0].setSnapshotsID(snapshotId, false);
        return imported[0];
    }
}
