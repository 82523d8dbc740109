/*
 * Imports a shared project archive into the app's maps directory on a background thread. The
 * picked content URI is copied into a scratch folder and unpacked, then its inner .netspu (survey)
 * or .netspp (planning) package is unpacked again. The project database is reopened and checked,
 * the folder is renamed to the project's sanitized name, and each map image is turned into a tile
 * set and registered as a map. importInBackground drives the whole pipeline and reports coarse
 * progress (0, 10, 20, 30, then 30 to 100 spread over the maps) through publishProgress, which
 * AsyncTask routes to ImportCallback.onProgress. Every failure path, including a thrown exception,
 * goes through fail, which records the message and deletes the project folder held at that point.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;

import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;
import com.lansatec.netspot.core.map.gson.MapGson;

import app.map.ui.MapListFragment;
import app.mapdata.MapData;
import app.mapdata.MapProject;
import app.paths.AppPaths;
import app.storage.MapSaver.MapSaveError;
import app.storage.MapSaver.MapSaveListener;
import app.triangulation.DelaunayMesh;
import app.triangulation.GeoPoint;
import app.util.FileNameUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * AsyncTask with no input, Integer progress percentages and a Boolean outcome; errorMessage and
 * projectName are written by the background work and read on the main thread in deliverResult.
 */
public class ProjectImportTask extends AsyncTask<Void, Integer, Boolean> implements MapSaveListener {

    /**
     * Source content URI; its display name supplies the folder stem and the extension that decides
     * whether the copy is unzipped.
     */
    private Uri uri;
    private ImportCallback callback;
    /**
     * Must be a MapListFragment at import time, because the map loop casts it to set per-map
     * progress parameters; it is also handed to every MapBuilderTask.
     */
    private MapBuilderTask.MapListener progressListener;
    private Context context;
    /**
     * Set only by fail; stays empty on success and is passed to onFailure otherwise. On the
     * exception path it is the exception's message, which can be null.
     */
    String errorMessage = "";
    /**
     * Project name read from the imported database, then sanitized and possibly suffixed " (2)", "
     * (3)" and so on; it names the final folder and the reopened database, and it is the value
     * passed to onSuccess.
     */
    String projectName;
    /**
     * True when the activity reports the imported project as locked; the import then fails before
     * any folder rename.
     */
    boolean isLocked;
    boolean hasPlanning;
    /**
     * Chosen by the extension of the package found in the archive: .netspu keeps it true and
     * .netspp sets it false. It selects the SurveyData or PredictiveData table and the snapshot
     * logic used for each map.
     */
    boolean isSurvey = true;

