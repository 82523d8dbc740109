/*
 * Imports a project archive chosen by the user into the app's project folder on a background
 * thread, then rebuilds each map's tiles and its stored visualization flags. doInBackground copies
 * the file into a new folder and unpacks it if it is a .zip. It then unpacks the inner .netspu or
 * .netspp archive, which also sets surveyProject, and requires a Maps folder. Next it selects the
 * project database, checks the stored version, and moves the folder and the name row to a
 * sanitized, unused project name. For each PNG in Maps it aligns file names with the zone name,
 * tiles the image into Android/<zone> and saves a Map. Each rejecting branch calls badExit, which
 * records the message and deletes the partly imported folder; onPostExecute hands the project name
 * or that message to the ImportProgressionListener.
 */
package com.lansatec.netspot.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;
import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.core.map.Map;
import com.lansatec.netspot.core.map.SurveyProject;
import com.lansatec.netspot.core.map.gson.MapGson;
import com.lansatec.netspot.core.map.mapimporter.MapImporter;
import com.lansatec.netspot.core.map.maploader.MapLoader;
import com.lansatec.netspot.menu.maplist.MapListFragment;
import app.triangulation.DelaunayMesh;
import app.triangulation.GeoPoint;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * Runs as an AsyncTask: doInBackground does all file and database work off the UI thread and
 * returns whether the import succeeded. The state it leaves in error and tempSurveyOriginalName is
 * read by onPostExecute on the UI thread. The MapImportListener callbacks have empty bodies.
 */
public class ImportProjectTask extends AsyncTask<Void, Integer, Boolean> implements MapImporter.MapImportListener  {

    /**
     * Callbacks for the screen that started the import; each one is called from onProgressUpdate
     * or onPostExecute, so on the UI thread.
     */
    public interface ImportProgressionListener {

        /**
         * Receives the values passed to publishProgress, from 0 to 100; badExit also sends 100
         * before a failure is reported.
         */
        void onProgress(int percentageComplete);
        /**
         * Called only when doInBackground returned true, with tempSurveyOriginalName, the final
         * folder name of the project.
         */
        void onImportFinished(String layer_name);
        /**
         * Called when doInBackground returned false, with the message stored in error, which may
         * be an exception's getMessage and so may be null.
         */
        void onImportError(String s);
    }

    private Uri mSelectedFile;
    private Context mContext;
    /**
     * Last failure message, set by badExit and read by onPostExecute; empty until a failure
     * occurs.
     */
    String error = "";
    private ImportProgressionListener mImportProgressionListener;
    /**
     * Passed to PrepareImageForMapTask for tile progress and also cast to MapListFragment during
     * tiling, so it must be that fragment type.
     */
    private PrepareImageForMapTask.PrepareImageForMapProgressionListener mListenerTiles;
    /**
     * True for a .netspu inner archive and false for .netspp. It selects the SurveyData or
     * PredictiveData table and the survey or predictive staging branch.
     */
    boolean surveyProject = true;
    /**
     * Project name read from the database, then replaced by its sanitized form and, on a name
     * clash, by the "name (k)" variant; it ends as the project folder name.
     */
    String tempSurveyOriginalName;
    boolean isFromThisOSProject;
    /**
     * Read from the database after unpacking; when set, the whole tiling block is skipped and the
     * task fails with the version error.
     */
    boolean isIOSProject;

    /**
     * Only stores references; nothing runs until execute() calls doInBackground.
     */
    public ImportProjectTask(ImportProgressionListener listener, Uri file, Context context, PrepareImageForMapTask.PrepareImageForMapProgressionListener listenerTiles) {
        mImportProgressionListener = listener;
        mListenerTiles = listenerTiles;
        mSelectedFile = file;
        mContext = context;
    }


