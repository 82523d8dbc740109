/*
 * Reads routes.json from the map's directory on a background thread and parses it with the given
 * Gson into a RouteGson, which it stores on the map. Afterwards the route listener is notified on
 * the UI thread. The map's directory must be set before execute.
 */
package com.lansatec.netspot.core.map.maploader.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.lansatec.netspot.core.map.Map;
import com.lansatec.netspot.core.map.gson.RouteGson;
import com.lansatec.netspot.core.map.maploader.MapLoader;
import com.lansatec.netspot.util.FileUtils;
import com.google.gson.Gson;

import java.io.File;

public class MapRouteImportTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "MapRouteImportTask";
    private Map mMap;
    private Gson mGson;

    private MapLoader.MapRouteUpdateListener mListener;


    @Override
    protected Void doInBackground(Void... params) {

        // import data from routes.json to Route class
        File routeFile = new File(mMap.getDirectory(), "routes.json");
        // A missing file leaves the map's route data untouched, but onPostExecute still notifies
        // the listener.
        if (routeFile.exists() == false) {
            return null;
        } else {
            try {
                String json = FileUtils.getStringFromFile(routeFile);
                RouteGson routeGson = mGson.fromJson(json, RouteGson.class);
                mMap.setRouteGson(routeGson);
            } catch (Exception ex) {
                // Read and parse errors are only logged, and the map keeps whatever route data it
                // had before.
                Log.e(TAG, ex.getMessage(), ex);
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Fires on success, on a missing file and on a parse failure alike, so the listener cannot
        // tell which of these happened.
        if (mListener != null) {
            mListener.onMapRouteUpdate();
        }

    }

    public MapRouteImportTask(MapLoader.MapRouteUpdateListener mapRouteUpdateListener, Map map, Gson gson) {
        mListener = mapRouteUpdateListener;
        mMap = map;
        mGson = gson;
    }
}