    /**
     * Stores references only; nothing runs until execute, and the context is later used for
     * copying the URI and for building tiles.
     */
    public ProjectImportTask(ImportCallback callback, Uri uri, Context context, MapBuilderTask.MapListener progressListener) {
        this.callback = callback;
        this.progressListener = progressListener;
        this.uri = uri;
        this.context = context;
    }
    /**
     * Runs the full import and returns true only on the success path; each early exit returns
     * fail(...), which is false. The steps are ordered: files must be unpacked before the database
     * is reopened, the database must be reopened before the project name and version can be read,
     * and the folder must be renamed before open(projectName) and tiling, which look under the
     * final name.
     */
    protected Boolean importInBackground(Void... params) {
        // Holds the folder that fail deletes; it is reassigned after the rename so cleanup targets
        // the current location. While it is still null, nothing is deleted.
        File PRJ = null;
        try {
            publishProgress(0);
            // AppPaths.mapsDirectory must already exist; the import never creates it and fails
            // otherwise.
            File mapsDir = new File(AppPaths.mapsDirectory);
            if (mapsDir.exists()) {
                String picNamePNG = FileUtils.getFileName(uri);
                // NFC normalization makes names stored in decomposed Unicode (an accented letter
                // split into a base letter plus a combining mark) build the same paths as composed
                // ones.
                picNamePNG = Normalizer.normalize(picNamePNG, Normalizer.Form.NFC);
                // Extension including the dot, e.g. ".zip" for "Office.zip". A name without a dot
                // makes substring(-1) throw, and the catch turns that into a failure.
                String ext = picNamePNG.substring(picNamePNG.lastIndexOf("."));
                // временная папка для распаковки архива
                String name = FileNameUtils.stripExtension(picNamePNG) + "006083b0-ba4a-11ec";
                // insideOf throws if the stem, e.g. one containing "../", would resolve outside
                // the maps directory; the catch then fails the import.
                PRJ = insideOf(mapsDir, new File(mapsDir + File.separator + name));
                boolean flag = true;
                int i = 2;
                // If the scratch name is taken, the candidates "stem 2", "stem 3", and so on are
                // tried without the fixed suffix until a free one is found; i counts up from 2.
                if (PRJ.exists()) {
                    while (flag) {
                        name = FileNameUtils.stripExtension(picNamePNG) + " " + i;
                        PRJ = insideOf(mapsDir, new File(mapsDir + File.separator + name));
                        flag = PRJ.exists();
                        i++;
                    }
                }
                // The result of mkdir is not checked here; the exists() test that follows decides
                // whether the import continues.
                PRJ.mkdir();

                if (PRJ.exists()) {
                    // The upload is copied into the scratch folder under the fixed suffix plus its
                    // own extension; any leftover copy with that name is deleted first.
                    File zipFile = new File(PRJ + File.separator + "006083b0-ba4a-11ec" + ext);
                    if (zipFile.exists()) {
                        zipFile.delete();
                    }
                    FileUtils.copyUriToFile(uri, zipFile.getPath(), context);

                    publishProgress(10);

                    // Only a .zip upload is unpacked. Any other upload stays as the copied file,
                    // and a directly picked .netspu or .netspp is still found by the scan below
                    // because the copy keeps that extension.
                    if (ext.equalsIgnoreCase(".zip")) {
                        MiscUtils.unzipFile(PRJ, new File(zipFile.getPath()), callback, 10, 10);
                    }

                    publishProgress(20);

                    File file = null;
                    //ищем netspu/netspp
                    for (File f : PRJ.listFiles()) {
                        String path = f.getPath();
                        int l = path.lastIndexOf(".");
                        String ext2 = path.substring(l);
                        if (ext2.equals(".netspu")) {
                            file = f;
                            isSurvey = true;
                        } else {
                            if (ext2.equals(".netspp")) {
                                file = f;
                                isSurvey = false;
                            }
                        }
                    }
                    // An archive without a project package fails with the generic project error.
                    if (file == null) {
                        return fail((String) AppState.INSTANCE.getActivity().getResources().getText(R.string.project_error), PRJ);
                    }
                    // The package is renamed to "<name>.zip" and unpacked into mapsDir/name, which
                    // is the scratch folder itself, so its contents, including the Maps folder,
                    // land beside the copied upload.
                    String f = PRJ + File.separator + name + ".zip";
                    File netspxFile = new File(f);
                    file.renameTo(netspxFile);
                    if (netspxFile.exists()) {
                        MiscUtils.unzipFile(new File(mapsDir.getPath() + File.separator + name), netspxFile, callback, 20, 10);
                        publishProgress(30);

                        // A Maps subfolder is the sign that the package unpacked correctly;
                        // without it the import fails.
                        File mapsFolder = new File(PRJ.getPath() + File.separator + "Maps");
                        if (mapsFolder.exists()) {
                            // Both archives are removed once unpacked, so they are not carried
                            // into the final folder.
                            zipFile.delete();
                            netspxFile.delete();

                            // Reopens the database of the scratch folder for the detected project
                            // type; the activity queries below read from it.
                            DatabaseManager.getInstance().reopen(name, true, isSurvey, "импорт");
                            projectName = AppState.INSTANCE.getActivity().getProjectName(isSurvey);

                            // Whether planning is enabled changes which project check fills
                            // hasPlanning.
                            if(AppState.INSTANCE.getActivity().isPlanningEnabled()) {
                                hasPlanning = AppState.INSTANCE.getActivity().hasPlanningProject(isSurvey);
                            } else {
                                hasPlanning = AppState.INSTANCE.getActivity().hasProject(isSurvey);
                            }
                            isLocked = AppState.INSTANCE.getActivity().isProjectLocked(isSurvey);

                            int projectVersion = AppState.INSTANCE.getActivity().getProjectVersion(isSurvey);
                            SettingsDownloadTask.SettingsData settings = AppState.INSTANCE.getActivity().getSettings();

                            // Survey projects above version 3 fail. Planning projects fail above
                            // the version from the downloaded settings, or above 4. Example: a
                            // planning version of 5 with settings allowing 6 passes the first test
                            // but fails the second; with no settings, the first test compares the
                            // version to itself and never fails.
                            if(isSurvey) {
                                if(projectVersion > 3) {
                                    return fail((String) AppState.INSTANCE.getActivity().getResources().getText(R.string.version_project_incorrect), PRJ);
                                }
                            } else {
                                if(projectVersion > (settings!= null?settings.planningProjectVersion:projectVersion)) {
                                    return fail((String) AppState.INSTANCE.getActivity().getResources().getText(R.string.version_projectPl_incorrect), PRJ);
                                }

                                if (projectVersion > 4) {
                                    return fail((String) AppState.INSTANCE.getActivity().getResources().getText(R.string.version_project_incorrect), PRJ);
                                }
                            }
                            // The activity is switched to the imported project type before its
                            // database is prepared, and only survey projects record their version.
                            AppState.INSTANCE.getActivity().setProjectType(isSurvey);
                            if(isSurvey) {
                                AppState.INSTANCE.getActivity().setProjectVersion(projectVersion);
                            }

                            if(!AppState.INSTANCE.getActivity().isDatabaseReady()) {
                                AppState.INSTANCE.getActivity().prepareDatabase();
                            }

                            // Locked projects are rejected after the database work above, and fail
                            // deletes the scratch folder.
                            if (isLocked) {
                                return fail((String) AppState.INSTANCE.getActivity().getResources().getText(R.string.version_project_incorrect), PRJ);
                            }

                            // A null project name fails the import with the generic error in the
                            // matching else branch.
                            if (projectName != null) {
                                String nameOld = projectName;
                                // When sanitizing changes the name beyond letter case, the stored
                                // Name row is renamed first so the database and the folder agree;
                                // a difference in case only is left as is.
                                String sanitizedName = MiscUtils.sanitizeFileName(projectName, false);
                                if (!sanitizedName.equalsIgnoreCase(nameOld)) {
                                    SQLiteDatabase ldb = DatabaseManager.getInstance().getDatabase();
                                    if (ldb != null) {
                                        ContentValues cv = new ContentValues();
                                        cv.put("Name", sanitizedName);
                                        String where = "Name=?";
                                        String[] whereArgs = {nameOld};
                                        // The table is SurveyData for survey projects and
                                        // PredictiveData for planning ones; every row whose Name
                                        // equals the old name is updated.
                                        ldb.update(isSurvey ? "SurveyData" : "PredictiveData", cv, where, whereArgs);
                                        // This release is paired with the getDatabase call above
                                        // and happens only when a database was returned.
                                        DatabaseManager.getInstance().release();
                                    }
                                    projectName = sanitizedName;
                                }

                                // The scratch folder is renamed to the project name. If that
                                // folder already exists, " (2)", " (3)" and so on are appended
                                // until a free name is found, and the Name row is updated to
                                // match. Example: if "Office" and "Office (2)" both exist, the
                                // result is "Office (3)".
                                if (!projectName.equals(name)) {
                                    Integer i1 = 2;
                                    flag = true;
                                    File ok = insideOf(mapsDir, new File(mapsDir + File.separator + projectName));
                                    if (ok.exists()) {
                                        File okNEW = null;
                                        String projectNameNew = null;
                                        while (flag) {
                                            projectNameNew = projectName + " (" + i1.toString() + ")";
                                            okNEW = insideOf(mapsDir, new File(mapsDir + File.separator + projectNameNew));
                                            flag = okNEW.exists();
                                            i1++;
                                        }

                                        SQLiteDatabase ldb = DatabaseManager.getInstance().getDatabase();
                                        if (ldb != null) {
                                            ContentValues cv = new ContentValues();
                                            cv.put("Name", projectNameNew);
                                            String where = "Name=?";
                                            String[] whereArgs = {projectName};
                                            ldb.update(isSurvey ? "SurveyData" : "PredictiveData", cv, where, whereArgs);
                                            DatabaseManager.getInstance().release();
                                        }

                                        // The result of renameTo is not checked; PRJ is
                                        // re-resolved from projectName below.
                                        PRJ.renameTo(okNEW);
                                        projectName = projectNameNew;
                                    } else {
                                        PRJ.renameTo(ok);
                                    }
                                }

                                if (projectName != null) {
                                    // From here PRJ points at the final folder, so later failures
                                    // delete it there; open uses the same name to reach the
                                    // renamed project's database.
                                    PRJ = insideOf(mapsDir, new File(mapsDir.getPath() + File.separator + projectName));
                                    DatabaseManager.getInstance().open(projectName, true, "ImportProjectTask");

                                    // The Android folder receives one tile directory per map. It
                                    // is created only when absent; an existing Android folder
                                    // fails the import through the matching else branch.
                                    File adroidFolder = new File(PRJ.getPath() + File.separator + "Android");
                                    mapsFolder = new File(PRJ.getPath() + File.separator + "Maps");
                                    if (mapsFolder.exists() && mapsFolder.listFiles() != null) {
                                        int i2 = 0;
                                        if (!adroidFolder.exists()) {
                                            adroidFolder.mkdir();

                                            int kol;
                                            File nf;
                                            // JPEG names are NFC-normalized in place so that later
                                            // lookups by composed names find them. jpegFilter
                                            // matches only names ending in ".jpeg" in any letter
                                            // case, so ".jpg" files are ignored.
                                            for (File p : mapsFolder.listFiles(jpegFilter)) {
                                                nf = new File(Normalizer.normalize(p.getPath(), Normalizer.Form.NFC));
                                                p.renameTo(nf);
                                            }
                                            kol = mapsFolder.listFiles(pngFilter).length;
                                            // если PNG нет, создаём их из JPEG
                                            if (kol == 0 && mapsFolder.listFiles(jpegFilter).length > 0) {
                                                for (File p : mapsFolder.listFiles(jpegFilter)) {
                                                    String pngPath = FileNameUtils.stripExtension(p.getPath());
                                                    // Keeps only the file name after the last "/",
                                                    // because stripExtension returned the full path.
                                                    pngPath = pngPath.substring(pngPath.lastIndexOf("/") + 1);
                                                    File png = new File(mapsFolder.getPath(), pngPath + ".png");
                                                    if (!png.exists()) {
                                                        FileUtils.copyFile(p, png);
                                                    }
                                                }
                                                kol = mapsFolder.listFiles(pngFilter).length;
                                            }

                                            // A project with no PNG, and no JPEG to copy from,
                                            // fails with the generic error.
                                            if (kol > 0) {
                                                for (File mapPNG : mapsFolder.listFiles(pngFilter)) {
                                                    File newPNG = new File(Normalizer.normalize(mapPNG.getPath(), Normalizer.Form.NFC));
                                                    mapPNG.renameTo(newPNG);
                                                }
                                                // Each PNG is processed in turn: it is renamed to
                                                // its map name if needed, tiled into its own
                                                // directory, then registered with snapshot readiness
                                                // and a map type.
                                                for (File mapPNG : mapsFolder.listFiles(pngFilter)) {
                                                    String mapPNGName = mapPNG.getPath();
                                                    mapPNGName = mapPNGName.substring(mapPNGName.lastIndexOf("/") + 1);
                                                    String oldName = mapPNGName;
                                                    // getMapName gives the map name the project uses for
                                                    // this file. When that name differs from the file
                                                    // stem, ignoring case, the image files and the Maps
                                                    // row are renamed to it.
                                                    mapPNGName = AppState.INSTANCE.getActivity().getMapName(mapPNGName);
                                                    oldName = FileNameUtils.stripExtension(oldName);
                                                    if (!oldName.equalsIgnoreCase(mapPNGName)) {
                                                        SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
                                                        if (db != null) {
                                                            // The Maps row of the old PNG supplies the original
                                                            // picture's file name, whose extension is reused.
                                                            // With several rows the last one read wins, and with
                                                            // no row the import fails.
                                                            Cursor cursor = db.rawQuery("SELECT OriginalName FROM Maps WHERE PngName = ?", new String[]{oldName + ".png"});
                                                            String orig = null;
                                                            if (cursor.moveToFirst()) {
                                                                do {
                                                                    orig = cursor.getString(cursor.getColumnIndexOrThrow("OriginalName"));
                                                                } while (cursor.moveToNext());
                                                            }
                                                            cursor.close();
                                                            if (orig == null) {
                                                                DatabaseManager.getInstance().release();
                                                                return fail((String) AppState.INSTANCE.getActivity().getResources().getText(R.string.project_error), PRJ);
                                                            }
                                                            File pngOld = new File(mapsFolder + File.separator + oldName + ".png");
                                                            // Both the PNG and the original picture are renamed
                                                            // to the map name with their extensions kept, e.g.
                                                            // "img01.png" and "img01.jpg" become "Floor 1.png"
                                                            // and "Floor 1.jpg"; insideOf keeps the targets
                                                            // inside Maps.
                                                            pngOld.renameTo(insideOf(mapsFolder, new File(mapsFolder + File.separator + mapPNGName + ".png")));
                                                            String ext2 = orig.substring(orig.lastIndexOf("."));
                                                            File origPic = insideOf(mapsFolder, new File(mapsFolder + File.separator + oldName + ext2));
                                                            origPic.renameTo(insideOf(mapsFolder, new File(mapsFolder + File.separator + mapPNGName + ext2)));

                                                            // The row is matched by either column, so it is
                                                            // updated even when only one of the old names is
                                                            // stored.
                                                            db.execSQL("UPDATE Maps SET OriginalName = ?, PngName = ? WHERE OriginalName = ? OR PngName = ?",
                                                                    new Object[]{mapPNGName + ext2, mapPNGName + ".png", oldName + ext2, oldName + ".png"});
                                                        }
                                                        DatabaseManager.getInstance().release();
                                                    }

                                                    // i2 is the 1-based index of the current map, used
                                                    // by the tile builder and for progress.
                                                    i2++;
                                                    File mapDir = insideOf(adroidFolder, new File(adroidFolder.getPath() + File.separator + mapPNGName));
                                                    mapDir.mkdir();
                                                    ((MapListFragment)progressListener).setProgressParams(i2, 70f / kol);
                                                    MapBuilderTask builderTask = new MapBuilderTask(null, context, progressListener, null, null, i2, 0);
                                                    // Builds tiles from the PNG in Maps into mapDir; a
                                                    // null size means tiling failed, and the import then
                                                    // fails.
                                                    MapGson.MapSize size = builderTask.buildTiles(mapsFolder, context, 256, mapDir, mapPNGName, true, 0);
                                                    if (size != null) {
                                                        // The map's JSON model carries the tiled image size
                                                        // and the project name, not the map name, which only
                                                        // names the tile directory.
                                                        MapGson mapJSON = new MapGson();
                                                        mapJSON.size = new MapGson.MapSize();
                                                        mapJSON.size.x = size.x;
                                                        mapJSON.size.y = size.y;
                                                        mapJSON.name = projectName;
                                                        File mapLogic = new File(mapDir, "map.json");
                                                        MapProject mp = new MapProject(mapJSON.name, mapLogic);
                                                        MapData m = new MapData(mp, mapJSON, mapLogic, null, false, "ImportProjectTask");
                                                        m.setSurvey(isSurvey);
                                                        // Survey maps are always given type 3 and one
                                                        // readiness check for each snapshot that has scan
                                                        // points; planning maps derive their type from
                                                        // object counts below.
                                                        if (isSurvey) {
                                                            m.setMapType(3);
                                                            SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
                                                            List<Integer> snapIds = new ArrayList<>();
                                                            // Only snapshots of this map's zone that have at
                                                            // least one scan point are returned, so each query
                                                            // in the loop below reads at least one row; the
                                                            // count column is not used.
                                                            Cursor cursor = db.rawQuery("SELECT Snapshots._id, count(ScanPoints.SnapId) AS total FROM Zones, Snapshots, ScanPoints WHERE Zones.Name = ? AND Snapshots.ZoneId = Zones._id AND ScanPoints.SnapId = Snapshots._id GROUP BY Snapshots._id", new String[]{mapPNGName});
                                                            if (cursor.moveToFirst()) {
                                                                do {
                                                                    Integer snapId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                                                                    snapIds.add(snapId);
                                                                } while (cursor.moveToNext());
                                                            }
                                                            cursor.close();
                                                            long snapshotId;
                                                            // Starts at -100; after each cursor it holds the
                                                            // last row's snapshot id, which is the single id
                                                            // selected by that query.
                                                            long snapId = -100;
                                                            for (int j = 0; j < snapIds.size(); j++) {
                                                                cursor = db.rawQuery(" SELECT Zones.Scale, Snapshots._id, ScanPoints.x, ScanPoints.y FROM Zones, Snapshots, ScanPoints WHERE Zones.Name = ? AND Snapshots.ZoneId = Zones._id AND ScanPoints.SnapId = Snapshots._id AND Snapshots._id = " + snapIds.get(j) + " ORDER BY Snapshots._id", new String[]{mapPNGName});
                                                                DelaunayMesh dMesh = new DelaunayMesh();

                                                                float width;
                                                                float height;
                                                                // Bounding box of the scan points in pixels; the
                                                                // minimum starts at 100000 and the maximum at 0.
                                                                float maxX = 0;
                                                                float maxZ = 0;
                                                                float minX = 100000;
                                                                float minZ = 100000;
                                                                if (cursor.moveToFirst()) {
                                                                    do {
                                                                        snapId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                                                                        float scale = cursor.getFloat(cursor.getColumnIndexOrThrow("Scale"));
                                                                        // The two operations cancel the image size: x *
                                                                        // size.x equals raw x * 100 * Scale. Example: Scale
                                                                        // 2 and a raw x of 250 give 250 * 100 * 2 = 50000,
                                                                        // whatever size.x is.
                                                                        scale = 1 / scale;
                                                                        double x = cursor.getFloat(cursor.getColumnIndexOrThrow("x")) / (size.x * scale / 100);
                                                                        double z = cursor.getFloat(cursor.getColumnIndexOrThrow("y")) / (size.y * scale / 100);
                                                                        // Scan points enter the mesh with -200 and false as
                                                                        // arguments, unlike the corner points below, which
                                                                        // use 0 and true.
                                                                        dMesh.addPoint(new GeoPoint(x * size.x, z * size.y, -200, false, null, null));

                                                                        float x1 = (float) (x * size.x);
                                                                        float z1 = (float) (z * size.y);
                                                                        minX = Math.min(minX, x1);
                                                                        maxX = Math.max(maxX, x1);
                                                                        minZ = Math.min(minZ, z1);
                                                                        maxZ = Math.max(maxZ, z1);

                                                                    } while (cursor.moveToNext());
                                                                }
                                                                cursor.close();

                                                                // The margin on every side is half of
                                                                // getRealScreenSize().x, so the corners lie that far
                                                                // outside the scan-point box, e.g. 540 for a value
                                                                // of 1080.
                                                                width = MiscUtils.getRealScreenSize().x / 2;
                                                                height = width;

                                                                GeoPoint luP = new GeoPoint(minX - width, minZ - height, 0, true, null, null);
                                                                GeoPoint ruP = new GeoPoint(maxX + width, minZ - height, 0, true, null, null);
                                                                GeoPoint luD = new GeoPoint(minX - width, maxZ + height, 0, true, null, null);
                                                                GeoPoint ruD = new GeoPoint(maxX + width, maxZ + height, 0, true, null, null);

                                                                // The four padded corners become the map's corners
                                                                // and are added to the mesh so that it spans the
                                                                // whole box.
                                                                m.setTopLeft(luP);
                                                                m.setTopRight(ruP);
                                                                m.setBottomLeft(luD);
                                                                m.setBottomRight(ruD);

                                                                dMesh.addPoint(luP);
                                                                dMesh.addPoint(ruP);
                                                                dMesh.addPoint(luD);
                                                                dMesh.addPoint(ruD);
                                                                // The mesh result is stored as this snapshot's
                                                                // readiness, both on the map object and through
                                                                // updateSnapshotReady; a locked project forces it to
                                                                // false.
                                                                boolean may = dMesh.hasTriangleAvoiding(m);
                                                                snapshotId = snapId;
                                                                boolean isCovered = isLocked == false ? may : false;
                                                                m.setSnapshotReady(isCovered, snapshotId);
                                                                if (isLocked) {
                                                                    may = false;
                                                                }
                                                                m.updateSnapshotReady(may, snapshotId, "import");

                                                            }


                                                            // Releases the database fetched for the survey
                                                            // branch after all snapshots are processed.
                                                            DatabaseManager.getInstance().release();
                                                        } else {
                                                            // walls counts objects of this map (snapshot id -1),
                                                            // and routers counts objects for each snapshot; a
                                                            // snapshot is ready only when both counts are
                                                            // positive.
                                                            int routers = 0;
                                                            int walls = AppState.INSTANCE.getActivity().getObjectCount(mapPNGName, -1);
                                                            SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
                                                            List<Integer> snapIds = new ArrayList<>();
                                                            Cursor cursor = db.rawQuery("SELECT Snapshots._id from Snapshots, Zones where Snapshots.Zoneid = Zones._id and Zones.Name = ?", new String[]{mapPNGName});
                                                            if (cursor.moveToFirst()) {
                                                                do {
                                                                    Integer snapId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                                                                    snapIds.add(snapId);
                                                                } while (cursor.moveToNext());
                                                            }
                                                            cursor.close();
                                                            // The database is released before the per-snapshot
                                                            // loop, which counts through the activity instead.
                                                            DatabaseManager.getInstance().release();

                                                            for (int j = 0; j < snapIds.size(); j++) {
                                                                routers = AppState.INSTANCE.getActivity().getObjectCount("", snapIds.get(j));
                                                                System.out.println("-------wallsCount = " + walls + ", routersCount = " + routers);
                                                                m.setSnapshotReady(routers > 0 && walls > 0, snapIds.get(j));
                                                                m.updateSnapshotReady(routers > 0 && walls > 0, snapIds.get(j), "import");
                                                            }

                                                            // The type depends on walls and on the routers count
                                                            // of the last snapshot processed. No walls, no
                                                            // routers in that last snapshot, or no snapshots at
                                                            // all gives type 2; otherwise the type is 3.
                                                            if (walls == 0) {
                                                                m.setMapType(2);
                                                            } else {
                                                                if (routers > 0) {
                                                                    m.setMapType(3);
                                                                } else {
                                                                    m.setMapType(2);
                                                                }
                                                            }
                                                        }
                                                        // The import time becomes the map's date before the
                                                        // map is registered with AppPaths.
                                                        Calendar c = Calendar.getInstance();
                                                        m.setDate(c.getTime());
                                                        AppPaths.getInstance().addMap(m, false, "import project");
                                                    } else {
                                                        return fail((String) AppState.INSTANCE.getActivity().getResources().getText(R.string.project_error), PRJ);
                                                    }

                                                    // Progress fills the range 30 to 100 by map count,
                                                    // e.g. the first of four maps gives (1 / 4) * 70 +
                                                    // 30 = 47.5, truncated to 47.
                                                    int percent = (int) ((i2 / (float)kol) * 70 + 30);
                                                    publishProgress(percent);
                                                }

                                            } else {
                                                return fail((String) AppState.INSTANCE.getActivity().getResources().getText(R.string.project_error), PRJ);
                                            }
                                        } else {
                                            return fail((String) AppState.INSTANCE.getActivity().getResources().getText(R.string.project_error), PRJ);
                                        }
                                    }
                                }
                            } else {
                                return fail((String) AppState.INSTANCE.getActivity().getResources().getText(R.string.project_error), PRJ);
                            }
                        } else {
                            return fail((String) AppState.INSTANCE.getActivity().getResources().getText(R.string.project_error), PRJ);
                        }
                    } else {
                        return fail((String) AppState.INSTANCE.getActivity().getResources().getText(R.string.project_error), PRJ);
                    }
                } else {
                    return fail((String) AppState.INSTANCE.getActivity().getResources().getText(R.string.project_error), PRJ);
                }
            } else {
                //нет нужной папки
                return fail((String) AppState.INSTANCE.getActivity().getResources().getText(R.string.project_error), PRJ);
            }
        } catch (Exception e1) {
            return fail(e1.getMessage(), PRJ);
        }
        // onPostExecute then passes the final projectName to onSuccess.
        publishProgress(100);
        return true;
    }