    /**
     * Returns true only after every step has passed. Each path that returns false has already
     * called badExit, which deletes jsonDir when it was created, so no half-imported folder is
     * left. Exceptions in the unpacking stage are caught by the inner try; later exceptions are
     * caught by the outer one, which reports e.getMessage().
     */
    @Override
    protected Boolean doInBackground(Void... input) {
        File jsonDir = null;
        try {
            // Each publishProgress call reaches onProgressUpdate on the UI thread, which forwards
            // the value to the listener.
            publishProgress(0);
            // Root folder under which every project lives in a subfolder named after the project;
            // the new project's folder is created here.
            File f = new File(MapLoader.DEFAULT_APP_DIR_PATH);
            // Without the app directory nothing is imported, and the task reports an error.
            if (!f.exists()) {
                return badExit((String) AppState.INSTANCE.getActivity().getResources().getText(R.string.importProjectError), null);
            }
            // The name is normalized to NFC so that composed and decomposed accented forms give
            // the same folder name. A name with no dot makes lastIndexOf return -1, so substring
            // throws, and the outer catch reports it with jsonDir still null, so nothing is
            // deleted.
            String fileName = FileUtils.getFileName(mSelectedFile);
            fileName = Normalizer.normalize(fileName, Normalizer.Form.NFC);
            String suffix = fileName.substring(fileName.lastIndexOf("."));
            // The work folder is named from the file's base name plus a fixed marker string, so it
            // rarely collides with an existing project folder.
            String baseName = FilenameUtils.removeExtension(fileName) + "006083b0-ba4a-11ec";
            jsonDir = new File(f + File.separator + baseName);
            try {
                // On a clash the marker is dropped and " 2", " 3", and so on are appended until a
                // free name is found. For example, if "Office<marker>" exists, "Office 2" is tried
                // first, then "Office 3".
                if (jsonDir.exists()) {
                    boolean dirNotFound = true;
                    int j = 2;
                    while (dirNotFound) {
                        baseName = FilenameUtils.removeExtension(fileName) + " " + j;
                        jsonDir = new File(f + File.separator + baseName);
                        dirNotFound = jsonDir.exists();
                        j++;
                    }
                }
                jsonDir.mkdir();
                // If the folder could not be made, nothing is imported and an error is reported.
                if (jsonDir.exists()) {
                    // The picked file is copied into the work folder under the marker name with
                    // its own suffix; any file left there with that name is removed first.
                    File zipFile = new File(jsonDir + File.separator + "006083b0-ba4a-11ec" + suffix);
                    if (zipFile.exists()) {
                        zipFile.delete();
                    }
                    FileUtils.copyFileFromIntent(mSelectedFile, zipFile.getPath(), mContext);
                    publishProgress(10);
                    // Only a .zip is unpacked here. Any other suffix, such as a bare .netspu, is
                    // left as copied and found by the scan below.
                    if (suffix.equalsIgnoreCase(".zip")) {
                        MiscUtils.unzipFile(jsonDir, new File(zipFile.getPath()), mImportProgressionListener, 10, 10);
                    }
                    publishProgress(20);
                    File realZip = null;
                    // Finds the inner project archive by its suffix. If several match, the last
                    // one listed wins, and its kind decides surveyProject. A path without a dot
                    // throws, and the inner catch deletes the folder.
                    for (File el : jsonDir.listFiles()) {
                        String suf = el.getPath().substring(el.getPath().lastIndexOf("."));
                        if (suf.equals(".netspu")) {
                            realZip = el;
                            surveyProject = true;
                        }
                        else if (suf.equals(".netspp")){
                            realZip = el;
                            surveyProject = false;
                        }
                    }
                    if (realZip != null) {
                        // The inner archive is renamed to .zip before unpacking. It is unpacked
                        // into f/baseName, which is the same folder as jsonDir. A Maps folder must
                        // then exist, or the import fails; both archive copies are deleted on
                        // success.
                        File realZipRenamed = new File(jsonDir + File.separator + baseName + ".zip");
                        realZip.renameTo(realZipRenamed);
                        if (realZipRenamed.exists()) {
                            MiscUtils.unzipFile(new File(f.getPath() + File.separator + baseName), realZipRenamed, mImportProgressionListener, 20, 10);
                            publishProgress(30);
                            if (new File(jsonDir.getPath() + File.separator + "Maps").exists()) {
                                zipFile.delete();
                                realZipRenamed.delete();
                            } else {
                                badExit((String) AppState.INSTANCE.getActivity().getResources().getText(R.string.importProjectError), jsonDir);
                                return false;
                            }
                        } else {
                            return badExit((String) AppState.INSTANCE.getActivity().getResources().getText(R.string.importProjectError), jsonDir);
                        }
                    } else {
                        badExit((String) AppState.INSTANCE.getActivity().getResources().getText(R.string.importProjectError), jsonDir);
                        return false;
                    }
                }
                else {
                    return badExit((String) AppState.INSTANCE.getActivity().getResources().getText(R.string.importProjectError), jsonDir);
                }
            } catch (Exception e) {
                badExit(e.getMessage(), jsonDir);
                return false;
            }

            // From here baseName names the project database that the activity queries below read;
            // those queries assume this call has run first.
            DatabaseManager.getInstance().setDatabase(baseName, true, surveyProject, "\u0438\u043C\u043F\u043E\u0440\u0442");
            tempSurveyOriginalName = AppState.INSTANCE.getActivity().getSurveyNameFromDB(surveyProject);
            isFromThisOSProject = AppState.INSTANCE.getActivity().isChromebook() ?
                    AppState.INSTANCE.getActivity().isChromebookProject(surveyProject):
                    AppState.INSTANCE.getActivity().isAndroidProject(surveyProject);
            isIOSProject = AppState.INSTANCE.getActivity().isIOSProject(surveyProject);
            // Version gate: without a coupon maxVersion equals version, so only the fixed limit of
            // 4 applies. For example, version 3 with a coupon allowing 2 is rejected as not
            // supported, while version 5 with a coupon allowing 6 passes the first check and fails
            // the second.
            int version = AppState.INSTANCE.getActivity().getProjectVersion(surveyProject);
            DesktopAD.DesktopADCoupon coupon = AppState.INSTANCE.getActivity().getDesktopADCoupon();
            int maxVersion = version;
            if (coupon != null) maxVersion = coupon.planningProjectVersion;
            if (version > maxVersion) {
                badExit((String) AppState.INSTANCE.getActivity().getResources().getText(R.string.importProjectVersionNotSupported), jsonDir);
                return false;
            }
            if (version > 4) {
                badExit((String) AppState.INSTANCE.getActivity().getResources().getText(R.string.importProjectVersionError), jsonDir);
                return false;
            }
            // Runs only after both version checks pass, so a rejected project's database is never
            // upgraded.
            AppState.INSTANCE.getActivity().upgradeNoGuidDB(surveyProject);

            if (!isIOSProject) {
                if (tempSurveyOriginalName != null) {
                    // The stored name is sanitized for use as a folder name. Only a change beyond
                    // letter case rewrites the Name row in SurveyData or PredictiveData, because
                    // equalsIgnoreCase treats a case-only change as equal.
                    String newTempSurveyOriginalName = MiscUtils.sanitizeFileName(tempSurveyOriginalName, false);
                    if (!newTempSurveyOriginalName.equalsIgnoreCase(tempSurveyOriginalName)) {
                        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                        if (db != null) {
                            ContentValues values = new ContentValues();
                            values.put("Name", newTempSurveyOriginalName);
                            String[] args = {tempSurveyOriginalName};
                            db.update(surveyProject ? "SurveyData" : "PredictiveData", values, "Name=?", args);
                            DatabaseManager.getInstance().closeDatabase();
                        }
                        tempSurveyOriginalName = newTempSurveyOriginalName;
                    }
                    // Moves the work folder to the project's own name. If that name is already
                    // taken, "name (2)", "name (3)" and so on are tried, and the chosen name is
                    // also written into the Name row so the database and folder agree.
                    if (!tempSurveyOriginalName.equals(baseName)) {
                        File j = new File(f + File.separator + tempSurveyOriginalName);
                        if (j.exists()) {
                            boolean dirNotFound = true;
                            int k = 2;
                            File newDir = null;
                            while (dirNotFound) {
                                baseName = tempSurveyOriginalName + " (" + k + ")";
                                newDir = new File(f + File.separator + baseName);
                                dirNotFound = newDir.exists();
                                k++;
                            }
                            DatabaseManager db = DatabaseManager.getInstance();
                            SQLiteDatabase database = db.openDatabase();
                            if (database != null) {
                                ContentValues values = new ContentValues();
                                values.put("Name", baseName);
                                String[] args = {tempSurveyOriginalName};
                                database.update(surveyProject ? "SurveyData" : "PredictiveData", values, "Name=?", args);
                                DatabaseManager.getInstance().closeDatabase();
                            }
                            jsonDir.renameTo(newDir);
                            tempSurveyOriginalName = baseName;

                        } else {
                            jsonDir.renameTo(j);
                        }
                    }

                    if (tempSurveyOriginalName != null) {
                        // The folder may have moved, so jsonDir and the database are pointed at
                        // the final name before any map files are read.
                        baseName = tempSurveyOriginalName;
                        jsonDir = new File(f + File.separator + baseName);
                        DatabaseManager.getInstance().setDatabase(baseName, true, "ImportProjectTask");
                        File androidDir = new File(jsonDir.getPath() + File.separator + "Android");
                        File zipDir = new File(jsonDir.getPath() + File.separator + "Maps");
                        if (zipDir.exists() && zipDir.listFiles() != null) {
                            // Tiles are generated into a fresh Android folder; an archive that
                            // already contains one is rejected rather than merged.
                            if (androidDir.exists()) {
                                badExit((String) AppState.INSTANCE.getActivity().getResources().getText(R.string.importProjectError), jsonDir);
                                return false;
                            }
                            androidDir.mkdir();
                            //нормализуем имена файлов JPEG в NFC
                            for (File el : zipDir.listFiles(JPEG_FILTER)) {
                                // Each JPEG is renamed to the NFC form of its own path, so the
                                // names match the NFC strings used later in lookups.
                                el.renameTo(new File(Normalizer.normalize(el.getPath(), Normalizer.Form.NFC)));
                            }
                            //Если нет png, но есть jpeg
                            int total = zipDir.listFiles(PNG_FILTER).length;
                            // Only names ending in ".jpeg" match JPEG_FILTER, not ".jpg". When
                            // there are no PNGs, each JPEG is copied to a PNG of the same base
                            // name, for example "Floor 1.jpeg" to "Floor 1.png", so the loop below
                            // can tile it; an existing PNG is not overwritten.
                            if (total == 0 && zipDir.listFiles(JPEG_FILTER).length > 0) {
                                for (File el : zipDir.listFiles(JPEG_FILTER)) {
                                    String s = FilenameUtils.removeExtension(el.getPath());
                                    s = s.substring(s.lastIndexOf("/") + 1);
                                    File f1 = new File(zipDir.getPath(), s + ".png");
                                    if (!f1.exists()) {
                                        FileUtils.copyFile(el, f1);
                                    }
                                }
                            }
                            // Counted again after the copies; this total divides the 70 percent of
                            // progress left among the maps.
                            total = zipDir.listFiles(PNG_FILTER).length;
                            if (total > 0) {
                                //нормализуем имена файлов PNG в NFC
                                for (File el : zipDir.listFiles(PNG_FILTER)) {
                                    el.renameTo(new File(Normalizer.normalize(el.getPath(), Normalizer.Form.NFC)));
                                }
                                int current = 0;
                                for (File fff : zipDir.listFiles(PNG_FILTER)) {
                                    String zoneName = fff.getPath();
                                    zoneName = zoneName.substring(zoneName.lastIndexOf("/") + 1);
                                    // zoneName keeps its ".png" extension for this lookup, while
                                    // the comparison below uses s, the name without it, ignoring
                                    // case.
                                    String zoneNameFromDB = AppState.INSTANCE.getActivity().getZoneNameFromMapName(zoneName);
                                    String originalName = null;
                                    String s = FilenameUtils.removeExtension(zoneName);
                                    if (!s.equalsIgnoreCase(zoneNameFromDB)) {
                                        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                                        if (db != null) {
                                            String sQuery = "SELECT OriginalName FROM Maps WHERE PngName = ?";
                                            Cursor c = db.rawQuery(sQuery, new String[]{s + ".png"});
                                            // If several Maps rows share the PNG name, the loop
                                            // leaves originalName holding the last row.
                                            if (c.moveToFirst()) {
                                                int indexColName = c.getColumnIndexOrThrow("OriginalName");
                                                do {
                                                    originalName = c.getString(indexColName);
                                                } while (c.moveToNext());
                                            }
                                            c.close();
                                            String fromPng = s + ".png";
                                            String toPng = zoneNameFromDB + ".png";
                                            File fromPngFile = new File(zipDir + File.separator + fromPng);
                                            File toPngFile = new File(zipDir + File.separator + toPng);
                                            // If no Maps row matched, originalName is still null;
                                            // the database is closed and it is reported as an
                                            // import error.
                                            if (originalName == null) {
                                                DatabaseManager.getInstance().closeDatabase();
                                                badExit((String) AppState.INSTANCE.getActivity().getResources().getText(R.string.importProjectError), jsonDir);
                                                return false;
                                            }
                                            // The source file keeps the extension of its
                                            // OriginalName. For example, with s = "a",
                                            // OriginalName "a.pdf" and zone "Office", a.png
                                            // becomes Office.png, a.pdf becomes Office.pdf, and
                                            // the Maps row is updated to match. An OriginalName
                                            // with no dot throws and fails the import.
                                            String suffix1 = originalName.substring(originalName.lastIndexOf("."));
                                            String fromFile = s + suffix1;
                                            String toFile = zoneNameFromDB + suffix1;
                                            File fromFileFile = new File(zipDir + File.separator + fromFile);
                                            File toFileFile = new File(zipDir + File.separator + toFile);
                                            // isInsideDir checks all four paths before anything is
                                            // renamed, so a name taken from the database that
                                            // holds ".." or separators cannot move files out of
                                            // Maps.
                                            if (!isInsideDir(zipDir, fromPngFile) || !isInsideDir(zipDir, toPngFile)
                                                    || !isInsideDir(zipDir, fromFileFile) || !isInsideDir(zipDir, toFileFile)) {
                                                DatabaseManager.getInstance().closeDatabase();
                                                badExit((String) AppState.INSTANCE.getActivity().getResources().getText(R.string.importProjectError), jsonDir);
                                                return false;
                                            }
                                            // The loop variable is reused only as a handle for the
                                            // two renames. The UPDATE that follows matches either
                                            // old name, so the row is found whichever column held
                                            // it.
                                            fff = fromPngFile;
                                            fff.renameTo(toPngFile);
                                            fff = fromFileFile;
                                            fff.renameTo(toFileFile);
                                            //обновим БД значения о карте
                                            db.execSQL("UPDATE Maps SET OriginalName = ?, PngName = ? WHERE OriginalName = ? OR PngName = ?",
                                                    new Object[]{toFile, toPng, fromFile, fromPng});
                                        }
                                        DatabaseManager.getInstance().closeDatabase();
                                    }
                                    // current counts maps from 1 and drives both the tile progress
                                    // counter and the overall percentage.
                                    current += 1;
                                    File subdir = new File(androidDir.getPath() + File.separator + zoneNameFromDB);
                                    // The zone name becomes a folder name under Android, so it is
                                    // checked to stay inside that folder before mkdir.
                                    if (!isInsideDir(androidDir, subdir)) {
                                        badExit((String) AppState.INSTANCE.getActivity().getResources().getText(R.string.importProjectError), jsonDir);
                                        return false;
                                    }
                                    // The next call casts mListenerTiles to MapListFragment; any
                                    // other listener type throws and the outer catch fails the
                                    // import. It gives the tile counter this map's number and
                                    // share, for example 70 / 4 = 17.5 percent each when total is
                                    // 4.
                                    subdir.mkdir();
                                    ((MapListFragment) mListenerTiles).resetProgressCounterTemp(current, (100 - 30) / (float) total);
                                    PrepareImageForMapTask tiling = new PrepareImageForMapTask(null, mContext, mListenerTiles, null, null, current, 0);
                                    // Tiles the zone image from Maps into the zone's subfolder
                                    // with 256-pixel tiles and returns the image size. A null size
                                    // means tiling failed and aborts the whole import.
                                    MapGson.MapSize size = tiling.makeMapTilesAndOther(zipDir, mContext, 256, subdir, zoneNameFromDB, true, 0);
                                    if (size == null) {
                                        badExit((String) AppState.INSTANCE.getActivity().getResources().getText(R.string.importProjectError), jsonDir);
                                        return false;
                                    }
                                    // The map JSON takes the tiled size and the project name, not
                                    // the zone name; map.json sits in the zone's tile folder.
                                    MapGson mapGson = new MapGson();
                                    mapGson.size = new MapGson.MapSize();
                                    mapGson.size.x = size.x;
                                    mapGson.size.y = size.y;
                                    mapGson.name = tempSurveyOriginalName;
                                    File mapJsonFile = new File(subdir, "map.json");
                                    SurveyProject project = new SurveyProject(mapGson.name, mapJsonFile);
                                    Map r = new Map(project, mapGson, mapJsonFile, null, false, "ImportProjectTask");
                                    r.setSurvey(surveyProject);
                                    //Для проектов обследования - проверка на снимки с радиосигналами
                                    if (surveyProject) {
                                        // Only snapshots that have at least one scan point are
                                        // listed, because the join with ScanPoints drops snapshots
                                        // without any; the counts are grouped but only the ids are
                                        // read.
                                        r.setProjectStage(3);
                                        SQLiteDatabase sdb = DatabaseManager.getInstance().openDatabase();
                                        List<Integer> list = new ArrayList<Integer>();
                                        String sQuery = "SELECT Snapshots._id, count(ScanPoints.SnapId) AS total FROM Zones, Snapshots, ScanPoints WHERE Zones.Name = ? AND Snapshots.ZoneId = Zones._id AND ScanPoints.SnapId = Snapshots._id GROUP BY Snapshots._id";
                                        Cursor c = sdb.rawQuery(sQuery, new String[]{zoneNameFromDB});
                                        if (c.moveToFirst()) {
                                            int indexColName = c.getColumnIndexOrThrow("_id");
                                            do {
                                                list.add(c.getInt(indexColName));
                                            } while (c.moveToNext());
                                        }
                                        c.close();
                                        int snapId = -100;
                                        for (int index = 0; index < list.size(); index++) {
                                            // The snapshot id is an integer read from the database
                                            // and is appended straight into the SQL text; only the
                                            // zone name is bound as a parameter.
                                            String sQueryX = " SELECT Zones.Scale, Snapshots._id, ScanPoints.x, ScanPoints.y FROM Zones, Snapshots, ScanPoints WHERE Zones.Name = ? AND Snapshots.ZoneId = Zones._id AND ScanPoints.SnapId = Snapshots._id AND Snapshots._id = " + list.get(index) + " ORDER BY Snapshots._id";
                                            Cursor cx = null;
                                            DelaunayMesh dt = new DelaunayMesh();
                                            cx = sdb.rawQuery(sQueryX, new String[]{zoneNameFromDB});
                                            float minX = 100000, maxX = 0, minY = 100000, maxY = 0;
                                            if (cx.moveToFirst()) {
                                                int indexColId = cx.getColumnIndexOrThrow("_id");
                                                int indexColScale = cx.getColumnIndexOrThrow("Scale");
                                                int indexColx = cx.getColumnIndexOrThrow("x");
                                                int indexColy = cx.getColumnIndexOrThrow("y");
                                                do {
                                                    snapId = cx.getInt(indexColId);
                                                    float scale = cx.getFloat(indexColScale);
                                                    // Scan coordinates are scaled to image pixels:
                                                    // dividing by size.x / Scale / 100 and then
                                                    // multiplying by size.x gives x * 100 * Scale. For
                                                    // example, x = 5 and Scale = 2 on a 2000-pixel-wide
                                                    // image give 0.5 and then pixel 1000.
                                                    scale = 1.0f / scale;
                                                    double Xx = cx.getFloat(indexColx),
                                                            Yy = cx.getFloat(indexColy);
                                                    Xx /= (size.x * scale / 100.0f);
                                                    Yy /= (size.y * scale / 100.0f);
                                                    GeoPoint p = new GeoPoint(Xx * size.x, Yy * size.y, -200.0, false, null, null);
                                                    dt.addPoint(p);
                                                    float x = (float) (Xx * size.x),
                                                            y = (float) (Yy * size.y);
                                                    minX = Math.min(minX, x);
                                                    maxX = Math.max(maxX, x);
                                                    minY = Math.min(minY, y);
                                                    maxY = Math.max(maxY, y);
                                                } while (cx.moveToNext());
                                            }
                                            cx.close();
                                            // The bounding box of the points is widened on every
                                            // side by half the screen's x size, used for both w
                                            // and h. For example, points spanning x 1000 to 1500
                                            // on a 1080-wide screen give corners at 460 and 2040.
                                            int w = (MiscUtils.getRealScreenSize().x / 2),
                                                    h = (MiscUtils.getRealScreenSize().x / 2);
                                            GeoPoint tlPoint = new GeoPoint(minX - w, minY - h, 0.0, true, null, null);
                                            GeoPoint trPoint = new GeoPoint(maxX + w, minY - h, 0.0, true, null, null);
                                            GeoPoint blPoint = new GeoPoint(minX - w, maxY + h, 0.0, true, null, null);
                                            GeoPoint brPoint = new GeoPoint(maxX + w, maxY + h, 0.0, true, null, null);
                                            r.setPointTL(tlPoint);
                                            r.setPointTR(trPoint);
                                            r.setPointBL(blPoint);
                                            r.setPointBR(brPoint);
                                            // The four padded corners are added to the mesh with
                                            // the scan points. The hasTriangleAvoiding result
                                            // becomes both stored flags for this snapshot.
                                            dt.addPoint(tlPoint);
                                            dt.addPoint(trPoint);
                                            dt.addPoint(blPoint);
                                            dt.addPoint(brPoint);
                                            boolean ready = dt.hasTriangleAvoiding(r);
                                            ready = isIOSProject ? false : ready;
                                            r.updateStoredReadyForVisualization(ready, snapId);
                                            ready = isIOSProject ? false : ready;
                                            r.updateStoredShowVisualization(ready, snapId, "import");
                                        }
                                        DatabaseManager.getInstance().closeDatabase();
                                    } else {
                                        // wallsCount is taken once for the zone, with -1 as the
                                        // snapshot argument; each snapshot's router count is then
                                        // read with an empty zone name.
                                        int wallsCount = AppState.INSTANCE.getActivity().getWallRoutersCountInTable(zoneNameFromDB, -1);
                                        SQLiteDatabase sdb = DatabaseManager.getInstance().openDatabase();
                                        List<Integer> list = new ArrayList<Integer>();
                                        String sQuery = "SELECT Snapshots._id from Snapshots, Zones where Snapshots.Zoneid = Zones._id and Zones.Name = ?";
                                        Cursor c = sdb.rawQuery(sQuery, new String[]{zoneNameFromDB});
                                        if (c.moveToFirst()) {
                                            int indexColName = c.getColumnIndexOrThrow("_id");
                                            do {
                                                int s1 = c.getInt(indexColName);
                                                list.add(s1);
                                            } while (c.moveToNext());
                                        }
                                        c.close();
                                        DatabaseManager.getInstance().closeDatabase();
                                        int routersCount = 0;
                                        for (int ii = 0; ii < list.size(); ii++) {
                                            routersCount = AppState.INSTANCE.getActivity().getWallRoutersCountInTable("", list.get(ii));
                                            System.out.println("-------wallsCount = " + wallsCount + ", routersCount = " + routersCount);
                                            // A snapshot is marked ready and shown only when the
                                            // zone has walls and that snapshot has routers.
                                            r.updateStoredReadyForVisualization(routersCount > 0 && wallsCount > 0, list.get(ii));
                                            r.updateStoredShowVisualization(routersCount > 0 && wallsCount > 0, list.get(ii), "import");
                                        }
                                        // routersCount holds only the last snapshot's value, or 0
                                        // with no snapshots, so the stage follows it. For example,
                                        // wallsCount 4 with snapshots 7 and 9 having 2 and 0
                                        // routers marks 7 ready but sets stage 2.
                                        if (wallsCount == 0) {
                                            r.setProjectStage(2);
                                        } else {
                                            if (routersCount > 0) {
                                                r.setProjectStage(3);
                                            } else {
                                                r.setProjectStage(2);
                                            }
                                        }
                                    }
                                    r.setTimeLastOpened(Calendar.getInstance().getTime());
                                    // Saves the finished map. The progress then maps current over
                                    // total into 30 to 100; for example, map 1 of 4 gives 0.25 *
                                    // 70 + 30 = 47.5, published as 47.
                                    MapLoader.getInstance().saveMap(r, false, "import project");
                                    publishProgress((int) ((float) current / total * (100 - 30) + 30));
                                }
                            } else {
                                badExit((String) AppState.INSTANCE.getActivity().getResources().getText(R.string.importProjectError), jsonDir);
                                return false;
                            }
                        }
                    }
                } else {
                    badExit((String) AppState.INSTANCE.getActivity().getResources().getText(R.string.importProjectError), jsonDir);
                    return false;
                }
            } else {
                badExit((String) AppState.INSTANCE.getActivity().getResources().getText(R.string.importProjectVersionError), jsonDir);
                return false;
            }
        } catch (Exception e) {
            return badExit(e.getMessage(), jsonDir);
        }

        publishProgress(100);
        return true;
    }

