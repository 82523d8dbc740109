/*
 * Deletes a map's directory and everything in it on a background thread, and reports per-file
 * progress by handing the progress listener to the recursive delete. It then passes the
 * directory's name to the delete listener. The directory comes from the constructor, and any files
 * passed to execute are ignored.
 */
package com.lansatec.netspot.core.map.maploader.tasks;

import android.os.AsyncTask;

import com.lansatec.netspot.core.map.maploader.MapLoader;
import com.lansatec.netspot.util.FileUtils;

import java.io.File;

public class MapDeleteTask extends AsyncTask<File, Void, Void> {

    private File mMapDirectory;
    private MapLoader.DeleteMapListener mDeleteMapListener;
    private MapLoader.DeleteMapProgressListener mDeleteMapProgressListener;

    @Override
    protected Void doInBackground(File... params) {

        // delete directory (and all files inside)
        FileUtils.deleteRecursive(mMapDirectory, mDeleteMapProgressListener);

        // if we have listener then inform it
        if (mDeleteMapListener != null) {
            // Only the last path segment is reported. The listener runs on the worker thread
            // rather than the UI thread. It is called whatever deleteRecursive managed to remove,
            // since no result from that call is checked.
            String name = mMapDirectory.getName();
            mDeleteMapListener.onMapDeleted(name);
        }

        return null;
    }


    public MapDeleteTask(File dir, MapLoader.DeleteMapListener deleteMapListener, MapLoader.DeleteMapProgressListener deleteMapProgressListener) {
        mMapDirectory = dir;
        mDeleteMapListener = deleteMapListener;
        mDeleteMapProgressListener = deleteMapProgressListener;
    }
}