    /**
     * Resolves both paths canonically (symlinks and ".." removed) and accepts file only when its
     * path starts with base plus a separator, so base itself is rejected. Example: base /maps with
     * "/maps/../etc" resolves to "/etc" and throws. It returns file as given, not its canonical
     * form.
     */
    private static File insideOf(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid path: " + file.getName());
        }
        return file;
    }

    /**
     * Central failure exit: the message goes to onFailure, progress jumps to 100, and the given
     * folder is deleted recursively if it exists. It always returns false, so callers can return
     * its result directly.
     */
    private boolean fail(String error, File PRJ) {
        errorMessage = error;
        publishProgress(100);
        if (PRJ != null && PRJ.exists()) {
            FileUtils.deleteRecursive(PRJ, null);
        }
        return false;
    }

    /**
     * Accepts regular files whose name ends in ".png" in any letter case; directories are rejected
     * even when named that way.
     */
    private static final FilenameFilter pngFilter = new FilenameFilter() {
        public boolean accept(File f, String name) {
            File sel = new File(f, name);
            if (sel.isDirectory()) {
                return false;
            }
            name = name.toUpperCase();
            return name.endsWith(".PNG");
        }
    };

    /**
     * Same check for ".jpeg"; names ending in ".jpg" do not match.
     */
    private static final FilenameFilter jpegFilter = new FilenameFilter() {
        public boolean accept(File f, String name) {
            File sel = new File(f, name);
            if (sel.isDirectory()) {
                return false;
            }
            name = name.toUpperCase();
            return name.endsWith(".JPEG");
        }
    };



    /**
     * Runs on AsyncTask's worker thread, so all file and database work happens off the main
     * thread.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        return importInBackground(params);
    }

    /**
     * Runs on the main thread after doInBackground, so the callback's result methods are invoked
     * there.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        deliverResult(result);
    }

    /**
     * Receives each publishProgress call on the main thread; every call in this class passes
     * exactly one value.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        reportProgress(values);
    }

    /**
     * A true result calls onSuccess with the final project name, and false calls onFailure with
     * errorMessage.
     */
    protected void deliverResult(Boolean result) {
        if(result) {
            callback.onSuccess(projectName);
        } else {
            callback.onFailure(errorMessage);
        }
    }

    /**
     * Forwards only the first value as the percentage.
     */
    protected void reportProgress(Integer... values) {
        callback.onProgress(values[0]);
    }

    @Override
    public void onSaved(MapData mapDat) {

    }

    @Override
    public void onSaveError(MapSaveError error) {

    }

    /**
     * Receives the import's outcome and progress percentages from 0 to 100; the same callback
     * object is also passed to MiscUtils.unzipFile.
     */
    public interface ImportCallback {
        void onSuccess(String project);

        void onFailure(String error);

        void onProgress(int percent);
    }
}