    /**
     * Accepts plain files whose name ends in .png in any letter case; subfolders are skipped even
     * if their names match.
     */
    private static final FilenameFilter PNG_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {

            // ignore subdirectories
            if (new File(dir, name).isDirectory()) {
                return false;
            }

            // filter PNG files only
            return name.toUpperCase().endsWith(".PNG");
        }
    };

    /**
     * Same rule as PNG_FILTER for names ending in .jpeg in any letter case; a .jpg name does not
     * match.
     */
    private static final FilenameFilter JPEG_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {

            // ignore subdirectories
            if (new File(dir, name).isDirectory()) {
                return false;
            }

            // filter JPEG files only
            return name.toUpperCase().endsWith(".JPEG");
        }
    };

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved before the check. The
     * added separator keeps a sibling such as "Maps2" from passing as inside "Maps". For example,
     * Maps/../x.png resolves outside Maps and returns false.
     */
    private static boolean isInsideDir(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Always returns false so callers can return its result directly. It sends 100 so the progress
     * display completes before the error callback. It deletes the given folder with all its
     * contents, and a null folder means nothing was created yet.
     */
    private boolean badExit(String s, File f) {
        error = s;
        publishProgress(100);
        if (f != null) {
            if (f.exists()) {
                FileUtils.deleteRecursive(f, null);
            }
        }
        return false;
    }

    /**
     * Runs on the UI thread for each publishProgress call; only the first value is used.
     */
    @Override
    protected void onProgressUpdate(Integer... progress) {
        mImportProgressionListener.onProgress(progress[0]);
    }

    /**
     * Chooses the callback from the boolean returned by doInBackground.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        // A true result always comes with the imported survey name.
        if (result) mImportProgressionListener.onImportFinished(tempSurveyOriginalName);
        else mImportProgressionListener.onImportError(error);
    }

    // implementation of Map Importer listener methods
    @Override
    public void onMapImportError(MapImporter.MapParseException e) {
    }

    @Override
    public void onMapImported(Map map, MapImporter.MapParserStatus status) {
    }
}
