/*
 * Shares one SQLite connection through a singleton that initialize must create before getInstance
 * works. Callers take the connection with openDatabase or getDatabase and give it back with
 * release. A reference count opens the static helper's writable database on the first take and
 * closes it when the count returns to zero. reopen replaces the helper when the database name or
 * survey mode changes. It first waits for every holder to release, and the reopening flag holds
 * back new takes meanwhile.
 */
package app.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.NetSpotHelper;

import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseManager {
    private SQLiteDatabase database;
    private static DatabaseManager instance;
    private static SQLiteOpenHelper helper;
    /**
     * Number of takes not yet released. The database opens when this goes from 0 to 1 and closes
     * when release brings it back to 0, so each openDatabase call needs exactly one release.
     */
    private AtomicInteger openCount = new AtomicInteger();
    /**
     * Static, so it is shared with the static helper. The first open rebuilds the helper for any
     * name other than this exact text.
     */
    private static String currentPath = "initial_empty_path";
    private static boolean currentSurveyMode = true;
    private boolean reopening = false;
    /**
     * Passed to ProjectDatabaseHelper. True selects the named project's database.db3; false
     * selects the shared speedtest.db3.
     */
    private boolean keepOpen = true;

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(DatabaseManager.class
                    .getSimpleName() + " is not initialized, "
                    + "call initializeInstance(..) method first.");
        }
        return instance;
    }

    public static synchronized void initialize() {
        if (instance == null) {
            instance = new DatabaseManager();
            NetSpotHelper.setDbInitComplete(true);
        }
    }

    /**
     * The count is not clamped at zero, so a release with no matching take leaves it negative and
     * a later openDatabase then skips opening.
     */
    public synchronized void release() {
        if (openCount.decrementAndGet() == 0 && isDatabaseOpen()) {
            database.close();
        }
    }

    public synchronized void flush() {

    }

    public boolean isKeepOpen() {
        return keepOpen;
    }
    public synchronized boolean isDatabaseOpen() {
        return database != null ? database.isOpen() : false;
    }

    public synchronized SQLiteDatabase getDatabase() {
        return openDatabase(true);
    }

    /**
     * foreignKeyEnable only takes effect on the first take. Later callers share the connection
     * with whatever foreign_keys setting was applied then.
     */
    public synchronized SQLiteDatabase openDatabase(boolean foreignKeyEnable) {
        // Wait until a pending reopen has finished; wait() lets go of the monitor, so reopen can
        // finish it.
        while (reopening) {
            try {
                wait(10);
            } catch (InterruptedException ignored) {
            }
        }
        // The count also rises when opening fails and null is returned, so that caller must still
        // call release.
        if (openCount.incrementAndGet() == 1) {
            try {
                database = helper.getWritableDatabase();
                if (foreignKeyEnable) {
                    database.execSQL("PRAGMA foreign_keys=ON");
                } else {
                    database.execSQL("PRAGMA foreign_keys=OFF");
                }
            }
            catch (Exception e) {
                AppState.INSTANCE.getActivity().logError(e.getLocalizedMessage());
                database = null;
            }
        }
        return database;
    }

    public synchronized void open(String dbName, boolean keepOpen, String packageName) {
        reopen(dbName, keepOpen, true, packageName);
    }

    /**
     * The stored keepOpen changes even when name and mode match, but the helper, whose file choice
     * depends on keepOpen, is only rebuilt when the name or mode differs.
     */
    public synchronized void reopen(String dbName, boolean keepOpen, boolean survey, String dbPath) {
        this.keepOpen = keepOpen;
        if (!currentPath.equals(dbName) || currentSurveyMode != survey) {
            reopening = true;
            if (helper != null) {
                // Waits until every holder has released before the old helper closes the shared
                // connection; wait() lets go of the monitor, so the holders can call release.
                while (openCount.intValue() != 0) {
                    try {
                        wait(10);
                    } catch (InterruptedException ignored) {
                    }
                }
                helper.close();
                helper = null;
            }
            AppState.INSTANCE.getActivity().onDatabaseSelected(dbName, false);
            helper = new ProjectDatabaseHelper(dbName, this.keepOpen, survey);
            currentPath = dbName;
            currentSurveyMode = survey;
            // Cleared only after the new helper and the current values are in place, so waiting
            // openDatabase calls see the finished state.
            reopening = false;
        }
    }
}
