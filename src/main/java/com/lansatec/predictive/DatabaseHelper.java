package com.lansatec.predictive;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens database.db3 at version 1. onCreate and onUpgrade add no tables or migrations, so any
 * schema comes from the file itself.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private final String TAG = "*DatabaseHelper*";

    // if you change the database, you will need to raise the database version.
    private static final int DB_VERSION = 1;
    private static String DB_PATH;
    // set the name of your database
    private static String DB_NAME = "database.db3";

    /**
     * Constructor
     */
    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * This will be called, whenever a database is created
     */
    @Override
    public void onCreate(SQLiteDatabase database) {

    }

    /**
     * This will be called, whenever the current database version is older than
     * my database version
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldV, int newV) {

    }

}
