/*
 * Keeps one shared connection to whichever database file was selected last. It counts opens so
 * that the first user opens the connection and the last user closes it. initializeInstance must
 * run before getInstance, and setDatabase must create a helper before openDatabase can return a
 * connection. Each openDatabase call pairs with one closeDatabase call. setDatabase switches files
 * only after every holder has closed, and blocks new opens while it switches.
 */
package com.lansatec.netspot.util;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.NetSpotHelper;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Singleton class that controls the database helper thread safe
 */
public class DatabaseManager {
    private static DatabaseManager instance;
    /**
     * The helper, path and survey flag are static, while the counter and connection belong to the
     * single instance.
     */
    private static SQLiteOpenHelper mDatabaseHelper;

    private SQLiteDatabase mDatabase;

    private AtomicInteger mOpenCounter = new AtomicInteger();

    private static String mDBPath = "initial_empty_path";
    private static boolean mDBPathIsSurvey = true;
    /**
     * While this is true, openDatabase waits, so no caller opens the old helper while it is being
     * replaced.
     */
    private boolean mReopenDatabaseLock = false;

    private boolean mNotSpeedtest = true;

    public static synchronized void initializeInstance() {
        if (instance == null) {
            instance = new DatabaseManager();

            NetSpotHelper.setDbInitComplete(true);
        }
    }

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(
                    "DatabaseManager is not initialized, call initializeInstance(..) method first.");
        }

        return instance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        // wait() lets go of the monitor, so setDatabase can finish the reopen.
        while (mReopenDatabaseLock) {
            try {
                wait(10);
            } catch (InterruptedException ignored) {
            }
        }

        // Only the caller that moves the count from 0 to 1 opens the connection, and later callers
        // get the same object. The count rises even when opening fails, so every caller still owes
        // one closeDatabase.
        if (mOpenCounter.incrementAndGet() == 1) {
            try {
                mDatabase = mDatabaseHelper.getWritableDatabase();
                mDatabase.execSQL("PRAGMA foreign_keys=ON");
            } catch (Exception e) {
                // This also catches the exception thrown when setDatabase has not yet created a
                // helper, and in that case null is returned.
                AppState.INSTANCE.getActivity().dbError(e.getLocalizedMessage());
                mDatabase = null;
            }
        }
        return mDatabase;
    }

    public boolean isNotSpeedtest() {
        return mNotSpeedtest;
    }

    public synchronized void setDatabase(
            String path,
            boolean isNetspotProject,
            boolean isSurveyDB,
            String lastZone) {

        // Set before the path check, so it updates even when the same file is selected again.
        mNotSpeedtest = isNetspotProject;

        // A switch happens only when the path or the survey flag differs. For example, the same
        // path with isSurveyDB changed from true to false builds a new helper. mDBPath starts as a
        // fixed string, so the first call with any other path creates the helper.
        if (!mDBPath.equals(path) || (mDBPathIsSurvey != isSurveyDB)) {
            mReopenDatabaseLock = true;

            if (mDatabaseHelper != null) {
                // wait() lets go of the monitor, so the holders can call closeDatabase.
                while (mOpenCounter.intValue() != 0) {
                    try {
                        wait(10);
                    } catch (InterruptedException ignored) {
                    }
                }

                mDatabaseHelper.close();
                mDatabaseHelper = null;
            }

            mDatabaseHelper = new DBHelper(path, isNetspotProject, isSurveyDB);

            mDBPath = path;
            mDBPathIsSurvey = isSurveyDB;

            mReopenDatabaseLock = false;
        }
    }

    public synchronized void setDatabase(String path, boolean isNetspotProject, String lastZone) {
        setDatabase(path, isNetspotProject, true, lastZone);
    }

    public synchronized boolean isOpened() {
        return mDatabase != null
                ? mDatabase.isOpen()
                : false;
    }

    public synchronized void closeDatabase() {
        // The connection is closed only when the last holder releases it.
        if (mOpenCounter.decrementAndGet() == 0) {
            if (isOpened()) {
                mDatabase.close();
            }
        }
    }

    public synchronized void closeHelper() {
    }
}
