package com.lansatec.netspot;

import android.app.Application;
import android.content.Context;

/**
 * The Application: keeps the application context that the code reaches statically, and whether the
 * project database has been opened once.
 */
public class NetSpotHelper extends Application {
    private static Context appContext;
    private static boolean dbInitComplete;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Context getContext() {
        return appContext;
    }

    public static void setDbInitComplete(boolean complete) {
        dbInitComplete = complete;
    }
}
