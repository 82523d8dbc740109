/*
 * Builds a Map from a zone folder whose tiles already exist, by taking the project and zone names
 * from the folder path and adding the given image size. MapLoader.saveMap then writes the
 * map.json. Success or failure is reported once, synchronously, on the caller's thread, through
 * MapImportListener.
 */
package com.lansatec.netspot.core.map.mapimporter;

import com.lansatec.netspot.core.map.Map;
import com.lansatec.netspot.core.map.SurveyProject;
import com.lansatec.netspot.core.map.gson.MapGson;
import com.lansatec.netspot.core.map.maploader.MapLoader;

import java.io.File;

/**
 * Turns a prepared zone folder (<project>/Android/<zone>, tiles already cut) into a map: writes
 * its map.json with the project name and image size and hands the map to the listener.
 */
public class MapImporter {

    /**
     * How the zone's tiles were made.
     */
    public enum MapProvider {
        LIBVIPS
    }

    public enum MapParserStatus {
        OK
    }

    public static class MapParseException extends Exception {
        private final String issue;

        public MapParseException(String issue) {
            super(issue);
            this.issue = issue;
        }

        public String getIssue() {
            return issue;
        }
    }

    public interface MapImportListener {
        void onMapImported(Map map, MapParserStatus status);

        void onMapImportError(MapParseException e);
    }

    public static void importFromFile(File zoneDir, MapProvider provider, MapImportListener listener, MapGson.MapSize size) {
        // Checked before anything is written. A null folder gives the message "#MAP-IMPORT: no
        // folder null".
        if (zoneDir == null || !zoneDir.isDirectory()) {
            listener.onMapImportError(new MapParseException("#MAP-IMPORT: no folder " + zoneDir));
            return;
        }
        if (size == null) {
            listener.onMapImportError(new MapParseException("#MAP-IMPORT: no map size"));
            return;
        }
        // Goes two levels up, from the zone through Android to the project. For example,
        // .../Projects/Office/Android/Floor1 gives the name "Office" and the zone name "Floor1".
        File projectDir = zoneDir.getParentFile().getParentFile();
        MapGson mapGson = new MapGson();
        mapGson.name = projectDir.getName();
        mapGson.size = size;
        mapGson.zoneName = zoneDir.getName();
        File config = new File(zoneDir, "map.json");
        // The project starts with this zone's map.json as its only map, so its zone count is 1.
        SurveyProject project = new SurveyProject(mapGson.name, config);
        Map map = new Map(project, mapGson, config, null, false, "MapImporter");
        // With notify false, the loader writes the file and adds the map to its list if no map
        // there has the same project folder, but its listeners are not told.
        if (!MapLoader.getInstance().saveMap(map, false, "importFromFile")) {
            listener.onMapImportError(new MapParseException("#MAP-IMPORT: map.json not written"));
            return;
        }
        // Reached only after the write succeeded. The status is always OK.
        listener.onMapImported(map, MapParserStatus.OK);
    }
}
