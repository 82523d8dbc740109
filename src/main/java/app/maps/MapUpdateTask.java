/*
 * Runs off the UI thread to find survey projects on storage, repair their folders and databases,
 * then load one map per project and report to listeners. updateMaps scans the given directories
 * into the shared projects list, deletes project folders that fail the layout check or lack their
 * first map.json, renames a lone default zone, and removes zone folders, images and Zones/Maps
 * rows that do not match each other. It then scans and prunes again so projects reflects the
 * repaired tree. Next it loads the first existing map.json of each project, saves it back and adds
 * it to the caller's results list. onPostExecute then tells every callback whether results is
 * non-empty.
 */
package app.maps;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import app.dialog.Labeled;
import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.core.map.Map;
import com.lansatec.netspot.core.map.SurveyProject;
import com.lansatec.netspot.core.map.maploader.MapLoader;
import com.lansatec.netspot.util.DatabaseManager;
import com.lansatec.netspot.util.FileUtils;
import com.lansatec.predictive.AppUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import org.apache.commons.io.FilenameUtils;

public class MapUpdateTask extends AsyncTask<File, Void, Void> implements Labeled {
    /**
     * Listeners, each cast to MapLoader.MapListUpdateListener in deliverResult; a null list skips
     * delivery, and null entries are skipped.
     */
    private List callbacks;
    /**
     * Serializer used to write each loaded map back; the write locks this instance, so it runs one
     * at a time with any other code that locks the same Gson.
     */
    private Gson gson;
    /**
     * Projects found by the latest scan, one entry per project folder name, with each map.json of
     * that project added to it; cleared and rebuilt by each scan pass in updateMaps.
     */
    private List<SurveyProject> projects;
    /**
     * Owned by the caller; receives every loaded Map, and its size decides the success flag sent
     * to listeners.
     */
    private List results;
    private String sourceName;
    /**
     * Set once installSample has run, so the sample is unzipped at most once per task even though
     * updateMaps scans the root twice.
     */
    private boolean sampleCopied = false;

    /**
     * The Context argument is not stored or read.
     */
    public MapUpdateTask(List callbacks, Gson gson, List results, Context context, String sourceName) {
        this.callbacks = callbacks;
        this.gson = gson;
        this.results = results;
        this.projects = new ArrayList();
        this.sourceName = sourceName;
    }

