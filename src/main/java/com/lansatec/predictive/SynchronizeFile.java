/*
 * Keeps three JSON files current: the router catalogue RouterModels.json, the wall-material
 * catalogue WallMaterials.json, and their version list JsonVersions.json. It draws on three
 * sources: raw resources bundled with the app, a download from the settings server at most once a
 * day, and working files whose paths callers pass in. syncInBackground first restores the
 * files/Json/App folder from the raw resources when its files are missing or older. It then
 * downloads into files/Json/Cloud and copies any catalogue with a higher server version into the
 * App folder. refreshJsonFiles and the two update methods copy App catalogues onto the callers'
 * paths. All of them share static state: one ReentrantLock, the App folder path, the highest known
 * versions and the isDirty flag.
 */
package com.lansatec.predictive;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class SynchronizeFile extends AsyncTask {
    /**
     * Static, so all instances and the static methods serialise their catalogue reads and copies
     * through this one lock.
     */
    static private final ReentrantLock fileLock = new ReentrantLock();

    /**
     * Set when none of the three App files existed at sync time, and cleared whenever an update
     * copies a catalogue onto a caller's file.
     */
    static private boolean freshInstall = false;
    /**
     * The highest catalogue versions seen so far. A value of 0 means unknown, and then the update
     * methods never skip early.
     */
    static private int wallMaterialVersion = 0;
    static private int routerVersion = 0;

    /**
     * Set at the end of every syncInBackground, and cleared by the constructor and by
     * refreshJsonFiles. While it is true, syncInBackground does nothing, and refreshJsonFiles runs
     * the update methods.
     */
    static private boolean isDirty;
    /**
     * The App folder path with a trailing separator. The static update methods read it, so the
     * constructor or refreshJsonFiles must run first.
     */
    static private String jsonDir;

    /**
     * One entry of JsonVersions.json. Its Name is matched, ignoring case, against the catalogue
     * file names.
     */
    public class DataJsonVersion {
        public String Name;
        public String AppVersionRequired;
        public int JsonVersion;
        public int WithoutConfirmation;
    }


    private class DataFile {
        DataFile(String url, String name) { urlFile = url; fileName = name; }
        String urlFile;
        final String fileName;
    }

    /**
     * The order matters: downloadFiles needs exactly three entries and treats index 0 as the
     * version list it checks for freshness.
     */
    private DataFile[] dataFiles;

    /**
     * Set by the update methods when a caller's NeedConfirmationIfVersionLess threshold blocks a
     * copy.
     */
    static private boolean confirmationPending;
    private Context context;
    private final String logTag = "*Synchronize*";

    /**
     * Downloads at most once per calendar day: only when the cached versions file is missing or
     * its creation date (dd-MM-yyyy) is not today. In that case all three files are fetched.
     * Download results are not checked; a failed download leaves no cached file.
     */
    private void downloadFiles(String directory) {
        boolean doSync = false;
        // Any other count skips downloading altogether.
        if (dataFiles.length != 3) return;
        File fileJson = new File(directory + dataFiles[0].fileName);
        if (!fileJson.exists()) doSync = true;
        else {
            Date dateRefresh = new Date();
            BasicFileAttributes attrs = null;
            try {
                attrs = Files.readAttributes(fileJson.toPath(), BasicFileAttributes.class);
            }
            catch (Exception ignored) { }
            Date dateFileJson = new Date(attrs.creationTime().to(TimeUnit.MILLISECONDS));
            // Comparing day-month-year strings ignores the time of day, so a file created late
            // yesterday still triggers a download today.
            if (!AppUtils.formatDate(dateFileJson, "dd-MM-yyyy")
                    .contains(AppUtils.formatDate(dateRefresh, "dd-MM-yyyy")))
                doSync = true;
        }
        if (doSync) {
            // The version list is fetched first, then each catalogue on its own, and no download
            // result stops the others.
            downloadFile(dataFiles[0].urlFile, fileJson);
            for (int i = 1; i < dataFiles.length; ++i) {
                File file = new File(directory + dataFiles[i].fileName);
                downloadFile(dataFiles[i].urlFile, file);
            }
        }
    }

    /**
     * Creates every missing parent directory of a file path, so a copy onto a caller's path has a
     * folder to land in.
     */
    private static void ensureParentDir(String aFileName) {
        String dirName = new File(aFileName).getParent();
        File dirFile = new File(dirName);
        if (!dirFile.isDirectory()) {
            dirFile.mkdirs();
        }
    }

    private static void ensureDir(String directory) {
        File dirFile = new File(directory);
        if (!dirFile.exists()) {
            // mkdir creates only the last level, so callers must create outer folders first.
            dirFile.mkdir();
        }
    }

    public static int getRouterVersion() {
        return routerVersion;
    }
    public static int getWallMaterialVersion() {
        return wallMaterialVersion;
    }

    private DataJsonVersion[] readJsonVersions(String fileName) {
        try {
            // Any read or parse failure gives null instead of throwing.
            return (DataJsonVersion[]) AppUtils.readJsonFile(fileName, DataJsonVersion[].class, false, "getJsonVersion");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Проверка - существует ли запрошенная папка, если нет, создание всей иерархии папок.
     * @return имя папки в виде папка1/папка2/
     */
    private static String getJsonDir(String topFolder, String middleFolder, Context context) {
        // Builds and creates the path level by level because ensureDir makes one folder at a time;
        // ("Json", "App") gives <filesDir>/Json/App/.
        String sub = topFolder + File.separator;
        String result = context.getFilesDir() + File.separator + sub;

        ensureDir(result);
        String appFolder = result + middleFolder + File.separator;

        ensureDir(appFolder);
        return appFolder;
    }

    public static boolean isFreshInstall() {
        return freshInstall;
    }

    /**
     * jsonFileNames[0] is the caller's router file and jsonFileNames[1] its wall-material file.
     * Each is overwritten from the App folder when it is unreadable or too old. The method always
     * returns true, and an IOException from a copy reaches the caller after the lock is released.
     */
    public static boolean refreshJsonFiles(Context context, String[] jsonFileNames) throws IOException {
        // Set before any copy, so the update methods called below work even when no instance has
        // been created.
        jsonDir = getJsonDir("Json", "App",context);
        fileLock.lock();
        RouterData.JsonRouter localRouterData, appRouterData;
        WallMaterials.JsonWallMaterial localJsonWallMaterial, appJsonWallMaterial;
        try {
            localRouterData = RouterData.loadRouter(jsonFileNames[0], "refreshJsonFiles step #1", null);
            // The minimum accepted router version is 7; a file at version 6 is replaced, and one
            // at 7 is kept.
            if (localRouterData == null || localRouterData.JsonVersion < 7) {
                ensureParentDir(jsonFileNames[0]);

                appRouterData = RouterData.loadRouter(jsonDir + "RouterModels.json", "refreshJsonFiles step #2", null);
                // An unparseable App copy is first restored from the bundled raw resource, so the
                // copy below has a valid source.
                if (appRouterData == null) {
                    AppUtils.copyRawResource(context, RawResourceIds.routerModelsResId, jsonDir + "RouterModels.json");
                }
                Files.copy(Paths.get(jsonDir + "RouterModels.json"), Paths.get(jsonFileNames[0]), StandardCopyOption.REPLACE_EXISTING);
            }

            localJsonWallMaterial = WallMaterials.loadJsonMaterials(jsonFileNames[1], "refreshJsonFiles step #1");
            // The wall-material threshold differs: a file at version 5 is replaced, and one at 6
            // is kept.
            if (localJsonWallMaterial == null || localJsonWallMaterial.getJsonVersion() <= 5) {
                ensureParentDir(jsonFileNames[1]);

                appJsonWallMaterial = WallMaterials.loadJsonMaterials(jsonDir + "WallMaterials.json", "refreshJsonFiles step #2");
                if (appJsonWallMaterial == null) {
                    AppUtils.copyRawResource(context, RawResourceIds.wallMaterialsResId, jsonDir + "WallMaterials.json");
                }
                Files.copy(Paths.get(jsonDir + "WallMaterials.json"), Paths.get(jsonFileNames[1]), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        finally {
            fileLock.unlock();
        }
        // Runs only after a sync has finished since the last call, or on a fresh install, and only
        // when both caller files parsed before any copy. The old versions and objects are passed,
        // and isDirty is cleared so that later calls skip this until the next sync.
        if ((isDirty || freshInstall) && localRouterData != null && localJsonWallMaterial != null) {
            isDirty = false;
            updateJsonRouter(localRouterData.JsonVersion, jsonFileNames[0], localRouterData);
            updateJsonWallMaterial(localJsonWallMaterial.getJsonVersion(), jsonFileNames[1], localJsonWallMaterial);
        }
        return true;
    }

    public static boolean updateJsonRouter(int controlVersion, String resultJsonFileName, RouterData.JsonRouter routerData) {
        // && binds tighter than ||, so the call skips when the target is blank or when a nonzero
        // known version is at or below controlVersion. For example, routerVersion 9 with
        // controlVersion 9 skips, while routerVersion 0 always proceeds.
        if (getRouterVersion() != 0 && getRouterVersion() <= controlVersion || AppUtils.isBlank(resultJsonFileName)) return false;
        boolean result = false;

        fileLock.lock();
        try {
            // With no preloaded object, the caller's file is read.
            if (routerData == null) {
                routerData = RouterData.loadRouter(resultJsonFileName, "updateJsonRouter step #1", null);
            }
            RouterData.JsonRouter appRouter = RouterData.loadRouter(jsonDir + "RouterModels.json", "updateJsonRouter step #2", null);
            // A copy is considered only when the App catalogue is strictly newer than the
            // caller's.
            if (appRouter != null && routerData != null && routerData.JsonVersion < appRouter.JsonVersion) {
                // A threshold of 0 copies without asking. Otherwise the copy runs only when the
                // threshold is above the App version: threshold 10 copies App version 8, but App
                // version 12 sets confirmationPending.
                if (routerData.NeedConfirmationIfVersionLess == 0 || routerData.NeedConfirmationIfVersionLess > appRouter.JsonVersion) {
                    freshInstall = false;
                    Files.copy(Paths.get(jsonDir + "RouterModels.json"), Paths.get(resultJsonFileName), StandardCopyOption.REPLACE_EXISTING);
                    result = true;
                }
                else confirmationPending = true;
            }
            // The known version is raised to the App version even when no copy was made.
            if (getRouterVersion() < appRouter.JsonVersion)
                routerVersion = appRouter.JsonVersion;
        }
        catch (Exception e) {
            // Any exception is logged and gives false; the finally block still releases the lock.
            Log.e("updateDataRouter", e.getMessage(), e);
            result = false;
        }
        finally {
            fileLock.unlock();
        }
        return result;
    }

    public static boolean updateJsonWallMaterial(int controlVersion, String resultJsonFileName, WallMaterials.JsonWallMaterial jsonWallMaterial) {
        // As for routers, a known version of 0 does not skip the update.
        if (getWallMaterialVersion() != 0 && getWallMaterialVersion() <= controlVersion || AppUtils.isBlank(resultJsonFileName)) return false;
        boolean result = false;

        fileLock.lock();
        try {
            // Unlike the router path, the App file is read before the caller's file, but the copy
            // rule that follows is the same.
            WallMaterials.JsonWallMaterial appJsonWallMaterial = WallMaterials.loadJsonMaterials(jsonDir + "WallMaterials.json", "updateJsonWallMaterial step #1");
            if (jsonWallMaterial == null)
                jsonWallMaterial = WallMaterials.loadJsonMaterials(resultJsonFileName, "updateJsonWallMaterial step #1");
            if (appJsonWallMaterial != null && jsonWallMaterial != null && jsonWallMaterial.getJsonVersion() < appJsonWallMaterial.getJsonVersion()) {
                if (jsonWallMaterial.getNeedConfirmationIfVersionLess() == 0 || jsonWallMaterial.getNeedConfirmationIfVersionLess() > appJsonWallMaterial.getJsonVersion()) {
                    freshInstall = false;
                    Files.copy(Paths.get(jsonDir + "WallMaterials.json"), Paths.get(resultJsonFileName), StandardCopyOption.REPLACE_EXISTING);
                    result = true;
                }
                else confirmationPending = true;
            }
            // The known wall-material version follows the App file even when nothing was copied.
            if (wallMaterialVersion < appJsonWallMaterial.getJsonVersion())
                wallMaterialVersion = appJsonWallMaterial.getJsonVersion();
        }
        catch (Exception e) {
            Log.e("updateDataRouter", e.getMessage(), e);
            result = false;
        }
        finally {
            fileLock.unlock();
        }
        return result;
    }
    // ----------- AsyncTask -----------//
    public SynchronizeFile(Context context) {
        this.context = context;
        // Sets the shared App folder path for the static methods and the sync.
        jsonDir = getJsonDir("Json", "App",context);
        // The catalogues are fetched from the settings server, whose base address is a setting.
        final String server = com.lansatec.netspot.AppState.INSTANCE.getSettings().getSettingsServerUrl();
        // The URLs come from the settings server address.
        dataFiles = new DataFile[] {
                new DataFile(server + "/pjf/JsonVersions.json",
                        "JsonVersions.json"),
                new DataFile(server + "/pjf/WallMaterials.json",
                        "WallMaterials.json"),
                new DataFile(server + "/pjf/RouterModels.json",
                        "RouterModels.json")
        };
        // Clears the flag left by an earlier sync, so this instance's sync actually runs.
        if (isDirty) isDirty = false;
    }

    // ---------- Download files ------------- //
    private String lastError;
    /**
     * Streams the URL into the file in 1 KB chunks. On IOException it stores the message in
     * lastError, deletes the file and returns false.
     */
    private boolean downloadFile(String urlFile, File fileLoadTo) {
        try (BufferedInputStream is = new BufferedInputStream(new URL(urlFile).openStream())) {
            try (FileOutputStream os = new FileOutputStream(fileLoadTo.getAbsoluteFile())) {

                // The loop ends when read returns -1 at end of stream; each chunk is written with
                // its real length, so a short last read adds no padding.
                byte[] dataBuffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = is.read(dataBuffer, 0, 1024)) != -1) {
                    os.write(dataBuffer, 0, bytesRead);
                }

            }
        } catch (IOException e) {
            lastError = e.getMessage();
            // Deleting a failed versions file makes the next sync find it missing and download
            // again on the same day.
            fileLoadTo.delete();
            return false;
        }
        return true;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // AsyncTask runs this on a worker thread; the result is always null.
        return syncInBackground();
    }

    @Override
    protected void onPostExecute(Object o) {
        // Runs on the main thread after the background work; subclasses override onSyncDone to
        // react.
        onSyncDone((Void)o);
    }

    protected void onSyncDone(Void dummy) {
    }

    protected Void syncInBackground(Void... dummy) {
        if (!isDirty) try {
            fileLock.lock();
            // Проверка обновленности локальных файлов и если надо - обновление
            DataJsonVersion[] appJsonVersionData = (DataJsonVersion[]) AppUtils.fromJsonString(AppUtils.readRawText(context, RawResourceIds.jsonVersionsResId),
                    DataJsonVersion[].class, false);
            DataJsonVersion[] localJsonVersionData = null;

            boolean routerModelsExists, jsonVersionsExists, wallMaterialsExists;
            boolean needRewriteLocalFromApp = false;
            if(jsonVersionsExists = (new File(jsonDir + "JsonVersions.json").exists()))
                localJsonVersionData = readJsonVersions(jsonDir + "JsonVersions.json");

            routerModelsExists = (new File(jsonDir + "RouterModels.json").exists());
            wallMaterialsExists = (new File(jsonDir + "WallMaterials.json").exists());

            // Counts as a fresh install only when all three App files are missing.
            if (!jsonVersionsExists && !routerModelsExists && !wallMaterialsExists) freshInstall = true;

            // Versions are compared one by one only when all three files exist and both lists
            // parse to the same length; otherwise all three raw resources overwrite the App
            // folder.
            if (jsonVersionsExists && routerModelsExists && wallMaterialsExists
                    && appJsonVersionData != null && localJsonVersionData != null
                    && appJsonVersionData.length == localJsonVersionData.length) {
                for (DataJsonVersion appVer : appJsonVersionData) {
                    for (DataJsonVersion localVer : localJsonVersionData) {
                        if (appVer.Name.equalsIgnoreCase(localVer.Name)) {
                            if (appVer.Name.equalsIgnoreCase("RouterModels.json")) {
                                // Each catalogue is replaced by its bundled copy only when the
                                // bundled version is strictly higher.
                                if (appVer.JsonVersion > localVer.JsonVersion) {
                                    needRewriteLocalFromApp = true;
                                    AppUtils.copyRawResource(context, RawResourceIds.routerModelsResId, jsonDir + "RouterModels.json");
                                }
                            } else if (appVer.Name.equalsIgnoreCase("WallMaterials.json")) {
                                if (appVer.JsonVersion > localVer.JsonVersion) {
                                    needRewriteLocalFromApp = true;
                                    AppUtils.copyRawResource(context, RawResourceIds.wallMaterialsResId, jsonDir + "WallMaterials.json");
                                }
                            }
                        }
                    }
                }
                // The local version list is rewritten only after a catalogue was replaced, so it
                // keeps matching the files.
                if (needRewriteLocalFromApp) {
                    AppUtils.copyRawResource(context, RawResourceIds.jsonVersionsResId, jsonDir + "JsonVersions.json");
                }
            } else {
                AppUtils.copyRawResource(context, RawResourceIds.jsonVersionsResId, jsonDir + "JsonVersions.json");
                AppUtils.copyRawResource(context, RawResourceIds.routerModelsResId, jsonDir + "RouterModels.json");
                AppUtils.copyRawResource(context, RawResourceIds.wallMaterialsResId, jsonDir + "WallMaterials.json");
            }
            // The lock is released before the network download so that other threads can read
            // catalogues meanwhile.
            if (fileLock.isLocked()) fileLock.unlock();

            String cacheDir = getJsonDir("Json", "Cloud", context);
            downloadFiles(cacheDir);

            // Reads the cached version list, which may be one downloaded earlier the same day.
            DataJsonVersion[] serverJsonVersionData = readJsonVersions(cacheDir + dataFiles[0].fileName);
            boolean copyJsonVersions = false;
            fileLock.lock();
            for (DataJsonVersion serverJsonVersion : serverJsonVersionData) {
                if (serverJsonVersion.Name.equalsIgnoreCase("RouterModels.json")) {
                    RouterData.JsonRouter routerData = RouterData.loadRouter(jsonDir + "RouterModels.json", "SynchronizeFile class", null);
                    // The decision uses the version from the server list, not from the downloaded
                    // catalogue. An unreadable App catalogue is always replaced.
                    if (routerData == null || routerData.JsonVersion < serverJsonVersion.JsonVersion) {
                        copyJsonVersions = true;
                        Files.copy(Paths.get(cacheDir + "RouterModels.json"),
                                Paths.get(jsonDir + "RouterModels.json"),
                                StandardCopyOption.REPLACE_EXISTING);
                        if (routerVersion < serverJsonVersion.JsonVersion)
                            routerVersion = serverJsonVersion.JsonVersion;
                    }
                } else if (serverJsonVersion.Name.equalsIgnoreCase("WallMaterials.json")) {
                    WallMaterials.JsonWallMaterial wallMaterialsReader = WallMaterials.loadJsonMaterials(jsonDir + "WallMaterials.json", "SynchronizeFile class");
                    if (wallMaterialsReader == null || wallMaterialsReader.getJsonVersion() < serverJsonVersion.JsonVersion) {
                        copyJsonVersions = true;
                        Files.copy(Paths.get(cacheDir + "WallMaterials.json"),
                                Paths.get(jsonDir + "WallMaterials.json"),
                                StandardCopyOption.REPLACE_EXISTING);
                        if (wallMaterialVersion < serverJsonVersion.JsonVersion)
                            wallMaterialVersion = serverJsonVersion.JsonVersion;
                    }
                }
            }
            // The server version list is copied only after at least one catalogue came from the
            // cache.
            if (copyJsonVersions) {
                Files.copy(Paths.get(cacheDir + "JsonVersions.json"),
                        Paths.get(jsonDir + "JsonVersions.json"),
                        StandardCopyOption.REPLACE_EXISTING);
            }

        } catch (Exception e) {
            Log.e("SynchronizeFile", e.getMessage(), e);
        } finally {
            // Releases the lock if an exception left it held, and the check avoids unlocking a
            // lock this thread does not own.
            if (fileLock.isHeldByCurrentThread()) fileLock.unlock();
        }
        // Set even when the sync was skipped or failed, so refreshJsonFiles can then apply the
        // updates.
        isDirty = true;
        return null;
    }
}