    // Deletes project folders that have no matching project with an existing map.json
    private void pruneStaleDirs(File[] mapsDirsToScan, int dirDepth) {
        // Only children of the first directory passed in are checked.
        File[] filesList = mapsDirsToScan[0].listFiles();
        if (filesList != null) {
            for (File dir : filesList) {
                if (dir.isDirectory()) {
                    boolean exists = false;
                    Iterator it = this.projects.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        SurveyProject project = (SurveyProject) it.next();
                        // The folder name is the text after the last '/', trimmed; e.g.
                        // ".../Projects/Home" gives "Home", compared with the trimmed project
                        // name.
                        if (project.getName().trim().equals(dir.getPath().substring(dir.getPath().lastIndexOf('/') + 1).trim())) {
                            // Only the project's first map file is checked; a name match whose
                            // first map.json is gone does not count, and the loop goes on to any
                            // other project with that name.
                            if (new File(String.valueOf(project.getMaps().get(0))).exists()) {
                                exists = true;
                                break;
                            }
                        }
                    }
                    // A folder matching no project, or only projects whose first map is missing,
                    // is removed with everything inside it.
                    if (!exists) {
                        FileUtils.deleteRecursive(dir, null);
                    }
                }
            }
        }
    }

    /**
     * Runs only when the activity enables the predictive sample and this task has not installed it
     * yet. Any existing "Sample - Office Space" folder is deleted first so the unzip writes a
     * fresh copy; the zip is copied from the app resources into mapsDirPath, extracted there, then
     * deleted.
     */
    private void installSample(File mapsDirPath) {
        if (AppState.INSTANCE.getActivity().isPredictiveSampleEnabled() && !this.sampleCopied) {
            File resDir = new File(mapsDirPath + "/" + "Sample - Office Space");
            if (resDir.exists()) {
                FileUtils.deleteRecursive(resDir, null);
            }
            FileUtils.copyRawResourceToFile(2131755012, mapsDirPath + "/" + "example_project_predictive.zip");
            MiscUtils.unzipFile(mapsDirPath, new File(mapsDirPath + "/" + "example_project_predictive.zip"), null, 0, 0);
            new File(mapsDirPath + "/" + "example_project_predictive.zip").delete();
            this.sampleCopied = true;
        }
    }

    /**
     * Recursive walk from dirDepth 1 down to depth 4. At the app root it seeds or refreshes sample
     * content; a directory holding map.json is registered as a project map and not searched
     * further, otherwise its subdirectories are visited. At depth 1 the children are project
     * folders, and any that lacks the required layout is deleted before descent.
     */
    private void scanForMaps(File mapsDir, int dirDepth) {
        if (dirDepth <= 4) {
            String mapsDirPath = MapLoader.DEFAULT_APP_DIR_PATH;
            // DEFAULT_APP_DIR_PATH ends with a separator, but File.getPath() has none. Dropping
            // the last character lets "…/Projects/" match "…/Projects".
            String mapsDirRealPath = mapsDirPath.substring(0, mapsDirPath.length() - 1);
            // Only the configured app root gets sample handling; other scan directories go
            // straight to the map.json lookup.
            if (mapsDir.getPath().equals(mapsDirRealPath)) {
                if (mapsDir.exists() && mapsDir.isDirectory()) {
                    // For an existing root, the predictive sample is installed only when
                    // getMapVersion() returns 265.
                    if (AppState.INSTANCE.getActivity().getMapVersion() == 265) {
                        installSample(mapsDir);
                    }
                } else if (mapsDir.mkdirs()) {
                    FileUtils.copyRawResourceToFile(2131755011, mapsDir + "/" + "example_project.zip");
                    MiscUtils.unzipFile(mapsDir, new File(mapsDir + "/" + "example_project.zip"), null, 0, 0);
                    new File(mapsDir + "/" + "example_project.zip").delete();
                    installSample(mapsDir);
                    // An empty ".nomedia" file tells Android's media scanner to skip this folder,
                    // so map images stay out of gallery apps.
                    File mediaFile = new File(mapsDir + File.separator + ".nomedia");
                    if (!mediaFile.exists()) {
                        try {
                            mediaFile.createNewFile();
                        } catch (IOException e) {
                            // A failure to create the marker is only printed; seeding and scanning
                            // continue.
                            e.printStackTrace();
                        }
                    }
                }
            }
            File jsonFile = new File(mapsDir, "map.json");
            if (jsonFile.exists() && jsonFile.isFile()) {
                // map.json sits at <project>/Android/<zone>/map.json, so three parents up is the
                // project folder; e.g. ".../Projects/Home/Android/Map1/map.json" gives curName
                // "Home".
                String curPath = jsonFile.getParentFile().getParentFile().getParentFile().getPath();
                String curName = curPath.substring(curPath.lastIndexOf('/') + 1);
                boolean skipItem = false;
                if (this.projects != null) {
                    Iterator it = this.projects.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        SurveyProject project1 = (SurveyProject) it.next();
                        // Each project name is listed once. A later map.json for the same project
                        // is added to it as another zone.
                        if (project1.getName().equals(curName)) {
                            project1.addMap(jsonFile);
                            skipItem = true;
                            break;
                        }
                    }
                }
                if (!skipItem) {
                    // First map.json seen for this name starts a new project with it as the first
                    // map.
                    this.projects.add(new SurveyProject(curName, jsonFile));
                }
            } else {
                // No map.json here, so the subdirectories are visited instead.
                File[] filesList = mapsDir.listFiles();
                if (filesList != null) {
                    for (File dir : filesList) {
                        if (dir.isDirectory()) {
                            File[] filesList2 = dir.listFiles();
                            // A project folder must contain Android, Maps and database.db3
                            if (dirDepth == 1) {
                                // Fewer than three entries cannot hold all three required items,
                                // so the folder is removed without checking names; null means the
                                // folder could not be listed.
                                if (filesList2 == null || filesList2.length < 3) {
                                    FileUtils.deleteRecursive(dir, null);
                                    continue;
                                } else {
                                    boolean androidFolderFound = false;
                                    boolean mapsFolderFound = false;
                                    boolean sqLiteDbFound = false;
                                    for (File child : filesList2) {
                                        String dirName = child.getPath().substring(child.getPath().lastIndexOf('/') + 1);
                                        if (dirName.equals("Android")) {
                                            androidFolderFound = true;
                                        }
                                        if (dirName.equals("Maps")) {
                                            mapsFolderFound = true;
                                        }
                                        if (dirName.equals("database.db3")) {
                                            sqLiteDbFound = true;
                                        }
                                    }
                                    // Missing any one of the three removes the whole project
                                    // folder and skips descending into it.
                                    if (!androidFolderFound || !mapsFolderFound || !sqLiteDbFound) {
                                        FileUtils.deleteRecursive(dir, null);
                                        continue;
                                    }
                                }
                            }
                            // Depth counts root=1, project=2, Android=3, zone=4, so the limit of 4
                            // reaches the zone folders that hold map.json.
                            scanForMaps(dir, dirDepth + 1);
                        }
                    }
                }
            }
        }
    }

    protected Void updateMaps(File... mapsDirsToScan) {
        if (this.projects != null) {
            // Clearing first means projects holds only what this scan finds.
            this.projects.clear();
        }
        for (File scanDir : mapsDirsToScan) {
            scanForMaps(scanDir, 1);
        }
        if (mapsDirsToScan.length > 0) {
            // This first prune uses the first-pass projects, so folders whose first map.json is
            // missing are gone before the database repair below.
            pruneStaleDirs(mapsDirsToScan, 1);
            // Each remaining project folder's Android directory is checked against that project's
            // database.
            File[] dirsList = mapsDirsToScan[0].listFiles();
            if (dirsList != null) {
                for (File f : dirsList) {
                    if (f.isDirectory()) {
                        File mapsDir = new File(f.getPath() + File.separator + "Android");
                        File[] zoneDirs = mapsDir.listFiles();
                        if (zoneDirs != null) {
                            // A single untouched "Map1" zone gets the default map name
                            if (zoneDirs.length == 1) {
                                File ad = zoneDirs[0];
                                if (ad != null) {
                                    String mapPath = ad.getPath();
                                    String mapName = mapPath.substring(mapPath.lastIndexOf("/") + 1).trim();
                                    if (mapName.equalsIgnoreCase("Map1")) {
                                        String ns = f.getPath();
                                        String projectName = ns.substring(ns.lastIndexOf("/") + 1);
                                        // Selects the project's database by folder name;
                                        // openDatabase then opens it, and every open below is
                                        // paired with closeDatabase.
                                        DatabaseManager.getInstance().setDatabase(projectName, true, "MapUpdateTask #1");
                                        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
                                        if (database != null) {
                                            // The loop keeps the values of the last row read; with
                                            // no row, zonesNum -1 and zoneName null leave the flag
                                            // false.
                                            Cursor cur = database.rawQuery("SELECT Zones.Name, count(*) AS res FROM Zones", null);
                                            int zonesNum;
                                            String zoneName;
                                            if (cur.moveToFirst()) {
                                                do {
                                                    zonesNum = cur.getInt(cur.getColumnIndexOrThrow("res"));
                                                    zoneName = cur.getString(cur.getColumnIndexOrThrow("Name"));
                                                } while (cur.moveToNext());
                                            } else {
                                                zonesNum = -1;
                                                zoneName = null;
                                            }
                                            boolean deleteZoneFolder = false;
                                            // Set only when the database has exactly one zone,
                                            // named "Zone #1"; then the zone folder, its images
                                            // and its rows are renamed to the activity's default
                                            // zone name.
                                            if (zonesNum == 1 && zoneName != null && zoneName.equalsIgnoreCase("Zone #1")) {
                                                deleteZoneFolder = true;
                                            }
                                            cur.close();
                                            String newMapName = AppState.INSTANCE.getActivity().getZoneDefaultName();
                                            if (deleteZoneFolder) {
                                                StringBuilder sb = new StringBuilder();
                                                sb.append(f.getPath());
                                                sb.append(File.separator);
                                                sb.append("Android");
                                                sb.append(File.separator);
                                                sb.append(newMapName);
                                                // The folder and both images share the zone name, so
                                                // all three are renamed to keep them matched for the
                                                // cleanup checks below.
                                                ad.renameTo(new File(sb.toString()));
                                                new File(f.getPath() + File.separator + "Maps" + File.separator + mapName + ".jpeg").renameTo(new File(f.getPath() + File.separator + "Maps" + File.separator + newMapName + ".jpeg"));
                                                new File(f.getPath() + File.separator + "Maps" + File.separator + mapName + ".png").renameTo(new File(f.getPath() + File.separator + "Maps" + File.separator + newMapName + ".png"));
                                                // The database rows are renamed to match the files;
                                                // newMapName goes in as a bind argument.
                                                database.execSQL("UPDATE Zones SET Name = ? WHERE Name = 'Zone #1'", new Object[]{newMapName});
                                                database.execSQL("UPDATE Maps SET OriginalName = ?, PngName = ? WHERE OriginalName = 'Map1.jpeg' OR PngName = 'Map1.png'", new Object[]{newMapName + ".jpeg", newMapName + ".png"});
                                                // d ends as the parsed TimeCreated of the last
                                                // snapshot row; an unparsable value or no rows
                                                // leaves the current time.
                                                Cursor snapshotsCur = database.rawQuery("SELECT TimeCreated FROM Snapshots", null);
                                                Date d = new Date();
                                                if (snapshotsCur.moveToFirst()) {
                                                    do {
                                                        try {
                                                            d = AppUtils.parseDate(snapshotsCur.getString(snapshotsCur.getColumnIndexOrThrow("TimeCreated")));
                                                        } catch (Exception e) {
                                                            d = new Date();
                                                        }
                                                    } while (snapshotsCur.moveToNext());
                                                }
                                                snapshotsCur.close();
                                                // Every snapshot (_id > 0) is named "#1 " plus the
                                                // formatted time; single quotes are doubled because
                                                // the name is written into the SQL text.
                                                database.execSQL("UPDATE Snapshots SET Name = '" + ("#1 " + AppState.INSTANCE.getActivity().getTimeForSnapshotName(d)).replace("'", "''") + "' WHERE _id > 0");
                                                // First-pass projects still point at
                                                // .../Android/Map1/map.json; each first map with
                                                // that path, ignoring case, is redirected to the
                                                // renamed folder so the later load finds the file.
                                                for (SurveyProject project : this.projects) {
                                                    File jsonFile = project.getMaps().get(0);
                                                    StringBuilder sb2 = new StringBuilder();
                                                    sb2.append(f.getPath());
                                                    sb2.append(File.separator);
                                                    sb2.append("Android");
                                                    sb2.append(File.separator);
                                                    sb2.append("Map1");
                                                    sb2.append(File.separator);
                                                    sb2.append("map.json");
                                                    String oldName = sb2.toString();
                                                    StringBuilder sb3 = new StringBuilder();
                                                    sb3.append(f.getPath());
                                                    sb3.append(File.separator);
                                                    sb3.append("Android");
                                                    sb3.append(File.separator);
                                                    sb3.append(newMapName);
                                                    sb3.append(File.separator);
                                                    sb3.append("map.json");
                                                    String newName = sb3.toString();
                                                    if (jsonFile.getPath().equalsIgnoreCase(oldName)) {
                                                        project.getMaps().set(0, new File(newName));
                                                    }
                                                }
                                                // Relisting lets the loop below see the renamed zone
                                                // folder instead of the old path.
                                                zoneDirs = mapsDir.listFiles();
                                            }
                                            DatabaseManager.getInstance().closeDatabase();
                                        }
                                    }
                                }
                            }
                            // Runs for every project, renamed or not, to collect all zone names
                            // from its database.
                            String mp = f.getPath();
                            String curPrjName = mp.substring(mp.lastIndexOf("/") + 1);
                            DatabaseManager.getInstance().setDatabase(curPrjName, true, "MapUpdateTask #2");
                            SQLiteDatabase zonesDatabase = DatabaseManager.getInstance().openDatabase();
                            ArrayList<String> zoneNames = new ArrayList<>();
                            if (zonesDatabase != null) {
                                Cursor zonesCur = zonesDatabase.rawQuery("SELECT Name FROM Zones", null);
                                if (zonesCur.moveToFirst()) {
                                    do {
                                        zoneNames.add(zonesCur.getString(zonesCur.getColumnIndexOrThrow("Name")));
                                    } while (zonesCur.moveToNext());
                                }
                                zonesCur.close();
                                DatabaseManager.getInstance().closeDatabase();
                            }
                            // Each zone folder is kept only if it holds map.json and its name
                            // matches a Zones row.
                            for (File cF : zoneDirs) {
                                File jF = new File(cF.getPath() + File.separator + "map.json");
                                String zr = cF.getPath();
                                String currentZoneName = zr.substring(zr.lastIndexOf("/") + 1);
                                File mapF = new File(f.getPath() + File.separator + "Maps" + File.separator + currentZoneName + ".jpeg");
                                String rp = f.getPath();
                                // Special case: project "Home" with one "Ground Floor" zone and no
                                // jpeg gets the jpeg copied from its png, its Maps row repointed,
                                // and "(null)" descriptions cleared. The database selected above
                                // is still current, so openDatabase reopens it.
                                if (rp.substring(rp.lastIndexOf("/") + 1).trim().equals("Home")
                                        && zoneDirs.length == 1 && currentZoneName.equalsIgnoreCase("Ground Floor") && !mapF.exists()) {
                                    StringBuilder sb4 = new StringBuilder();
                                    sb4.append(f.getPath());
                                    sb4.append(File.separator);
                                    sb4.append("Maps");
                                    sb4.append(File.separator);
                                    sb4.append(currentZoneName);
                                    sb4.append(".png");
                                    File pngFile = new File(sb4.toString());
                                    try {
                                        FileUtils.copyFile(pngFile, mapF);
                                        SQLiteDatabase homeDatabase = DatabaseManager.getInstance().openDatabase();
                                        if (homeDatabase != null) {
                                            homeDatabase.execSQL("UPDATE Maps SET OriginalName = 'Ground Floor.jpeg', PngName = 'Ground Floor.png' WHERE OriginalName = 'Ground Floor.png' and PngName = 'Ground Floor.png'");
                                            homeDatabase.execSQL("UPDATE Zones SET Description = '' WHERE Description = '(null)'");
                                            homeDatabase.execSQL("UPDATE SurveyData SET Description = '' WHERE Description = '(null)'");
                                            homeDatabase.execSQL("UPDATE Snapshots SET Description = '' WHERE Description = '(null)'");
                                            DatabaseManager.getInstance().closeDatabase();
                                        }
                                    } catch (IOException e) {
                                        // A failed copy skips the database update; the zone loop
                                        // continues.
                                        e.printStackTrace();
                                    }
                                }
                                boolean zoneDBFound = false;
                                for (String name : zoneNames) {
                                    if (name.equals(currentZoneName)) {
                                        zoneDBFound = true;
                                        break;
                                    }
                                }
                                // E.g. a zone folder "Floor 2" with map.json but no Zones row
                                // named "Floor 2" is deleted.
                                if (!jF.exists() || !zoneDBFound) {
                                    FileUtils.deleteRecursive(cF, null);
                                }
                            }
                        }
                        // Relisted after deletions; the surviving zone names become a quoted,
                        // comma-separated SQL list, e.g. "A" and "B's" give "'A', 'B''s'".
                        File[] zoneFiles = mapsDir.listFiles();
                        String encodedMapName;
                        if (zoneFiles != null) {
                            encodedMapName = "";
                            for (File zoneDir : zoneFiles) {
                                String fName = zoneDir.getPath();
                                String quotedZoneName = "'" + fName.substring(fName.lastIndexOf("/") + 1).replace("'", "''") + "'";
                                if (encodedMapName.equals("")) {
                                    encodedMapName = quotedZoneName;
                                } else {
                                    encodedMapName = encodedMapName + ", " + quotedZoneName;
                                }
                            }
                        } else {
                            encodedMapName = "";
                        }
                        // An image in Maps is kept only if its name without extension equals a
                        // zone folder name; each kept image adds "'<name>.png'" to pngNames, so a
                        // zone's jpeg and png both add an entry.
                        File[] images = new File(f.getPath() + File.separator + "Maps").listFiles();
                        String pngNames = "";
                        for (File image : images) {
                            String imageName = image.getPath();
                            String imageMapName = FilenameUtils.removeExtension(imageName.substring(imageName.lastIndexOf("/") + 1));
                            if (zoneFiles != null) {
                                boolean pngFound = false;
                                for (File mF : zoneFiles) {
                                    String mFileName = mF.getPath();
                                    if (mFileName.substring(mFileName.lastIndexOf("/") + 1).trim().equals(imageMapName)) {
                                        pngFound = true;
                                        String quotedPngName = "'" + imageMapName.replace("'", "''") + ".png'";
                                        if (pngNames.equals("")) {
                                            pngNames = quotedPngName;
                                        } else {
                                            pngNames = pngNames + ", " + quotedPngName;
                                        }
                                        break;
                                    }
                                }
                                // Images with no matching zone folder are deleted; when zoneFiles
                                // is null every image is left alone.
                                if (!pngFound) {
                                    image.delete();
                                }
                            }
                        }
                        // Rows outside the lists are deleted: Maps by PngName, Zones by Name. An
                        // empty list skips its statement, so a project with no zone folders keeps
                        // its rows; errors are ignored and the database is closed either way.
                        if (encodedMapName.trim().length() > 0 || pngNames.trim().length() > 0) {
                            SQLiteDatabase cleanupDatabase = DatabaseManager.getInstance().openDatabase();
                            if (cleanupDatabase != null) {
                                try {
                                    if (pngNames.trim().length() > 0) {
                                        cleanupDatabase.execSQL("DELETE FROM Maps WHERE PngName NOT IN (" + pngNames.trim() + ")");
                                    }
                                    if (encodedMapName.trim().length() > 0) {
                                        cleanupDatabase.execSQL("DELETE FROM Zones WHERE Name NOT IN (" + encodedMapName.trim() + ")");
                                    }
                                } catch (Exception e) {
                                } finally {
                                    DatabaseManager.getInstance().closeDatabase();
                                }
                            }
                        }
                    }
                }
            }
            // Scanning again after the repairs makes projects reflect renamed and deleted folders;
            // the second prune removes project folders whose first map.json is now missing.
            if (this.projects != null) {
                this.projects.clear();
            }
            for (File scanDir : mapsDirsToScan) {
                scanForMaps(scanDir, 1);
            }
            pruneStaleDirs(mapsDirsToScan, 2);
        }
        // One map per project is loaded: the first of its map files that exists; projects with
        // none are skipped.
        for (SurveyProject project2 : this.projects) {
            File mapJsonFile = null;
            try {
                Iterator it2 = project2.getMaps().iterator();
                while (true) {
                    if (it2.hasNext()) {
                        File cf = (File) it2.next();
                        if (cf.exists()) {
                            mapJsonFile = cf;
                            break;
                        }
                    } else {
                        break;
                    }
                }
                if (mapJsonFile == null) {
                    continue;
                }
            } catch (Exception e) {
                Log.e("MapUpdateTask", e.getMessage(), e);
                continue;
            }
            try {
                // Each loaded map is saved back before it is added to results. Only JSON syntax
                // errors, null pointers and failed writes are caught, so one broken project does
                // not stop the rest.
                Map mapData = MapLoader.getInstance().loadMap(mapJsonFile, project2);
                // loadMap may return null, and such projects are left out of results.
                if (mapData != null) {
                    synchronized (this.gson) {
                        FileUtils.saveStringToFile(this.gson.toJson(mapData.getMapGson()), mapData.getConfigFile());
                    }
                    this.results.add(mapData);
                }
            } catch (JsonSyntaxException | NullPointerException | IOException e) {
                Log.e("MapUpdateTask", e.getMessage(), e);
            }
        }
        return null;
    }

    /**
     * Runs on the worker thread, so all the file and database work above stays off the UI thread.
     */
    @Override
    protected Void doInBackground(File... mapsDirsToScan) {
        return updateMaps(mapsDirsToScan);
    }

    /**
     * Each non-null listener gets this task's label, whether results holds any map, itself, true,
     * and sourceName. It is reached through onPostExecute, so it runs on the UI thread.
     */
    protected void deliverResult(Void result) {
        if (this.callbacks != null) {
            Iterator it = this.callbacks.iterator();
            while (it.hasNext()) {
                MapLoader.MapListUpdateListener cb = (MapLoader.MapListUpdateListener) it.next();
                if (cb != null) {
                    cb.onMapListUpdate(getLabel(), this.results.size() > 0, cb, true, this.sourceName);
                }
            }
        }
    }

    /**
     * Called on the UI thread after doInBackground returns.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
        deliverResult(aVoid);
    }

    /**
     * Fixed label, passed as the first argument to every listener.
     */
    @Override
    public String getLabel() {
        return "MapUpdateTask";
    }
}
